package nss.translator.InformWall;

/**
 * Video and audio attributes of one inform view, handed to the engine by
 * NSInformView.SetVideoAttributes. Same fields and defaults as NSInformViewRender.VideoSetting;
 * a zero field means "not set".
 */
public class NSIWVideoSetting {
    public int Width = 0;
    public int Height = 0;
    public int Format = 0;
    public int BufferWidth = 0;
    public int BufferHeight = 0;
    public int SamplesPerSec = 0;
    public int AudioFrameSize = 0;
    public int AudioFormat = 0;
    public int VideoControlMode = 0;
    public int ColorRange = NSInformViewRender.COLOR_RANGE_UNKNOWN;
}
