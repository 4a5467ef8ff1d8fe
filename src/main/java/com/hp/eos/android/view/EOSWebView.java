/*
 * TextView that, while SystemConfig.isDebug is true, overlays a blue 5-pixel stroked outline inset
 * 1 pixel from its edges after drawing its text, marking its bounds for layout debugging.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSWebView extends TextView{
    Paint paint=new Paint();
    private int width=5;
    private int color=0xFF0000FF;

    public EOSWebView(Context context) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    public EOSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super runs first so the outline lands over the text instead of being painted over by it.
        super.dispatchDraw(canvas);
        if(SystemConfig.isDebug){
            canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
        }
    }
}
