// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.graphics.Matrix;

/**
 * Draws texture frames with a GlRectDrawer.
 */
public class VideoFrameDrawer {
    private VideoFrameDrawer() {}

    /**
     * renderMatrix acts on the texture coordinates before the buffer's own transform, so an
     * identity matrix draws the frame as the buffer describes it.
     */
    public static void drawTexture(GlRectDrawer drawer, VideoFrame.TextureBuffer buffer, Matrix renderMatrix,
            int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        Matrix matrix = new Matrix(buffer.getTransformMatrix());
        matrix.preConcat(renderMatrix);
        drawer.drawOes(buffer.getTextureId(), RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix),
                frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
    }
}
