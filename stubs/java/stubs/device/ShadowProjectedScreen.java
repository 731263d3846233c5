// Stands in for the system compositor, which Robolectric lacks: it shows the phone's windows on the virtual displays of a screen capture.
package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Every VirtualDisplay made is kept (the released and stale ones are skipped); {@link #composeFrame()} is the system drawing the next frame:
 * the visible windows of the phone, scaled to each live virtual display's surface and posted to it.
 */
@Implements(VirtualDisplay.class)
public class ShadowProjectedScreen {
    private static final List<VirtualDisplay> displays = new ArrayList<>();
    @RealObject private VirtualDisplay real;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token,
            Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, real,
                ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
        synchronized (displays) {
            displays.add(real);
        }
    }

    /** Draws the phone's screen once on every virtual display that is not released and has a surface. */
    public static void composeFrame() {
        List<VirtualDisplay> live;
        synchronized (displays) {
            live = new ArrayList<>(displays);
        }
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        for (VirtualDisplay display : live) {
            Surface surface = display.getSurface();
            Display shown = display.getDisplay();
            // Released, or left from an earlier test whose displays are gone.
            if (display.getToken() == null || !shown.isValid() || surface == null) {
                continue;
            }
            Bitmap frame = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.scale((float) shown.getWidth() / screen.widthPixels, (float) shown.getHeight() / screen.heightPixels);
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (window.getVisibility() != View.VISIBLE) {
                    continue;
                }
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                int saved = canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restoreToCount(saved);
            }
            ShadowFramedImageReader.framePosted(surface, frame);
            frame.recycle();
        }
    }
}
