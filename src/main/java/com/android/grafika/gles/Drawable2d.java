package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The textured quad that a Sprite2d draws. The quad is one unit wide and tall and hangs from its
 * top-left corner at the origin (x 0..1, y -1..0), so a sprite's position is the top-left corner
 * of the picture. Texture coordinates run top-down like image rows: (0, 0) is the first row's
 * first pixel.
 *
 * The crop trims a fraction of the texture from each side; scaleX and scaleY then scale what is
 * left around its centre. Whoever changes scaleX or scaleY sets geometryChanged.
 */
public class Drawable2d {
    static final int COORDS_PER_VERTEX = 2;
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    static final int TEXCOORD_STRIDE = 2 * 4;
    static final int VERTEX_COUNT = 4;

    // Triangle strip: bottom-left, bottom-right, top-left, top-right.
    private static final float[] RECTANGLE_COORDS = {0f, -1f, 1f, -1f, 0f, 0f, 1f, 0f};

    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public boolean geometryChanged = true;

    private float mLeftCrop = 0f;
    private float mTopCrop = 0f;
    private float mRightCrop = 0f;
    private float mBottomCrop = 0f;

    private final FloatBuffer mVertexArray = createFloatBuffer(RECTANGLE_COORDS);
    private final FloatBuffer mTexCoordArray = createFloatBuffer(new float[8]);

    public Drawable2d() {
    }

    /**
     * Each value is the fraction of the texture trimmed from that side; all zero shows it whole.
     */
    public void setCrop(float left, float top, float right, float bottom) {
        mLeftCrop = left;
        mTopCrop = top;
        mRightCrop = right;
        mBottomCrop = bottom;
        geometryChanged = true;
    }

    FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    FloatBuffer getTexCoordArray() {
        if (geometryChanged) {
            float left = mLeftCrop;
            float right = 1f - mRightCrop;
            float top = mTopCrop;
            float bottom = 1f - mBottomCrop;
            float centerX = (left + right) / 2f;
            float centerY = (top + bottom) / 2f;
            float halfW = (right - left) / 2f * scaleX;
            float halfH = (bottom - top) / 2f * scaleY;
            left = centerX - halfW;
            right = centerX + halfW;
            top = centerY - halfH;
            bottom = centerY + halfH;
            mTexCoordArray.put(0, left).put(1, bottom)
                    .put(2, right).put(3, bottom)
                    .put(4, left).put(5, top)
                    .put(6, right).put(7, top);
            geometryChanged = false;
        }
        return mTexCoordArray;
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }
}
