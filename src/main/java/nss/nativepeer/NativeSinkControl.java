package nss.nativepeer;

/**
 * Runtime commands a media sink sends to its source, addressed by the source's native handle.
 */
public final class NativeSinkControl {
    /**
     * Static native calls only; never instantiated.
     */
    private NativeSinkControl() {}

    /** Asks the source behind the given native handle for a key frame. */
    public static native boolean requestKeyFrame(long nativePtr);
}
