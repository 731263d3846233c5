// Stands in for a SurfaceView laid out on the device's screen: Robolectric's SurfaceView holder has no surface frame.
package stubs.device;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder reports a width x height frame, as one on screen does. */
public class ScreenSurfaceView extends SurfaceView {
    private final SurfaceHolder holder;

    public ScreenSurfaceView(Context context, int width, int height) {
        super(context);
        holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, width, height);
            }
        };
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }
}
