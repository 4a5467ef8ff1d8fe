/*
 * Holds the layout, style and event-handler properties shared by the UI element models, and fills
 * them from keyed data. mergeFromModelData overwrites a field only when its key is present, so
 * repeated merges layer values on top of each other; mergeFromMap first wraps a raw map with
 * ModelDataFactory. Margin and padding shorthand strings are split by one shared regex into four
 * PNum sides. fillMap and fillSelfMap write the set layout values back into a map. The subclasses
 * here override mergeFromModelData and call this version before reading their own keys.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.OSUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class UIModel implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Matches one to four whitespace-separated tokens. Each token is either a signed number with
     * an optional fraction and optional trailing %, or the word auto in any case, and whitespace
     * is allowed around the whole string. The four tokens land in groups 1, 6, 11 and 16. For
     * example, "10 20%" gives group 1 "10" and group 6 "20%", and leaves groups 11 and 16 null.
     */
    public static final Pattern PATTERN_MARGIN_PADDING = Pattern
            .compile(
                    "\\s*((-?\\d+(\\.\\d*)?%?)|(auto))(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?\\s*",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Set by ViewModel.mergeFromModelData on each child it builds; addSubItem does not set it.
     */
    public ViewModel parent;

    public String qName;

    /**
     * Every side and size starts as PNum.NULL rather than null. This lets isNull and isNotNull in
     * mergeFromModelData and fillSelfMap tell an unset value from a set one without null checks.
     */
    public PNum width = PNum.NULL;
    public PNum height = PNum.NULL;
    public PNum marginLeft = PNum.NULL;
    public PNum marginRight = PNum.NULL;
    public PNum marginTop = PNum.NULL;
    public PNum marginBottom = PNum.NULL;
    public PNum paddingLeft = PNum.NULL;
    public PNum paddingRight = PNum.NULL;
    public PNum paddingTop = PNum.NULL;
    public PNum paddingBottom = PNum.NULL;

    public boolean touchDisabled;
    /**
     * Records whether touchDisabled was given explicitly, because the boolean alone cannot tell an
     * explicit false from never set. Only the touchDisabled key in mergeFromModelData and the
     * setter change it.
     */
    public boolean hasTouchDisabled;

    /**
     * Raw shorthand text, stored only by setMargin and setPadding. mergeFromModelData parses its
     * margin and padding values but does not keep them in these fields.
     */
    public String margin;
    public String padding;

    public Object borderColor;

    public PNum borderWidth;

    public Object backgroundColor;

    public Object backgroundImage;

    public String backgroundScale;

    public Object backgroundGradient;

    public float backgroundAlpha = Float.NaN;

    /**
     * NaN stands for unset, and fillSelfMap leaves alpha out of the map while it is NaN.
     */
    public float alpha = Float.NaN;

    public float borderAlpha = Float.NaN;

    public float cornerRadius = 0;

    public float scaleX;
    public float scaleY;
    public String itemId;

    public String data;

    public boolean hidden;

    public float rotation;

    public Object transform;

    public float rotationX;

    public float rotationY;
    public Object onchange;
    public Object ontouchdown;
    public Object ontouchup;
    public Object ontouchmove;
    public String tip;

    public Object getTransform() {
        return transform;
    }

    public void setTransform(Object transform) {
        this.transform = transform;
    }

    /**
     * Uses the usual CSS side order: top, right, bottom, left. The first token is top. For tokens
     * left out, right and bottom are given top as their fallback argument, and left is given
     * right. For "5 10", group 1 is "5", group 6 is "10", and groups 11 and 16 are null, so bottom
     * falls back to the top value and left to the right value. An empty or non-matching string
     * leaves all four sides unchanged.
     */
    private void parseMargin(String margin) {
        if (StringUtils.isNotEmpty(margin)) {
            Matcher matcher = PATTERN_MARGIN_PADDING.matcher(margin);
            if (matcher.matches()) {
                marginTop = PNum.pnumWithObject(matcher.group(1));
                marginRight = PNum.pnumWithObject(matcher.group(6), marginTop);
                marginBottom = PNum.pnumWithObject(matcher.group(11), marginTop);
                marginLeft = PNum.pnumWithObject(matcher.group(16), marginRight);
            }
        }
    }

    /**
     * Same token layout and fallback chain as parseMargin, applied to the padding sides. For
     * example, "4" gives only group 1, and the other three sides take their fallbacks from it.
     */
    private void parsePadding(String padding) {
        if (StringUtils.isNotEmpty(padding)) {
            Matcher matcher = PATTERN_MARGIN_PADDING.matcher(padding);
            if (matcher.matches()) {
                paddingTop = PNum.pnumWithObject(matcher.group(1));
                paddingRight = PNum.pnumWithObject(matcher.group(6), paddingTop);
                paddingBottom = PNum.pnumWithObject(matcher.group(11), paddingTop);
                paddingLeft = PNum.pnumWithObject(matcher.group(16), paddingRight);
            }
        }
    }

    /**
     * Step order matters. The margin and padding shorthands are parsed before the per-side keys,
     * so an explicit side such as marginTop overrides the shorthand within one merge. x and y run
     * after all margin keys and fill marginLeft and marginTop only if these are still null,
     * including values kept from earlier merges.
     */
    public void mergeFromModelData(ModelData data) {
        // qName is taken only while unset, so the first merge that supplies it wins and later
        // merges cannot rename the model.
        if (data.has("qName") && qName == null) {
            qName = data.getString("qName");
        }

        if (data.has("width")) {
            width = data.getPNum("width");
        }

        if (data.has("height")) {
            height = data.getPNum("height");
        }
        if (data.has("margin")) {
            final String marginVal = data.getString("margin");
            parseMargin(marginVal);
        }

        if (data.has("padding")) {
            final String paddingVal = data.getString("padding");
            parsePadding(paddingVal);
        }

        if (data.has("paddingTop")) {
            paddingTop = data.getPNum("paddingTop");
        }

        if (data.has("paddingRight")) {
            paddingRight = data.getPNum("paddingRight");
        }

        if (data.has("paddingBottom")) {
            paddingBottom = data.getPNum("paddingBottom");
        }

        if (data.has("paddingLeft")) {
            paddingLeft = data.getPNum("paddingLeft");
        }

        if (data.has("marginTop")) {
            marginTop = data.getPNum("marginTop");
        }

        if (data.has("marginRight")) {
            marginRight = data.getPNum("marginRight");
        }

        if (data.has("marginBottom")) {
            marginBottom = data.getPNum("marginBottom");
        }

        if (data.has("marginLeft")) {
            marginLeft = data.getPNum("marginLeft");
        }

        // y and x act as fallback aliases for the top and left margins. They never replace a
        // margin already set by a margin key.
        if (marginTop.isNull() && data.has("y")) {
            marginTop = data.getPNum("y");
        }

        if (marginLeft.isNull() && data.has("x")) {
            marginLeft = data.getPNum("x");
        }

        if (data.has("id")) {
            itemId = data.getString("id");
        }

        if (data.has("backgroundColor")) {
            backgroundColor = data.getObject("backgroundColor");
        }
        if (data.has("backgroundAlpha")) {
            backgroundAlpha = data.getFloat("backgroundAlpha");
        }

        if (data.has("backgroundImage")) {
            backgroundImage = data.getObject("backgroundImage");
        }

        if (data.has("backgroundScale")) {
            backgroundScale = data.getString("backgroundScale");
        }

        if (data.has("backgroundGradient")) {
            backgroundGradient = data.getObject("backgroundGradient");
        }

        if (data.has("alpha")) {
            alpha = data.getFloat("alpha");
        }

        // The value is read as a string and passed to Boolean.parseBoolean, so anything other than
        // "true" in any case yields false. A null string leaves both touchDisabled and
        // hasTouchDisabled unchanged.
        if (data.has("touchDisabled")) {
            String touchDisabledStr = data.getString("touchDisabled");
            if (touchDisabledStr != null) {
                hasTouchDisabled = true;
                touchDisabled = Boolean.parseBoolean(touchDisabledStr);
            }
        }

        if (data.has("data")) {
            this.data = data.getString("data");
        }

        if (data.has("hidden")) {
            this.hidden = data.getBoolean("hidden");
        }

        if (data.has("onchange")) {
            this.onchange = data.getObject("onchange");
        }

        if (data.has("ontouchup")) {
            this.ontouchup = data.getObject("ontouchup");
        }

        if (data.has("ontouchdown")) {
            this.ontouchdown = data.getObject("ontouchdown");
        }

        if (data.has("ontouchmove")) {
            this.ontouchmove = data.getObject("ontouchmove");
        }

        if (data.has("tip")) {
            this.tip = data.getString("tip");
        }

        if (data.has("borderWidth")) {
            borderWidth = data.getPNum("borderWidth");
        }

        if (data.has("borderAlpha")) {
            borderAlpha = data.getFloat("borderAlpha");
        }

        if (data.has("borderColor")) {
            borderColor = data.getString("borderColor");
        }

        if (data.has("cornerRadius")) {
            cornerRadius = data.getFloat("cornerRadius");
        }
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public PNum getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(PNum borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getBorderAlpha() {
        return borderAlpha;
    }

    public void setBorderAlpha(float borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    public Object getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Object borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Converts the map with ModelDataFactory.parse and then applies the same merge rules as
     * mergeFromModelData.
     */
    public void mergeFromMap(Map<String, ?> map) {
        mergeFromModelData(ModelDataFactory.parse(map));
    }

    /**
     * Writes only values that are set. PNum sides and sizes go in as their toString text, alpha as
     * a Float when it is not NaN, and hidden only when true. Keys already in the map are never
     * removed, so a false hidden or an unset side keeps whatever the map held before.
     */
    public void fillSelfMap(Map<String, Object> map) {
        if (itemId != null) {
            map.put("id", itemId);
        }
        if (marginLeft.isNotNull()) {
            map.put("marginLeft", marginLeft.toString());
        }
        if (marginRight.isNotNull()) {
            map.put("marginRight", marginRight.toString());
        }
        if (marginTop.isNotNull()) {
            map.put("marginTop", marginTop.toString());
        }
        if (marginBottom.isNotNull()) {
            map.put("marginBottom", marginBottom.toString());
        }
        if (paddingLeft.isNotNull()) {
            map.put("paddingLeft", paddingLeft.toString());
        }
        if (paddingRight.isNotNull()) {
            map.put("paddingRight", paddingRight.toString());
        }
        if (paddingBottom.isNotNull()) {
            map.put("paddingBottom", paddingBottom.toString());
        }
        if (paddingTop.isNotNull()) {
            map.put("paddingTop", paddingTop.toString());
        }
        if (width.isNotNull()) {
            map.put("width", width.toString());
        }
        if (height.isNotNull()) {
            map.put("height", height.toString());
        }

        if (!Float.isNaN(alpha)) {
            map.put("alpha", alpha);
        }
        if (data != null) {
            map.put("data", data);
        }
        if (hidden) {
            map.put("hidden", true);
        }
    }

    /**
     * Runs after fillSelfMap, so qName and class overwrite any same-named keys. qName is written
     * even when it is null. class holds the runtime subclass name, for example the name of
     * VideoModel for a video model.
     */
    public void fillMap(Map<String, Object> map) {
        fillSelfMap(map);
        map.put("qName", qName);
        map.put("class", getClass().getName());
    }

    public Object getOnchange() {
        return onchange;
    }

    public void setOnchange(Object onchange) {
        this.onchange = onchange;
    }

    public String getPadding() {
        return padding;
    }

    /**
     * Stores the raw text even when it does not match the pattern. In that case the four padding
     * sides keep their previous values.
     */
    public void setPadding(String padding) {
        this.padding = padding;
        parsePadding(padding);
    }

    public PNum getWidth() {
        return width;
    }

    public void setWidth(PNum width) {
        this.width = width;
    }

    public PNum getHeight() {
        return height;
    }

    public void setHeight(PNum height) {
        this.height = height;
    }

    public String getMargin() {
        return margin;
    }

    /**
     * Same rule as setPadding: the text is always stored, and the margin sides change only when it
     * matches the pattern.
     */
    public void setMargin(String margin) {
        this.margin = margin;
        parseMargin(margin);
    }

    public Object getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Object backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isTouchDisabled() {
        return touchDisabled;
    }

    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    public boolean isHasTouchDisabled() {
        return hasTouchDisabled;
    }

    public void setHasTouchDisabled(boolean hasTouchDisabled) {
        this.hasTouchDisabled = hasTouchDisabled;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public PNum getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(PNum marginLeft) {
        this.marginLeft = marginLeft;
    }

    public PNum getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(PNum marginRight) {
        this.marginRight = marginRight;
    }

    public PNum getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(PNum marginTop) {
        this.marginTop = marginTop;
    }

    public PNum getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(PNum marginBottom) {
        this.marginBottom = marginBottom;
    }

    public PNum getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(PNum paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public PNum getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(PNum paddingRight) {
        this.paddingRight = paddingRight;
    }

    public PNum getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(PNum paddingTop) {
        this.paddingTop = paddingTop;
    }

    public PNum getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(PNum paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setBackgroundGradient(Object backgroundGradient) {
        this.backgroundGradient = backgroundGradient;
    }

    public Object getBackgroundGradient() {
        return backgroundGradient;
    }

    public Object getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Object backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBackgroundScale() {
        return backgroundScale;
    }

    public void setBackgroundScale(String backgroundScale) {
        this.backgroundScale = backgroundScale;
    }

    /**
     * Object.clone copies the field values as they are. The copy therefore shares its PNum
     * objects, parent and handler objects with the original. ViewModel overrides this to give its
     * copy a separate list of child clones.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Passes the four change and touch handler objects to OSUtils.unref. The fields keep their
     * references afterwards.
     */
    public void destory() {
        OSUtils.unref(onchange);
        OSUtils.unref(ontouchdown);
        OSUtils.unref(ontouchmove);
        OSUtils.unref(ontouchup);
    }
}
