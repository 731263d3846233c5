// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport, its coordinates passed through a texture matrix. The
 * shaders are built on first use in the context current then (or any context sharing with it),
 * and release needs that context current.
 */
public class GlRectDrawer {
    private static final String VERTEX_SHADER =
            "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 tex_mat;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  tc = (tex_mat * in_tc).xy;\n"
            + "}\n";
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform samplerExternalOES tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, tc);\n"
            + "}\n";
    private static final String RGB_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform sampler2D tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, tc);\n"
            + "}\n";

    // Triangle strip over the full viewport, and the matching unit texture coordinates.
    private static final FloatBuffer POSITIONS = floatBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEX_COORDS = floatBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

    private int oesProgram = 0;
    private int rgbProgram = 0;

    public GlRectDrawer() {}

    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (oesProgram == 0) {
            oesProgram = createProgram(OES_FRAGMENT_SHADER);
        }
        draw(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, texMatrix,
                viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (rgbProgram == 0) {
            rgbProgram = createProgram(RGB_FRAGMENT_SHADER);
        }
        draw(rgbProgram, GLES20.GL_TEXTURE_2D, textureId, texMatrix,
                viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void release() {
        if (oesProgram != 0) {
            GLES20.glDeleteProgram(oesProgram);
            oesProgram = 0;
        }
        if (rgbProgram != 0) {
            GLES20.glDeleteProgram(rgbProgram);
            rgbProgram = 0;
        }
    }

    private static void draw(int program, int target, int textureId, float[] texMatrix,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex_mat"), 1, false, texMatrix, 0);

        int pos = GLES20.glGetAttribLocation(program, "in_pos");
        int tc = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(tc);
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);

        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tc);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    private static int createProgram(String fragmentShader) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram failed: 0x" + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders stay alive with the program; only their names are dropped here.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader failed: 0x" + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader: " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
