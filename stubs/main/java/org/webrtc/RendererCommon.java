// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.graphics.Matrix;

/**
 * Conversions between the 3x3 android.graphics.Matrix and the column-major 4x4 GL texture matrix
 * (x, y in the first two rows and columns, translation in elements 12 and 13).
 */
public class RendererCommon {
    private RendererCommon() {}

    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[] {
                values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], 0, values[Matrix.MPERSP_0],
                values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], 0, values[Matrix.MPERSP_1],
                0, 0, 1, 0,
                values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], 0, values[Matrix.MPERSP_2]};
    }

    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] glMatrix) {
        float[] values = {
                glMatrix[0], glMatrix[4], glMatrix[12],
                glMatrix[1], glMatrix[5], glMatrix[13],
                glMatrix[3], glMatrix[7], glMatrix[15]};
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }
}
