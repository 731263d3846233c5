// Stands in for play-services-vision's barcode detector (it needs Google Play services): each frame goes to zxing's QR decoder, and what it decodes comes back.
package stubs.vision;

import android.graphics.Point;
import android.util.SparseArray;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.nio.ByteBuffer;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * detect() reads the frame's grey image (the luma plane of a camera frame) with zxing's QR reader
 * and gives the code found as a QR_CODE Barcode of plain text, or nothing; its corner points are the
 * centres of the code's finder patterns (and the fourth corner they imply). isOperational() is true:
 * the decoder is always there. setProcessor/receiveFrame/release are the real Detector's.
 */
@Implements(value = BarcodeDetector.class, isInAndroidSdk = false)
public class ShadowBarcodeDetector {
    private static final Map<DecodeHintType, Object> HINTS = Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) throw new IllegalArgumentException("No frame supplied.");
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] luma = new byte[width * height];
        ByteBuffer grey = frame.getGrayscaleImageData().duplicate();
        grey.rewind();
        grey.get(luma);
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            PlanarYUVLuminanceSource image = new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
            found.append(0, barcode(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image)), HINTS)));
        } catch (ReaderException e) {
            // no QR code readable in this frame
        }
        return found;
    }

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    private static Barcode barcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.valueFormat = Barcode.TEXT;
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        // zxing gives bottom-left, top-left, top-right; Barcode wants clockwise from top-left.
        ResultPoint[] p = result.getResultPoints();
        barcode.cornerPoints = new Point[] {
            point(p[1].getX(), p[1].getY()),
            point(p[2].getX(), p[2].getY()),
            point(p[2].getX() + p[0].getX() - p[1].getX(), p[2].getY() + p[0].getY() - p[1].getY()),
            point(p[0].getX(), p[0].getY()),
        };
        return barcode;
    }

    private static Point point(float x, float y) {
        return new Point(Math.round(x), Math.round(y));
    }
}
