/*
 * Mutable width/height pair; shrink and scale return new instances, e.g. 10x8 shrunk by 2,3 gives
 * 8x5.
 */
package com.hp.eos.android.adapter;

public final class ESize {
    public float width, height;

    public ESize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public ESize shrink(float dw, float dh) {
        return new ESize(width - dw, height - dh);
    }

    public ESize scale(float sw, float sh) {
        return new ESize(width * sw, height * sh);
    }
}
