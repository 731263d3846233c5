// Stands in for the native casting engine (libpmplayer): the id, rect and format of a wall view it gave out.
package stubs.nss.engine;

import android.graphics.Rect;
import nss.translator.InformWall.NSInformView;
import nss.translator.InformWall.NSInformViewInform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Reads the views ReceiverHost handed out; an unknown handle reads id -1, no rect, format 0. */
@Implements(value = NSInformView.class, isInAndroidSdk = false)
public class ShadowNSInformView {
    @Implementation
    protected int getIDAN(long view_an) {
        NSInformViewInform v = ReceiverHost.view(view_an);
        return v == null ? -1 : v.ID();
    }

    @Implementation
    protected Rect getRectAN(long view_an) {
        NSInformViewInform v = ReceiverHost.view(view_an);
        return v == null ? null : new Rect(v.Rect());
    }

    @Implementation
    protected int getFormatAN(long view_an) {
        NSInformViewInform v = ReceiverHost.view(view_an);
        return v == null ? 0 : v.Format();
    }
}
