package com.dorrovik.libavacast.byom;

/**
 * Configuration passed to {@link AVAByom#start}.
 */
public final class AVAByomConfig {

    public final AVAByom.Backend backendType;
    public final AVAByom.Listener listener;
    public final boolean monitorSpeakerphone;
    public final long speakerPollIntervalMs;
    public final String cameraId;

    /**
     * Copies the builder's values, so later builder changes do not affect this config. The
     * listener instance is shared.
     */
    public AVAByomConfig(Builder b) {
        this.backendType = b.backendType;
        this.listener = b.listener;
        this.monitorSpeakerphone = b.monitorSpeakerphone;
        this.speakerPollIntervalMs = b.speakerPollIntervalMs;
        this.cameraId = b.cameraId;
    }

    /**
     * The other fields keep the builder defaults: speaker monitoring on, 1000 ms, default camera.
     */
    public AVAByomConfig(AVAByom.Backend backendType, AVAByom.Listener listener) {
        this(new Builder().backend(backendType).listener(listener));
    }

    /** @return the camera backend passed to the streamer by {@link AVAByom#start}. */
    public AVAByom.Backend getBackend() {
        return backendType;
    }

    /** @return the optional BYOM listener (null when not wired). */
    public AVAByom.Listener getListener() {
        return listener;
    }

    /** @return whether the SDK polls the speakerphone state. */
    public boolean isMonitorSpeakerphone() {
        return monitorSpeakerphone;
    }

    /** @return speakerphone poll interval in milliseconds. */
    public long getSpeakerPollIntervalMs() {
        return speakerPollIntervalMs;
    }

    /**
     * @return the camera id the backend should open (matches
     * {@link AVAByomCamera#getId()}), or {@code null} when the backend should
     * pick its default.
     */
    public String getCameraId() {
        return cameraId;
    }

    public static final class Builder {
        /**
         * Defaults used by start() when no config is given.
         */
        public AVAByom.Backend backendType = AVAByom.Backend.CAMERA2;
        public AVAByom.Listener listener = null;
        public boolean monitorSpeakerphone = true;
        public long speakerPollIntervalMs = 1000L;
        public String cameraId = null;

        public Builder() {
        }

        /** Copies the values of an existing config. */
        public Builder(AVAByomConfig src) {
            // A null source leaves all defaults in place.
            if (src != null) {
                this.backendType = src.backendType;
                this.listener = src.listener;
                this.monitorSpeakerphone = src.monitorSpeakerphone;
                this.speakerPollIntervalMs = src.speakerPollIntervalMs;
                this.cameraId = src.cameraId;
            }
        }

        public Builder backend(AVAByom.Backend backendType) {
            // Through this setter the backend is never null; null means CAMERA2.
            this.backendType = backendType == null ? AVAByom.Backend.CAMERA2 : backendType;
            return this;
        }

        public Builder listener(AVAByom.Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder monitorSpeakerphone(boolean value) {
            this.monitorSpeakerphone = value;
            return this;
        }

        public Builder speakerPollIntervalMs(long value) {
            // Zero or negative values fall back to 1000 ms, so the poll loop never sleeps for 0 or
            // less.
            this.speakerPollIntervalMs = value <= 0 ? 1000L : value;
            return this;
        }

        /**
         * Targets a specific camera id (matching {@link AVAByom#getAvailableCameras()})
         * instead of letting the backend open its default. A {@code null} or empty
         * id selects the default.
         *
         * @param id the {@link AVAByomCamera#getId()} of the camera to open.
         */
        public Builder cameraId(String id) {
            // Empty is treated as null so start() leaves out the CAMERA_ID extra.
            this.cameraId = (id == null || id.isEmpty()) ? null : id;
            return this;
        }

        public AVAByomConfig build() {
            return new AVAByomConfig(this);
        }
    }
}
