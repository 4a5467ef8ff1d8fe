/*
 * Scales layout values drawn for a reference screen, 640×960 by default, to the current display,
 * and converts between dp and px. setDefinedSize reads the display metrics from RuntimeContext and
 * fixes the ratio used by getCompatibleCoordinate and getCompatibleFontSize. The ToIPhone methods
 * always measure against 640×960, whatever size is defined. Metrics are read only when
 * setDefinedSize runs, so later display changes show up only after it is called again.
 */
package com.hp.marykay.utils.imagehandle;

import android.util.DisplayMetrics;

import com.hp.eos.android.context.RuntimeContext;

/** 分辨率适配工具类 */
public class ResolutionUtil {
    public final static int IPHONE_WIDTH = 640;
    public final static int IPHONE_HEIGHT = 960;
    /** 屏幕宽度 */
    private float screenWidth;
    /** 屏幕高度 */
    private float screenHeight;
    /** 定义的屏幕宽度 */
    private float definedWidth;
    /** 定义的屏幕高度 */
    private float definedHeight;
    /** 比例 */
    private float ratio;
    /** 屏幕密度 */
    private float density;

    /** 构造方法，设置iPhone的默认尺寸 */
    public ResolutionUtil() {
        this.setDefinedSize(IPHONE_WIDTH, IPHONE_HEIGHT);
    }

    /** 设置定义的尺寸 */
    public void setDefinedSize(int width, int height) {
        this.definedWidth = width;
        this.definedHeight = height;
        DisplayMetrics metric = RuntimeContext
                .getContext().getResources().getDisplayMetrics();
        this.screenWidth = metric.widthPixels;
        this.screenHeight = metric.heightPixels;
        // The smaller axis ratio keeps scaled content on screen: on 1080×1920, 1080/640 = 1.6875
        // and 1920/960 = 2.0, so ratio is 1.6875.
        this.ratio = Math.min(this.screenHeight / this.definedHeight, this.screenWidth
                / this.definedWidth);
        this.density = metric.density;
    }

    /** 获取适配坐标 */
    public int getCompatibleCoordinate(int value) {
        // Truncates toward zero, so 100 at ratio 1.6875 gives 168.
        return (int) ((float) value * this.ratio);
    }

    /** 获取适配字体大小 */
    public int getCompatibleFontSize(int fontSize) {
        return (int) ((float) fontSize * this.ratio);
    }

    /** 获取屏幕宽度 */
    public int getScreenWidth() {
        return (int) this.screenWidth;
    }

    /** 获取屏幕高度 */
    public int getScreenHeight() {
        return (int) this.screenHeight;
    }

    /** 获取比例 */
    public float getRatio() {
        return this.ratio;
    }

    /** 获取定义的屏幕宽度 */
    public float getDefinedWidth() {
        return this.definedWidth;
    }

    /** 获取定义的屏幕高度 */
    public float getDefinedHeight() {
        return this.definedHeight;
    }

    /** 获取以iPhone界面为标注的比例 */
    public float getRatioToIPhone() {
        return Math.min(this.screenHeight / (float) IPHONE_HEIGHT, this.screenWidth
                / (float) IPHONE_WIDTH);
    }

    /** 根据标注图坐标，获取屏幕坐标 */
    public int getCoordinateToIPhone(int value) {
        return (int) (this.getRatioToIPhone() * value);
    }

    /** 根据标注图字体大小，获取屏幕字体大小 */
    public int getFontSizeToIPhone(int fontSize) {
        return (int) (this.getRatioToIPhone() * fontSize);
    }

    /** 根据dp值获取px */
    public int dip2px(float dp) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 3 dp at
        // density 2.625 is 7.875, plus 0.5 gives 8 rather than 7.
        return (int) (dp * this.density + 0.5f);
    }

    /** 根据px获取dp值 */
    public int px2dip(float px) {
        return (int) (px / this.density + 0.5f);
    }
}
