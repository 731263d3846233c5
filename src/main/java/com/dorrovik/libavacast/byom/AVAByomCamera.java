package com.dorrovik.libavacast.byom;

/**
 * Public description of a camera, as returned by
 * {@link AVAByom#getAvailableCameras()} and {@link AVAByom#getAvailableCameras(android.content.Context)}.
 */
public final class AVAByomCamera {

    /** Lens direction; matches {@link android.hardware.camera2.CameraCharacteristics#LENS_FACING_FRONT} etc. */
    public static final int FACING_FRONT = 0;
    /**
     * Values come unchanged from the streamer's list or from Camera2 LENS_FACING; -1 means
     * unknown.
     */
    public static final int FACING_BACK = 1;
    /** External (UVC/USB) camera. */
    public static final int FACING_EXTERNAL = 2;

    /** Hardware level reported by Camera2; matches {@link android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED} etc. */
    public static final int LEVEL_LIMITED = 0;
    /**
     * hardwareLevel is stored as reported and not checked against these constants.
     */
    public static final int LEVEL_FULL = 1;
    public static final int LEVEL_LEGACY = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_EXTERNAL = 4;

    public final String cameraId;
    public final int facing;
    public final int hardwareLevel;
    public final int width;
    public final int height;

    /**
     * No validation: ids, facings, levels and sizes are stored as given.
     */
    public AVAByomCamera(String cameraId, int facing, int hardwareLevel, int width, int height) {
        this.cameraId = cameraId;
        this.facing = facing;
        this.hardwareLevel = hardwareLevel;
        this.width = width;
        this.height = height;
    }

    /** @return camera identifier. */
    public String getId() {
        return cameraId;
    }

    /** @return one of {@link #FACING_FRONT}, {@link #FACING_BACK} or {@link #FACING_EXTERNAL}; -1 when unknown. */
    public int getFacing() {
        return facing;
    }

    /** @return Camera2 hardware level (one of {@link #LEVEL_LIMITED}, {@link #LEVEL_FULL},
     *  {@link #LEVEL_LEGACY}, {@link #LEVEL_3}, {@link #LEVEL_EXTERNAL}); -1 when unknown. */
    public int getHardwareLevel() {
        return hardwareLevel;
    }

    /** @return output width (0 when unknown). */
    public int getWidth() {
        return width;
    }

    /** @return output height (0 when unknown). */
    public int getHeight() {
        return height;
    }

    /** @return {@code true} when the camera is an external device. */
    public boolean isExternal() {
        // Either field alone is enough to count the camera as external.
        return facing == FACING_EXTERNAL || hardwareLevel == LEVEL_EXTERNAL;
    }

    @Override
    public String toString() {
        return "AVAByomCamera{"
                + "id=" + cameraId
                + " facing=" + facing
                + " hardwareLevel=" + hardwareLevel
                + " size=" + width + "x" + height
                + " external=" + isExternal()
                + '}';
    }
}
