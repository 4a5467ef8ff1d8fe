/*
 * Mutable float rectangle with origin x,y and extent width,height. setSize, setRect and offset
 * change this instance in place, while getSize, union, offsetCopy and scale build new instances
 * and leave this one untouched.
 */
package com.hp.eos.android.adapter;

public final class ERect implements Cloneable {
    public float x, y, width, height;

    public ERect() {
        x = y = width = height = 0;
    }

    public ERect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public ERect(ERect src) {
        this.x = src.x;
        this.y = src.y;
        this.width = src.width;
        this.height = src.height;
    }

    public ESize getSize() {
        return new ESize(width, height);
    }

    public void setSize(ESize sz) {
        this.width = sz.width;
        this.height = sz.height;
    }

    public void setRect(ERect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    /**
     * Covers both rectangles by taking the smaller left and top edges and the larger right and
     * bottom edges. For example, {0,0,2,2} with {1,1,3,3} gives right edge max(4,2)=4 and bottom
     * edge 4, so the result is {0,0,4,4}.
     */
    public ERect union(ERect rect) {
        float nx = Math.min(rect.x, x);
        float ny = Math.min(rect.y, y);
        float rx = Math.max(rect.x + rect.width, x + width);
        float ry = Math.max(rect.y + rect.height, y + height);
        float nw = rx - nx;
        float nh = ry - ny;
        return new ERect(nx, ny, nw, nh);
    }

    @Override
    public String toString() {
        // Each field is printed with three decimals, such as {1.000,2.500,3.000,4.000}. The
        // decimal separator follows the default locale.
        return String.format("{%1.3f,%1.3f,%1.3f,%1.3f}", x, y, width, height);
    }

    public void offset(float x, float y) {
        this.x += x;
        this.y += y;
    }

    /**
     * Unlike offset, this returns a moved copy and leaves this rectangle as it was.
     */
    public ERect offsetCopy(float x, float y) {
        return new ERect(this.x + x, this.y + y, width, height);
    }

    /**
     * The origin is scaled as well, so scaling is about (0,0). For example, {1,1,2,2} scaled by
     * 2,2 becomes {2,2,4,4}.
     */
    public ERect scale(float sx, float sy) {
        return new ERect(this.x * sx, this.y * sy, width * sx, height * sy);
    }

    @Override
    public boolean equals(Object aRect) {
        if (aRect == this)
            return true;
        if (aRect instanceof ERect) {
            ERect rect = (ERect) aRect;
            // Fields are compared exactly as floats, so values that differ only by rounding count
            // as unequal.
            return x == rect.x && y == rect.y && width == rect.width && height == rect.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The product of the four fields, truncated to int. Equal rectangles get equal hashes, and
        // any rectangle with a zero field hashes to 0.
        return (int) (x * y * width * height);
    }
}
