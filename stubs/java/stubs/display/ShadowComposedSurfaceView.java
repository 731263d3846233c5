// Stands in for the system's window compositor, which Robolectric lacks: a SurfaceView gets its surface once attached to a window and loses it when detached.
package stubs.display;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's SurfaceView shadow with the compositor's calls added: after the view is attached
 * (posted, as the surface comes after the first layout) its holder's callbacks get surfaceCreated
 * and surfaceChanged; on detach they get surfaceDestroyed. Registered per test class with
 * {@code @Config(shadows = ShadowComposedSurfaceView.class)}.
 */
@Implements(SurfaceView.class)
public class ShadowComposedSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private boolean created;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.post(() -> {
            if (!view.isAttachedToWindow() || created) return;
            created = true;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (created) {
            created = false;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
        }
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
