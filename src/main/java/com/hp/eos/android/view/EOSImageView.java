/*
 * ImageView that, in debug mode only (SystemConfig.isDebug), strokes a blue 5-pixel rectangle 1
 * pixel inside its edges after normal drawing, so its bounds show on screen.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSImageView extends ImageView{
    Paint paint=new Paint();
    private int width=5;
    private int color=0xFF0000FF;

    public EOSImageView(Context context) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    public EOSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The stroke straddles the rectangle edge: with width 5 at x = 1 it spans x = -1.5 to 3.5,
        // so part of it lies outside the view.
        if(SystemConfig.isDebug){
            canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
        }
    }
}
