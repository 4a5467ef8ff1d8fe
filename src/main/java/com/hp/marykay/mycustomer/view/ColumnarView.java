/*
 * Draws a chart in which each entry gets a filled bar, a dot joined by a line to the previous
 * entry's dot, its value text above the bar and its label below. setDatas turns a list of maps
 * into ColumnarInfo entries, rescales bar and point values to the view's pixel height and derives
 * the gap between bars from the current width. onDraw then walks the entries in order. The public
 * width and heigth must be set before setDatas, and the chart is drawn only after setDatas has
 * run.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ColumnarView extends View {

    /**
     * Replaced in init by 46/640 of the screen width in pixels.
     */
    private int rect_Width = 100;
    /**
     * After setDatas this holds the largest bar value in pixels; every bar top and the shared
     * bottom line are measured from it.
     */
    private int rect_Max_Height = 10;
    private int padding = 15;
    /**
     * Both text heights are replaced in init by the measured height of the glyph "1".
     */
    private int textSizeHeight = 30;
    private int textNumberSizeHeight = 30;
    private Paint rect_paint, point_paint, text_paint, text_number_paint, line_paint, bgpaint;
    private Rect bgrect;
    public int heigth;
    public int width;

    public ColumnarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ColumnarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every constructor creates the paints through init, so a view built from XML can draw as
     * well.
     */
    public ColumnarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Padding becomes 12 dp in pixels, overriding the initial 15.
        padding = dip2px(getContext(), 12);
        rect_paint = new Paint();
        point_paint = new Paint();
        rect_paint.setColor(Color.BLUE);
        rect_paint.setAntiAlias(true);

        point_paint.setColor(Color.RED);
        point_paint.setStrokeWidth(dip2px(getContext(), 9));
        point_paint.setAntiAlias(true);

        text_paint = new Paint();
        text_paint.setAntiAlias(true);
        // Integer arithmetic truncates: a 1080 px wide screen gives 1080*46/640 = 77 px per bar.
        rect_Width = getResources().getDisplayMetrics().widthPixels*46/640;
        text_paint.setTextSize(sp2px(context, 9));
        text_paint.setColor(Color.parseColor("#999999"));

        text_number_paint = new Paint();
        text_number_paint.setAntiAlias(true);
        text_number_paint.setColor(Color.BLACK);
        text_number_paint.setTextSize(sp2px(context, 9));
        // The same Rect is reused, since each getTextBounds call overwrites it; the heights
        // reserve room for the value text above the bars and the labels below.
        Rect rect = new Rect();
        text_number_paint.getTextBounds("1", 0, 1, rect);
        textNumberSizeHeight = rect.height();
        text_paint.getTextBounds("1", 0, 1, rect);
        textSizeHeight = rect.height();

        line_paint = new Paint();
        line_paint.setColor(Color.DKGRAY);
        line_paint.setStrokeWidth(dip2px(getContext(), 4));
        line_paint.setAntiAlias(true);

        bgpaint = new Paint();
        bgpaint.setColor(Color.parseColor("#f5f5f5"));
        bgpaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // datas stays null until setDatas runs, so nothing from the chart is drawn before then.
        if (datas != null) {
            canvas.save();
            drawColumnar(canvas);
            canvas.restore();
        }
    }

    public void drawColumnar(Canvas canvas) {
        int len = datas.size();
        // Holds each dot's x and y so that entry i can draw a line back to the dot of entry i - 1.
        float pointxy[] = new float[2 * len];
        canvas.drawRect(bgrect, bgpaint);
        for (int i = 0; i < len; i++) {
            ColumnarInfo info = datas.get(i);
            // The paints are shared, so each entry's colours replace the previous entry's;
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            point_paint.setColor(Color.parseColor(info.point_color));
            line_paint.setColor(Color.parseColor(info.point_color));
            rect_paint.setColor(Color.parseColor(info.bar_color));
            text_number_paint.setColor(Color.parseColor(info.bar_color));
            canvas.drawRect(info.getRect(padding, i), rect_paint);
            Point p = info.getPoint(padding, i);
            pointxy[i * 2] = p.x;
            pointxy[i * 2 + 1] = p.y;
            canvas.drawCircle(p.x, p.y, dip2px(getContext(), 5), point_paint);
            p = info.getNumberTextPoint(padding, i, text_number_paint);
            canvas.drawText("" + info.bar_max_value_str, p.x, p.y, text_number_paint);
            p = info.getTextPoint(padding, i, text_paint);
            canvas.drawText("" + info.label, p.x, p.y, text_paint);
            // The first entry has no predecessor, so connecting lines start at the second entry.
            if (i > 0) {
                canvas.drawLine(pointxy[(i - 1) * 2], pointxy[(i - 1) * 2 + 1], pointxy[i * 2], pointxy[i * 2 + 1], line_paint);
            }
        }
    }

    private ArrayList<ColumnarInfo> datas;

    /**
     * An inner, non-static class, so its geometry reads the outer view's rect_Width, space,
     * padding-derived sizes and rect_Max_Height from the latest setDatas.
     */
    public class ColumnarInfo {
        public String label;
        public int bar_max_value, point_max_value;
        public String bar_max_value_str;
        public String bar_color, point_color;

        public int getTextWidth(String text, Paint paint) {
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.width();
        }

        public Rect getRect(int padding, int i) {
            // Bars share a bottom at rect_Max_Height + textNumberSizeHeight + padding and rise by
            // their value. With padding 36, text height 30, max 268 and value 134, the top is 30 +
            // 18 + 134 = 182 and the bottom is 334.
            return new Rect(space * i + padding + rect_Width * i, textNumberSizeHeight + padding / 2 + (rect_Max_Height - this.bar_max_value), space * i + padding + rect_Width * (i + 1), rect_Max_Height + textNumberSizeHeight + padding);
        }

        public Point getPoint(int padding, int i) {
            // The dot sits at the bar's horizontal centre, at the height the bar formula gives for
            // the point value.
            int left = (int) (space * i + padding + rect_Width * (i + 0.5));
            int top = (int) (textNumberSizeHeight + padding / 2 + (rect_Max_Height - this.point_max_value));
            return new Point(left, top);
        }

        public Point getNumberTextPoint(int padding, int i, Paint paint) {
            int left = getTextWidth("" + bar_max_value_str, paint);
            // The text is centred on the bar by shifting it half the unused bar width.
            left = (int) (rect_Width - left) / 2;
            left = space * i + padding + rect_Width * i + left;
            // The baseline is padding + (max - value): in the example above that is 36 + 134 =
            // 170, which is 12 px above the bar top at 182.
            int top = (int) (padding + (rect_Max_Height - this.bar_max_value));
            return new Point(left, top);
        }

        public Point getTextPoint(int padding, int i, Paint paint) {
            int left = getTextWidth("" + label, paint);
            left = (int) (rect_Width - left) / 2;
            left = space * i + padding + rect_Width * i + left;
            // The label baseline sits one text height plus half a padding below the shared bar
            // bottom.
            int top = (int) (textNumberSizeHeight + padding + rect_Max_Height + textSizeHeight + padding / 2);
            return new Point(left, top);
        }
    }

    private int space;
    /**
     * Pixels per data unit, recomputed on every setDatas call.
     */
    float scale = 1;

    public void setDatas(Object d) {
        // Each map needs label, bar_max_value, point_max_value, point_color and bar_color. A value
        // that is not a list of maps fails with ClassCastException.
        ArrayList<HashMap<String, Object>> dd = (ArrayList<HashMap<String, Object>>) d;
        int len = dd.size();
        // Reset so that the maximum reflects only this call's entries.
        rect_Max_Height = 0;
        datas = new ArrayList<ColumnarInfo>();
        for (int i = 0; i < len; i++) {
            HashMap<String, Object> in = dd.get(i);
            ColumnarInfo info = new ColumnarInfo();
            info.label = (String) in.get("label");
            // Parsing through Float accepts "12.7" and truncates it to 12. A missing key becomes
            // the text "null", and parseFloat throws NumberFormatException on it.
            info.bar_max_value = (int) Float.parseFloat("" + in.get("bar_max_value"));
            // The unparsed text is kept for display above the bar.
            info.bar_max_value_str = "" + in.get("bar_max_value");
            info.point_color = "" + in.get("point_color");
            // A missing '#' is added, so "ff0000" becomes "#ff0000" for Color.parseColor.
            if (!info.point_color.startsWith("#")) {
                info.point_color = "#" + info.point_color;
            }
            info.point_max_value = (int) Float.parseFloat("" + in.get("point_max_value"));
            info.bar_color = "" + in.get("bar_color");
            if (!info.bar_color.startsWith("#")) {
                info.bar_color = "#" + info.bar_color;
            }
            datas.add(info);
            // Only bar values set the maximum; point values are not considered.
            rect_Max_Height = Math.max(rect_Max_Height, info.bar_max_value);
        }

        // Bars are scaled so the tallest fills the view height minus room for two number labels
        // and two paddings. Example: heigth 400, label height 30, padding 36 gives 268 px over a
        // max value of 50, a scale of 5.36. A max of 0 is divided as 1 so scale stays finite.
        scale = (heigth - textNumberSizeHeight * 2 - padding * 2) / (float) Math.max(rect_Max_Height, 1);
        // Compound assignment casts back to int and truncates, so 50 * 5.36 gives 268.
        rect_Max_Height *= scale;
        for (int i = 0; i < len; i++) {
            ColumnarInfo info = datas.get(i);
            info.bar_max_value *= scale;
            info.point_max_value *= scale;
        }

        int orher = width - rect_Width * len - padding * 2;
        // The gap between bars spreads the leftover width over len - 1 gaps; one entry has no gap.
        // Width and heigth must be set before this call because they are read
        // here.
        space = len > 1 ? orher / (len - 1) : 0;
        bgrect = new Rect(0, 0, width, rect_Max_Height + textNumberSizeHeight + padding);
        // Requests a redraw; postInvalidate may be called from threads other than the UI thread.
        postInvalidate();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds: 12 dp at density 2.5 gives 30.5, stored as 30.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (dpValue * scale + 0.5f);
    }

}
