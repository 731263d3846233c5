package com.android.grafika.gles;

import android.opengl.Matrix;

import java.util.ArrayList;

/**
 * A Drawable2d quad placed on the wall: position (its top-left corner), size and rotation in
 * degrees around that corner. Whoever writes the m fields clears mMatrixReady.
 *
 * Single-texture programs draw texture textureId on unit textureUnit; the YUV420 programs draw
 * the list given to setTextures.
 */
public class Sprite2d {
    public int textureId = 0;
    public int textureUnit = 0;
    public float mPosX = 0f;
    public float mPosY = 0f;
    public float mScaleX = 1f;
    public float mScaleY = 1f;
    public float mAngle = 0f;
    public boolean mMatrixReady = false;

    private final Drawable2d mDrawable;
    private ArrayList<BoundTexture> mTextures = new ArrayList<>();
    private final float[] mModelViewMatrix = new float[16];
    private final float[] mScratchMatrix = new float[16];

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    /**
     * Sets the textures for the YUV420 programs: Y, U and V in that order.
     */
    public void setTextures(ArrayList<BoundTexture> textures) {
        mTextures = textures;
    }

    /**
     * Draws with the program, the projection matrix mapping wall coordinates to clip space.
     */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        if (!mMatrixReady) {
            Matrix.setIdentityM(mModelViewMatrix, 0);
            Matrix.translateM(mModelViewMatrix, 0, mPosX, mPosY, 0f);
            if (mAngle != 0f) {
                Matrix.rotateM(mModelViewMatrix, 0, mAngle, 0f, 0f, 1f);
            }
            Matrix.scaleM(mModelViewMatrix, 0, mScaleX, mScaleY, 1f);
            mMatrixReady = true;
        }
        Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, mModelViewMatrix, 0);

        ArrayList<BoundTexture> textures = mTextures;
        if (program.samplerCount() == 1) {
            textures = new ArrayList<>();
            textures.add(new BoundTexture(textureId, textureUnit));
        }
        program.draw(mScratchMatrix, mDrawable, textures);
    }

    @Override
    public String toString() {
        return "[Sprite2d pos=" + mPosX + "," + mPosY + " scale=" + mScaleX + "," + mScaleY
                + " angle=" + mAngle + " texture=" + textureId + "]";
    }
}
