package com.android.grafika.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * Texture program: draws a Drawable2d quad with one texture, or three for the YUV420 types. Needs
 * a current GL context from construction to release().
 */
public class Texture2dProgram {
    /** RGBA in a GL_TEXTURE_2D. */
    public static final int TEXTURE_2D = 1;
    /** External OES texture, as fed by a SurfaceTexture. */
    public static final int TEXTURE_EXT = 2;
    /** Y, U and V planes in three GL_TEXTURE_2D luminance textures, limited range (16-235). */
    public static final int YUV420_LIMITED = 3;
    /** As YUV420_LIMITED, full range (0-255). */
    public static final int YUV420_FULL = 4;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    // BT.601 conversion; the limited variant first expands 16-235 luma to the full range.
    private static final String FRAGMENT_SHADER_YUV_LIMITED =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sTextureU;\n"
            + "uniform sampler2D sTextureV;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(sTexture, vTextureCoord).r - 0.0625);\n"
            + "    float u = texture2D(sTextureU, vTextureCoord).r - 0.5;\n"
            + "    float v = texture2D(sTextureV, vTextureCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_YUV_FULL =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sTextureU;\n"
            + "uniform sampler2D sTextureV;\n"
            + "void main() {\n"
            + "    float y = texture2D(sTexture, vTextureCoord).r;\n"
            + "    float u = texture2D(sTextureU, vTextureCoord).r - 0.5;\n"
            + "    float v = texture2D(sTextureV, vTextureCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    private static final String[] SAMPLERS = {"sTexture", "sTextureU", "sTextureV"};

    private int mProgramHandle;
    private final int mTextureTarget;
    private final int mSamplerCount;
    private final int muMVPMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    private final int[] muSamplerLocs;

    /**
     * type is one of TEXTURE_2D, TEXTURE_EXT, YUV420_LIMITED and YUV420_FULL.
     */
    public Texture2dProgram(int type) {
        String fragmentShader;
        switch (type) {
            case TEXTURE_2D:
                fragmentShader = FRAGMENT_SHADER_2D;
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                mSamplerCount = 1;
                break;
            case TEXTURE_EXT:
                fragmentShader = FRAGMENT_SHADER_EXT;
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                mSamplerCount = 1;
                break;
            case YUV420_LIMITED:
                fragmentShader = FRAGMENT_SHADER_YUV_LIMITED;
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                mSamplerCount = 3;
                break;
            case YUV420_FULL:
                fragmentShader = FRAGMENT_SHADER_YUV_FULL;
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                mSamplerCount = 3;
                break;
            default:
                throw new RuntimeException("Unhandled program type " + type);
        }
        mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muSamplerLocs = new int[mSamplerCount];
        for (int i = 0; i < mSamplerCount; i++) {
            muSamplerLocs[i] = GLES20.glGetUniformLocation(mProgramHandle, SAMPLERS[i]);
        }
    }

    /**
     * Deletes the program.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * Creates a texture of this program's target on texture unit GL_TEXTURE0 + unit, with linear
     * filtering and edge clamping, and returns its id.
     */
    public int createTextureObject(int unit) {
        int[] textures = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return texId;
    }

    /**
     * How many textures a draw samples: 3 for the YUV420 types, else 1.
     */
    int samplerCount() {
        return mSamplerCount;
    }

    /**
     * Draws the quad; textures.get(i) feeds the i-th sampler (Y, U, V for the YUV420 types).
     */
    void draw(float[] mvpMatrix, Drawable2d drawable, ArrayList<BoundTexture> textures) {
        GLES20.glUseProgram(mProgramHandle);
        for (int i = 0; i < mSamplerCount && i < textures.size(); i++) {
            BoundTexture texture = textures.get(i);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture.unit);
            GLES20.glBindTexture(mTextureTarget, texture.textureId);
            GLES20.glUniform1i(muSamplerLocs[i], texture.unit);
        }
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, Drawable2d.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                Drawable2d.VERTEX_STRIDE, drawable.getVertexArray());
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                Drawable2d.TEXCOORD_STRIDE, drawable.getTexCoordArray());

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, Drawable2d.VERTEX_COUNT);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
