/*
 * Video surface backed by an Android Surface whose InputAudioData and InputVideoData pass byte
 * arrays, sizes and microsecond timestamps straight to the hardware-decode renderer given at
 * construction, returning that renderer's result unchanged.
 */
package nss.translator.InformWall;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class NSVideoSurface_PushIn extends NSVideoSurface_AndroidSurface {

    private NSInformViewRender_HardwareDecode m_ViewRender = null;

    //constructor
    public NSVideoSurface_PushIn(int index, Surface surface, SurfaceTexture surfaceTexture, NSInformViewRender_HardwareDecode viewRender) {
        super(index, surface, surfaceTexture);

        m_ViewRender = viewRender;
    }

    public boolean InputAudioData(byte[] data, int size, long presentationTimeUs) {
        return m_ViewRender.InputAudioData(data, size, presentationTimeUs);
    }

    public int InputVideoData(byte[] data, int size, long presentationTimeUs) {
        return m_ViewRender.InputVideoData(data, size, presentationTimeUs);
    }

}
