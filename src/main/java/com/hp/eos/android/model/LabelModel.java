/*
 * Holds a text label's settings: text, font, colour, weight, alignment, wrapping, line limit, line
 * spacing and an HTML flag. mergeFromModelData copies only the keys present in the data, after the
 * parent merge. fillSelfMap works the other way, adding this label's entries to a map after the
 * parent's. It skips every value still at its "unset" form, so the map carries only meaningful
 * settings.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.util.Map;

public class LabelModel extends UIModel {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to an empty string rather than null, so fillSelfMap writes "text" unless it is set
     * to null.
     */
    public Object text = "";

    public static final float base_size = 17;
    /**
     * NaN marks an unset size or spacing. fillSelfMap checks fontSize with Float.isNaN to decide
     * whether to emit it.
     */
    public float fontSize = Float.NaN;
    public float lineSpace = Float.NaN;
    public String fontName;
    public Object color;
    public boolean bold;

    /**
     * Zero is treated as no limit for output: fillSelfMap writes maxLines only when it is above 0.
     */
    public int maxLines = 0;
    public boolean html = false;
    public String align;
    public String verticalAlign;
    public boolean wrap;


    public Object getText() {
        return text;
    }

    public void setText(Object text) {
        this.text = text;
    }

    /**
     * Each setting is overwritten only when its key exists. For example, data holding just
     * {"wrap": true} changes wrap and leaves the text, font and the other fields untouched.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        if (modelData.has("text")){
            this.text = modelData.getObject("text");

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
        if (modelData.has("align")) {
            this.align = modelData.getString("align");
        }
        if (modelData.has("verticalAlign")) {
            this.verticalAlign = modelData.getString("verticalAlign");
        }

        if (modelData.has("wrap")) {
            this.wrap = modelData.getBoolean("wrap");
        }
        if (modelData.has("maxLines")) {
            // Read as an integer. A negative value is stored as given, but fillSelfMap will not
            // emit it.
            this.maxLines = modelData.getInteger("maxLines");
        }

        if (modelData.has("html")) {
            this.html = modelData.getBoolean("html");
        }

        if (modelData.has("lineSpace")) {
            this.lineSpace = modelData.getFloat("lineSpace");
        }
    }
    
    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    public boolean getHtml() {
        return html;
    }
    public void setHtml(boolean html) {
        this.html = html;
    }
    public float getFontSize() {
        return fontSize;
    }
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
    public String getFontName() {
        return fontName;
    }
    public void setFontName(String fontName) {
        this.fontName = fontName;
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
    public String getVerticalAlign() {
        return verticalAlign;
    }
    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
    public boolean isWrap() {
        return wrap;
    }
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }
    public int getMaxLines() {
        return maxLines;
    }
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }
    /**
     * Calls the parent first so its entries are in the map, then adds label keys. Booleans are
     * written only when true, objects and strings only when non-null, fontSize only when not NaN,
     * and maxLines only when positive. For example, a label with text "Hi", bold true and fontSize
     * NaN adds {"text": "Hi", "bold": true}. lineSpace is not written here.
     */
    @Override
    public void fillSelfMap(Map<String,Object> ret){
        super.fillSelfMap(ret);
        if(this.text!=null){
            ret.put("text", this.text);
        }
        if(this.html){
            ret.put("html", this.html);
        }
        if(this.fontName!=null){
            ret.put("fontName", this.fontName);
        }
        if(!Float.isNaN(this.fontSize)){
            ret.put("fontSize", this.fontSize);
        }
        if(this.color!=null){
            ret.put("color", this.color);
        }
        if(this.bold){
            ret.put("bold", this.bold);
        }
        if(this.align!=null){
            ret.put("align", this.align);
        }

        if(this.verticalAlign!=null){
            ret.put("verticalAlign", this.verticalAlign);
        }

        if(this.wrap){
            ret.put("wrap", this.wrap);
        }
        if(this.maxLines>0){
            ret.put("maxLines", this.maxLines);
        }

    }
}
