package com.dorrovik.libavacast.cast;

import com.dorrovik.libavacast.byom.AVAByomConfig;

import nss.model.NSSServiceDelegate;
import nss.translator.InformWall.IInformWall;

/**
 * The configuration of the GarvoDex cast service.
 *
 * It is built once and handed to {@link GarvoDex#start}.
 *
 * {@link GarvoDex#setListener},{@link GarvoDex#setWallSize} and any {@link GarvoDex#cfg} values can be set later.
 *
 * Example:
 * <pre>{@code
 * GarvoDex.start(context, new GarvoDexConfig.Builder()
 *         .deviceName("myScreen")
 *         .listener(buttonsLayer)
 *         .wallSize(3840, 2160)
 *         .connectionKeepalive(30)
 *         .byom()
 *         .build());
 *
 * GarvoDex.cfg(GarvoDexCfg.AUD_CAST_FORMAT, GarvoDexCfg.FORMAT_OPUS);
 * GarvoDex.cfg(GarvoDexCfg.VID_CAST_4K_BITRATE, 50_000_000);
 * }</pre>
 */
public final class GarvoDexConfig
{
    /**
     * All fields are copied from the Builder at build(), so changing the Builder afterwards does
     * not alter a built config. The BYOM config object itself is shared.
     */
    public final String deviceName;
    /**
     * Null logs to the app's files directory.
     */
    public final String logPath;
    /**
     * Not checked here. start() takes the size as is, while setWallSize() rejects non-positive
     * values.
     */
    public final int wallWidth;
    public final int wallHeight;
    /**
     * start() assigns this even when null, replacing a listener set earlier through setListener().
     */
    public final GarvoDex.Listener listener;
    public final NSSServiceDelegate serviceDelegate;
    public final IInformWall informWall;
    /**
     * 0 posts nothing, a negative value posts 0 ms, and a positive one is clamped, e.g. 2 gives 4
     * s.
     */
    public final int connectionKeepalive;
    /**
     * Null means BYOM is not started.
     */
    public final AVAByomConfig byomConfig;

    public GarvoDexConfig(Builder builder)
    {
        this.deviceName = builder.deviceName;
        this.logPath = builder.logPath;
        this.wallWidth = builder.wallWidth;
        this.wallHeight = builder.wallHeight;
        this.listener = builder.listener;
        this.serviceDelegate = builder.serviceDelegate;
        this.informWall = builder.informWall;
        this.connectionKeepalive = builder.connectionKeepalive;
        this.byomConfig = builder.byomConfig;
    }

    public static final class Builder
    {
        /**
         * Defaults: device name GarvoDex, wall 1920x1080, keepalive 0.
         */
        public String deviceName = "GarvoDex";
        public String logPath;
        public int wallWidth = 1920, wallHeight = 1080;
        public GarvoDex.Listener listener;
        public NSSServiceDelegate serviceDelegate;
        public IInformWall informWall;
        public int connectionKeepalive;
        public AVAByomConfig byomConfig;

        public Builder deviceName(String deviceName)
        {
            this.deviceName = deviceName;
            return this;
        }

        public Builder logPath(String logPath)
        {
            this.logPath = logPath;
            return this;
        }

        public Builder wallSize(int width, int height)
        {
            this.wallWidth = width;
            this.wallHeight = height;
            return this;
        }

        public Builder listener(GarvoDex.Listener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Overrides the service delegate; null uses GarvoDexServiceDelegate.
         */
        public Builder serviceDelegate(NSSServiceDelegate serviceDelegate)
        {
            this.serviceDelegate = serviceDelegate;
            return this;
        }

        /**
         * Overrides the inform wall; null uses the built-in one.
         */
        public Builder informWall(IInformWall informWall)
        {
            this.informWall = informWall;
            return this;
        }

        /**
         * The timeout of the connection heartbeat in seconds. 0 keeps the
         * module default. Clamped between 4 and 60 at apply time.
         */
        public Builder connectionKeepalive(int connectionKeepalive)
        {
            this.connectionKeepalive = connectionKeepalive;
            return this;
        }

        /**
         * Enables BYOM with the default config.
         */
        public Builder byom()
        {
            // Each call builds a fresh default BYOM config; byom(null) turns BYOM off again.
            return byom(new AVAByomConfig.Builder().build());
        }

        /**
         * Enables BYOM with a custom config.
         */
        public Builder byom(AVAByomConfig byomConfig)
        {
            this.byomConfig = byomConfig;
            return this;
        }

        public GarvoDexConfig build()
        {
            return new GarvoDexConfig(this);
        }
    }
}
