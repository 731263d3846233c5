/*
 * Base for video surfaces: stores an integer type code, one of four listed constants, that
 * subclasses pass in; the constructor does not check it.
 */
package nss.translator.InformWall;

public class NSVideoSurface {
    public static final short kVideoSurfaceType_AndroidSurface = 1;
    public static final short kVideoSurfaceType_SysMem = 2;
    public static final short kVideoSurfaceType_PushIn = 3;
    public static final short kVideoSurfaceType_ViewSurface = 4;

    int m_SurfaceType;
    public NSVideoSurface(int surfaceType) {
        m_SurfaceType = surfaceType;
    }
    public int GetSurfaceType() {
        return m_SurfaceType;
    }
}
