// Stand-in for the GifView library (com.ant.liao.GifView), which no registry here serves.
// It shows the given image as a still picture (no GIF frame decoding), sized to the dimension the
// caller asks for; only the members the app calls are here.
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

    /**
     * How the picture shows while it is decoded; COVER shows the first picture at once.
     */
    public enum GifImageType {
        COVER
    }

    private int showWidth = -1;

    private int showHeight = -1;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImage(int resId) {
        setImageResource(resId);
    }

    /**
     * The picture is still, so every type shows it at once.
     */
    public void setGifImageType(GifImageType type) {
    }

    /**
     * Shows the picture scaled to width x height pixels.
     */
    public void setShowDimension(int width, int height) {
        if (width > 0 && height > 0) {
            showWidth = width;
            showHeight = height;
            setScaleType(ScaleType.FIT_XY);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (showWidth > 0 && showHeight > 0) {
            setMeasuredDimension(showWidth, showHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
