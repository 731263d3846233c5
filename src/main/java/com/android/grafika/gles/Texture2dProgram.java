package com.android.grafika.gles;

/**
 * The texture program under the name some callers use; same types as k.
 */
public class Texture2dProgram extends k {
    public Texture2dProgram(int type) {
        super(type);
    }
}
