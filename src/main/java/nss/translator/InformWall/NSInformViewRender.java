package nss.translator.InformWall;

import com.android.grafika.gles.Drawable2d;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.android.grafika.gles.Sprite2d;
import com.android.grafika.gles.Texture2dProgram;

import nss.model.AppSetting;
import nss.model.HIDBackControl;
import nss.utils.Logger;

/**
 * Base class for a view rendered inside an NSInformWallRender.
 *
 */


@SuppressWarnings("checkstyle:JavadocType")
public abstract class NSInformViewRender {
    public static final int COLOR_RANGE_UNKNOWN = 0;
    public static final int COLOR_RANGE_LIMITED = 1;
    public static final int COLOR_RANGE_FULL = 2;

    private static final short DEFAULT_ROTATE_PERCENT = 0;
    private static final short DEFAULT_ZOOM_PERCENT = 0;
    private static final short DEFAULT_SIZE_PERCENT = 100;

    @SuppressWarnings("checkstyle:JavadocVariable")
    protected static int g_NextID = 1;
    /**
     * Creates a view render with a newly generated id
     *
     * @param binder        Parent NSInformWallRender
     */

    public NSInformViewRender(NSInformWallRender binder) {
        m_ID = GenerateNewID();
        m_WallRender = binder;
        m_Setting = AppSetting.GetDefaultSetting();
    }

    /**
     * Constructor that also sets the GL program; a new id is always generated
     *
     * @param surfaceRef GL program used by the render
     * @param id ignored
     * @param binder parent render
     */

    public NSInformViewRender(Texture2dProgram surfaceRef, int id, NSInformWallRender binder) {
        m_ID = GenerateNewID();
        m_WallRender = binder;
        m_Setting = AppSetting.GetDefaultSetting();
        m_glProgram = surfaceRef;
    }

    /**
     * get new id for render, static class function
     *
     * @return int: id for render
     */
    public static int GenerateNewID() {
        // Ids start at 1 and are shared across all subclasses; every constructor takes the next
        // one.
        return g_NextID++;
    }

    /**
     * Subclasses that get started must override this, or the call throws.
     */
    public boolean Start() {
        throw new RuntimeException("Not impl");
    }

    public boolean Stop() {
        throw new RuntimeException("Not impl");
    }

    public abstract void Dispose();

    /**
     * set input service type
     *
     * @param state input service type
     */
    public abstract boolean SetInputServiceType(int state);

    public abstract void EnableRendering(boolean enable);

    public void Activate(boolean bActive) {
        m_bActive = bActive;
    }

    /**
     * return current state of renderview
     *
     * @return state of renderview
     */
    public abstract int GetState();

    public abstract void SetVideoAttributes(VideoSetting attribs);

    /**
     * set the native view render handle
     *
     * @param pRenderView: native handle
     */
    public void SetInformViewAN(long pRenderView) {
        m_ViewRenderAN = pRenderView;
    }

    /**
     * Get NSVideoSurface for each render view
     *
     * @return instance of NSVideoSurface
     */
    public abstract NSVideoSurface GetVideoSurface();

    /**
     * update geometry: position, size and rotation
     *
     * @param x axis
     * @param y axis
     * @param width  width of view
     * @param height height of view
     */
    public void UpdateGeometry(int x, int y, int width, int height) {
        Logger.OutputLog(Log.VERBOSE, "UpdateGeometry - (" + x + ", " + y + ", "
                + width + ", " + height + ")");

        // Rotation is kept as a percentage of a full turn, with DEFAULT_SIZE_PERCENT (100) as the
        // divisor, so 25 gives 90 degrees and 150 gives 540.
        int rotateDegrees = Math.round(mRotatePercent / (float) DEFAULT_SIZE_PERCENT
                * 360);

        // Fields are written directly on the sprite, so each group clears mMatrixReady to make the
        // sprite rebuild its model matrix before the next draw.
        mRect.mScaleX = width;
        mRect.mScaleY = height;
        mRect.mMatrixReady = false;

        // Flips y against the wall height so the position is measured from the bottom edge as GL
        // expects: wall height 1080 and y 100 give a sprite y of 980.
        float left = m_WallRender.GetWallRect().height() - y;
        mRect.mPosX = x;
        mRect.mPosY = left;
        mRect.mMatrixReady = false;

        // normalize rotation into (-360, 360)
        float angle = rotateDegrees;
        // A rotation of 540 becomes 180 and -450 becomes -90; exact multiples of 360 become 0.
        while (angle >= 360.0f) {
            angle -= 360.0f;
        }
        while (angle <= -360.0f) {
            angle += 360.0f;
        }
        mRect.mAngle = angle;
        mRect.mMatrixReady = false;

        // Top is set to the flipped y and bottom to the flipped y minus height, so top is above
        // bottom, which is the order Clean relies on for the scissor height. With wall height
        // 1080, x 10, y 20, width 300 and height 200 the cleared box starts at (10, 860) and is
        // 300 by 200.
        m_Cleaner.SetCleanArea(new Rect(x, (int) left, x + width, (int) left - height));
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
        // Only the size is passed, with the origin fixed at 0, 0, so the view position never
        // reaches the HID control and each call replaces the previous rect.
        HIDBackControl.GetDefaultHIDBackControl()
                .setRect(new Rect(0, 0, m_width, m_height));

        Logger.OutputLog(Log.VERBOSE, "View Render - new sprite2d:"
                + mRect.toString());

    }

    /**
     * recompute geometry of RenderView
     */
    public void RecomputeGeometry() {
        // Reuses the stored geometry so a changed rotation takes effect. Before the first
        // UpdateGeometry this passes all zeros.
        UpdateGeometry(m_x, m_y, m_width, m_height);
    }

    /**
     * true if render is ready
     *
     * @return boolean result
     */
    public boolean IsRenderReady() {
        return true;
    }

    /**
     * Refresh video rendering; real update logic implemented in child class
     *
     * @param mat matrix to render image
     */
    public abstract boolean RenderUpdate(float[] mat);

    /**
     * render function: draw in surface, real render logic implemented in child class
     *
     * @param mat    matrix to render image
     * @param isMain if main renderview
     * @return true if success
     */
    public boolean Render(float[] mat, boolean isMain) {
        throw new RuntimeException("Not impl");
    }

    /**
     * set release callback
     *
     * @param cb callback to set
     */
    public void SetReleaseCallback(ReleaseCallback cb) {
        m_ReleaseCallback = cb;
    }

    /**
     * release render callback, interface define
     */
    public interface ReleaseCallback {
        void OnViewRenderRelease(int renderId);
    }

    /**
     * Update video attributes, real logic implemented in child class
     *
     * @param videoWidth
     * @param videoHeight
     * @param videoFormat
     * @param bufferWidth
     * @param bufferHeight
     * @param colorRange
     */
    public abstract void UpdateVideoAttributes(int videoWidth,
                                               int videoHeight, int videoFormat,
                                               int bufferWidth, int bufferHeight, int colorRange);

    /**
     * class ViewCleaner
     */
    public class ViewCleaner {
        /**
         * clean surface
         */
        public void Clean() {
            // The clean area stays null until UpdateGeometry has run once.
            if (m_CleanArea == null) {
                Logger.OutputLog(Log.DEBUG,
                        "ViewCleaner.Clean skipped: no clean area");
                return;
            }

            // The scissor keeps the clear inside this view, so other views on the wall are left
            // untouched.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

            GLES20.glScissor(m_CleanArea.left, m_CleanArea.bottom,
                    m_CleanArea.right - m_CleanArea.left,
                    m_CleanArea.top - m_CleanArea.bottom);

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Scissoring is switched off again so later draws are not clipped to this area.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }// Clean

        /**
         * @param rect Set clean area in window coordinates
         */
        public void SetCleanArea(Rect rect) {
            m_CleanArea = rect;
        }

        Rect m_CleanArea;
    }//class ViewCleaner

    /**
     * class VideoSetting
     */
    public class VideoSetting {
        public int Width;
        public int Height;
        public int Format;
        public int BufferWidth;
        public int BufferHeight;
        public int SamplesPerSec;
        public int AudioFrameSize;
        public int AudioFormat;
        public int VideoControlMode;
        public int ColorRange;

        public VideoSetting() {
            Width = 0;
            Height = 0;
            Format = 0;
            BufferWidth = 0;
            BufferHeight = 0;
            SamplesPerSec = 0;
            AudioFrameSize = 0;
            AudioFormat = 0;
            VideoControlMode = 0;
            ColorRange = COLOR_RANGE_UNKNOWN;
        }
    }

    protected int m_ID = 0;
    protected NSInformWallRender m_WallRender = null;
    protected AppSetting m_Setting = null;
    long m_ViewRenderAN = 0;

    ViewCleaner m_Cleaner = new ViewCleaner();
    boolean m_bActive = false;

    Texture2dProgram m_glProgram = null;

    ReleaseCallback m_ReleaseCallback = null;

    Drawable2d mRectDrawable = new Drawable2d();
    Sprite2d mRect = new Sprite2d(mRectDrawable);

    int mZoomPercent = DEFAULT_ZOOM_PERCENT;
    int mRotatePercent = DEFAULT_ROTATE_PERCENT;

    int m_x = 0;
    int m_y = 0;
    int m_width = 0;
    int m_height = 0;
}// class NSInformViewRender
