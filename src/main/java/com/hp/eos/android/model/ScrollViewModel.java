/*
 * Holds scroll-container settings: scroll direction, a scroll mode string, a deceleration flag,
 * and drag-down options made of two handler objects, a layout object and a minimum movement. The
 * parent merge runs first, then each key is copied only when present. Defaults apply when the data
 * omits a key.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class ScrollViewModel extends ViewModel {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as "vertical" and deceleration as enabled. Both keep these values until data or
     * setters change them.
     */
    public String direction = "vertical";
    public String scrollmodel;
    public boolean decelerationEnabled = true;

    public Object onDragDownStateChanged;

    public Object onDragDownAction;

    public Object dragDownLayout;

    /**
     * Defaults to 0 when the data never supplies dragDownMinMovement.
     */
    public float dragDownMinMovement;

    /**
     * The drag-down handlers and layout are read as generic objects and stored as given. Missing
     * keys leave earlier values in place.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        if (modelData.has("direction")) {
            this.direction = modelData.getString("direction");
        }
        if (modelData.has("scrollmodel")) {
            this.scrollmodel =  modelData.getString("scrollmodel");
        }
        if (modelData.has("decelerationEnabled")){
            this.decelerationEnabled = modelData.getBoolean("decelerationEnabled");
        }

        if(modelData.has("dragDownMinMovement")){
            this.dragDownMinMovement = modelData.getFloat("dragDownMinMovement");
        }

        if(modelData.has("onDragDownStateChanged")){
            this.onDragDownStateChanged= modelData.getObject("onDragDownStateChanged");
        }

        if(modelData.has("onDragDownAction")){
            this.onDragDownAction= modelData.getObject("onDragDownAction");
        }

        if(modelData.has("dragDownLayout")){
            this.dragDownLayout= modelData.getObject("dragDownLayout");
        }

    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }





    public boolean getDecelerationEnabled() {
        return decelerationEnabled;
    }

    @SuppressWarnings("unused")
    public void setDecelerationEnabled(boolean decelerationEnabled) {
        this.decelerationEnabled = decelerationEnabled;
    }
    public String getScrollmodel() {
        return scrollmodel;
    }

    public void setScrollmodel(String scrollmodel) {
        this.scrollmodel = scrollmodel;
    }
}
