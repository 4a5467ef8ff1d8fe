/*
 * Draws a list as a picker wheel: each child is drawn from its drawing-cache bitmap, scaled,
 * shifted and faded by how far its centre lies from a centre line. The child near that line turns
 * red and its tag becomes select_number. Children must be TextViews whose tags hold Integers,
 * because drawChild casts both.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class MyListView extends ListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(final Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private Camera mCamera;
    private Matrix mMatrix;
    private Paint mPaint;
    /**
     * Tag of the child last drawn near the centre line; it stays unchanged while no child is close
     * enough.
     */
    public int select_number;
    private final static float SCALE_DOWN_FACTOR = 1.7f;

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.drawColor(Color.parseColor("#00000000"));
        int childTop = child.getTop();
        int childLeft = child.getLeft();
        int drawX = child.getWidth() / 2;
        int drawY = child.getHeight() / 2;
        // rotate is half of dip2px for 300 and is used as both the centre line and the unit of
        // distance.
        float rotate = MyCalendar_Date.dip2px(getContext(), 300) / 2;
        // Example: with rotate 450, a child centred at 900 gives rate 1, so cos(1) is about 0.540,
        // a is about 0.460 and s is about 1 - 1.7 * 0.460 = 0.218.
        float rotationRate = (childTop + drawY - rotate) / rotate;
        {
            double t = Math.tan(rotationRate);
            double a = 1 - Math.cos(rotationRate);
            float s = (float) (1 - SCALE_DOWN_FACTOR * a);
            float s1 = (float) (1 - (1 - t) * 1.8);
            TextView textView = ((TextView) child);
            // Items close to the centre of the wheel are highlighted and taken as the selection.
            if (s > 0.98) {
                textView.setTextColor(Color.RED);
                select_number = (int) textView.getTag();
            } else {
                textView.setTextColor(Color.parseColor("#6f6f6f"));
            }
            child.setDrawingCacheEnabled(true);
            Bitmap cacheBitmap = child.getDrawingCache();
            // Without a cache bitmap the child is drawn normally, with no scaling or fading.
            if (cacheBitmap == null) {
                return super.drawChild(canvas, child, drawingTime);
            }
            drawFace(canvas, cacheBitmap, childTop, childLeft, drawX, drawY, s, s1);
            return true;
        }
    }

    /**
     * Camera, Matrix and Paint are created on first use and reused for every child.
     */
    private void drawFace(Canvas canvas, Bitmap cacheBitmap, int childTop, int childLeft, int drawX, int drawY,
                          float s, float s1) {
        if (mCamera == null) {
            mCamera = new Camera();
        }
        mCamera.save();

        mCamera.translate(5, 0, 0);
        if (mMatrix == null) {
            mMatrix = new Matrix();
        }
        mCamera.getMatrix(mMatrix);
        mCamera.restore();

        // Scaling is done about the child's centre, then the centre goes back to its column, and
        // vertically to childTop - s1 * drawY.
        mMatrix.preTranslate(-drawX, -drawY);
        mMatrix.postScale(s, s);
        mMatrix.postTranslate(childLeft + drawX, childTop + -s1 * drawY);

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
        }
        // Alpha follows s, so a child at s 0.218 draws at about 55 of 255.
        mPaint.setAlpha((int) (255 * s));
        canvas.drawBitmap(cacheBitmap, mMatrix, mPaint);
    }
}
