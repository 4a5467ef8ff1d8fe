package com.hp.eos.prepkg.reader.model;

/**
 * The device's app window size in pixels, the values a skin is matched against
 * (see BestSkinMatcher).
 */
public class DeviceInfo {

    private final short width;

    private final short height;

    public DeviceInfo(short width, short height) {
        this.width = width;
        this.height = height;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }
}
