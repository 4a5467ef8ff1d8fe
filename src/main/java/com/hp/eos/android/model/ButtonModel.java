/*
 * Holds a button's settings: label, font, colour, alignment, touch feedback and three handler
 * objects for down, up and click. mergeFromModelData runs the parent merge first, then copies each
 * key that is present in the data. Absent keys keep their current field values, so repeated merges
 * only change what each data set names. destory hands the click handler to OSUtils.unref after the
 * parent teardown.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.OSUtils;

import org.apache.commons.lang.StringUtils;

public class ButtonModel extends UIModel {

    private static final long serialVersionUID = 1L;

    public Object label;


    /**
     * Public constant of 18. Nothing shown in this class reads it.
     */
    public static final float base_size = 18;
    /**
     * NaN means no size was given. The field keeps NaN until data supplies a fontSize key or
     * setFontSize is called.
     */
    public float fontSize = Float.NaN;

    public String fontName;
    public Object color;
    public boolean bold;

    public String align;
    public Object onmousedown;
    public Object onmouseup;
    public Object onclick;
    public String touchImage;
    public boolean underline;
    /**
     * Both touch-feedback flags have defaults here (true and false) and change only when their
     * keys appear in the data.
     */
    public boolean showsTouch = true;
    public boolean showsTouchWhenHighlighted = false;

    public Object getLabel() {
        return label;
    }

    /**
     * Calls the parent teardown before passing onclick to OSUtils.unref. Of the three handler
     * fields, only onclick is handled here.
     */
    @Override
    public void destory() {
        super.destory();
        OSUtils.unref(onclick);

    }

    public void setLabel(Object label) {
        this.label = label;

    }

    public Object getOnclick() {
        return onclick;
    }

    public void setOnclick(Object onclick) {
        this.onclick = onclick;
    }

    /**
     * Each key is guarded by has, so a missing key never resets a field to a type default. For
     * example, data without bold leaves an earlier bold=true in place.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        if (modelData.has("label")){
            // setLabel accepts any Object, but data always yields the label as a String through
            // getString.
            this.label = modelData.getString("label");
        }
        if (modelData.has("touchImage")){
            this.touchImage = modelData.getString("touchImage");
        }

        if (modelData.has("onclick")) {
            this.onclick = modelData.getObject("onclick");
        }
        if (modelData.has("fontName")) {
            this.fontName = modelData.getString("fontName");
        }
        if (modelData.has("fontSize")) {
            this.fontSize = modelData.getFloat("fontSize");
        }
        if (modelData.has("color")) {
            this.color = modelData.getObject("color");
        }
        if (modelData.has("bold")) {
            this.bold = modelData.getBoolean("bold");
        }
        if (modelData.has("underline")) {
            this.underline = modelData.getBoolean("underline");
        }
        if (modelData.has("align")) {
            this.align = modelData.getString("align");
        }
        if (modelData.has("onmousedown")) {
            this.onmousedown = modelData.getObject("onmousedown");
        }
        if (modelData.has("onmouseup")) {
            this.onmouseup = modelData.getObject("onmouseup");
        }
        // This default is applied on every merge, whatever keys the data holds. It runs after
        // super.mergeFromModelData, so a background scale the parent merge set is kept. A null or
        // empty scale becomes "fill".
        if (StringUtils.isEmpty(getBackgroundScale())){
            setBackgroundScale("fill");
        }

        if (modelData.has("showsTouch")) {
            this.showsTouch = modelData.getBoolean("showsTouch");
        }
        if (modelData.has("showsTouchWhenHighlighted")) {
            this.showsTouchWhenHighlighted = modelData.getBoolean("showsTouchWhenHighlighted");
        }
    }
    
    public String getFontName() {
        return fontName;
    }
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
    public float getFontSize() {
        return fontSize;
    }
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
    public Object getColor() {
        return color;
    }
    public void setColor(Object color) {
        this.color = color;
    }
    public boolean isBold() {
        return bold;
    }
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    public String getAlign() {
        return align;
    }
    public void setAlign(String align) {
        this.align = align;
    }
    public Object getOnmousedown() {
        return onmousedown;
    }
    public void setOnmousedown(Object onmousedown) {
        this.onmousedown = onmousedown;
    }
    public Object getOnmouseup() {
        return onmouseup;
    }
    public void setOnmouseup(Object onmouseup) {
        this.onmouseup = onmouseup;
    }
    public boolean isUnderline() {
        return underline;
    }
    public void setUnderline(boolean underline) {
        this.underline = underline;
    }
}
