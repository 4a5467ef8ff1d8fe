/*
 * ScrollView whose dispatchDraw first draws its content, then adds a blue 5-pixel stroked frame
 * inset 1 pixel from the edges whenever SystemConfig.isDebug is true.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSHScrollView extends ScrollView{
    Paint paint=new Paint();
    private int width=5;
    private int color=0xFF0000FF;

    public EOSHScrollView(Context context) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    public EOSHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Calling super first puts the frame on top of the scrolled content rather than under it.
        super.dispatchDraw(canvas);
        if(SystemConfig.isDebug){
            canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
        }
    }
}
