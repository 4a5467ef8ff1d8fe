/*
 * FrameLayout that can clip its children to rounded corners and, in debug mode, outline itself.
 * setCornerRadius stores the radius. When the radius is nonzero, each dispatchDraw cuts four
 * corner regions out of the clip through drawRadius before the children draw. With a zero radius
 * the children draw normally, followed by the debug outline or, on SDK versions above P, a
 * full-size rectangle drawn with mPaint.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hp.eos.android.conf.SystemConfig;

public class EOSLayout extends FrameLayout implements BorderInterFace {
    Paint mPaint;
    private Path mPath;
    private int width = 5;
    private int color = 0xFF0000FF;
    private int roundWidth=0;
    private int roundHeight=0;

    /**
     * The two constructors set up mPaint differently. This one always sets a DST_IN transfer mode
     * and keeps the default fill style, using blue and a 5-pixel width only in debug. The
     * AttributeSet one makes a blue 5-pixel stroke with no transfer mode.
     */
    public EOSLayout(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(SystemConfig.isDebug){
            mPaint.setColor(color);
            mPaint.setStrokeWidth(width);
        }else{
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                mPaint.setStrokeWidth(0);
            }
        }
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mPath=new Path();
    }

    public EOSLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mPaint.setStyle(Paint.Style.STROKE);
        mPath=new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is applied before super.dispatchDraw, so every child is drawn with the corners
        // removed.
        if (roundWidth != 0) {
            drawRadius(canvas, mPath);
            canvas.save();
            super.dispatchDraw(canvas);
            if (SystemConfig.isDebug) {
                canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mPaint);
            }
        } else {
            super.dispatchDraw(canvas);
            if (SystemConfig.isDebug) {
                canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mPaint);
            }else{
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                    canvas.drawRect(0, 0, getWidth()+0, getHeight()+0, mPaint);
                }
            }
        }

    }

    @Override
    public void setCornerRadius(int radius) {
        // Equal width and height make each corner a circular quarter; a radius of 0 turns rounding
        // off.
        roundWidth = radius;
        roundHeight = radius;
    }

    // clips away the area outside the four rounded corners
    private void drawRadius(Canvas canvas, Path mPath) {
        mPath.reset();
        mPath.moveTo(0, roundHeight);
        mPath.lineTo(0, 0);
        mPath.lineTo(roundWidth, 0);
        // Example, radius 20 on a 200x100 view: this corner traces (0,20), (0,0), (20,0), then
        // follows the arc of oval (0,0,40,40) from its top point back to (0,20). That encloses the
        // sliver outside the curve, and the other three corners repeat the pattern.
        mPath.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);

        mPath.moveTo(getWidth(), roundHeight);
        mPath.lineTo(getWidth(), 0);
        mPath.lineTo(getWidth() - roundWidth, 0);
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), 0 + roundHeight * 2), -90, 90);

        mPath.moveTo(getWidth() - roundWidth ,getHeight());
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(getWidth(), getHeight() - roundHeight);
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight() - roundHeight * 2, getWidth(), getHeight()), 0, 90);

        mPath.moveTo(0, getHeight() - roundHeight);
        mPath.lineTo(0, getHeight());
        mPath.lineTo(roundWidth, getHeight());
        mPath.arcTo(new RectF(0, getHeight() - roundHeight * 2, 0 + roundWidth * 2, getHeight()), 90, 90);
        mPath.close();
        // DIFFERENCE subtracts the four slivers from the current clip, leaving the rounded body
        // drawable.
        canvas.clipPath(mPath, Region.Op.DIFFERENCE);

    }


    /**
     * Gravity 0 makes FrameLayout place the child at its left and top edges, so the margins act as
     * absolute x and y. The float arguments are truncated, so x = 10.9 becomes 10.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(float width, float height, float x, float y) {
            super((int)width, (int)height);
            gravity = 0;
            setMargins((int)x, (int)y,0,0);
        }
    }
}
