/*
 * Describes an image element with a source object, a scale mode string and a placeholder string.
 * The parent merge runs first, then the three keys are copied only when present. toString shows
 * only the class name and the source.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class ImageModel extends UIModel {

    private static final long serialVersionUID = 1L;

    public Object src;

    public Object getSrc() {
        return src;
    }

    public void setSrc(Object src) {
        this.src = src;
    }

    /**
     * src is read as a generic object, while scale and placeholder are read as strings. A key
     * absent from the data leaves the field as it was.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        if (modelData.has("src")) {
            this.src = modelData.getObject("src");
        }
        if (modelData.has("scale")) {
            this.scale = modelData.getString("scale");
        }
        if (modelData.has("placeholder")) {
            this.placeholder = modelData.getString("placeholder");
        }
    }

    public String scale;


    public String placeholder;


    /**
     * Output has the form "<fully.qualified.ClassName src=value>". Other fields are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getClass().getName()).append(" src=").append(src).append(">");
        return sb.toString();
    }


    public String getScale() {
        return scale;
    }


    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
