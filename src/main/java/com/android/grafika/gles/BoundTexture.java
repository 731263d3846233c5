package com.android.grafika.gles;

/**
 * A texture and the texture unit it is bound to when a Sprite2d draws.
 */
public class BoundTexture {
    public final int textureId;
    public final int unit;

    public BoundTexture(int textureId, int unit) {
        this.textureId = textureId;
        this.unit = unit;
    }
}
