/*
 * View model for a list with a header and a pull-down area. It holds the header view, its height
 * and keep values, and the script callbacks for scrolling, drag-down and header state changes.
 * mergeFromModelData applies a key only when the data has it, so a partial update leaves the other
 * fields unchanged. The callbacks are untyped Objects taken straight from the data.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

public class ComplexListModel extends ViewModel {

    private static final long serialVersionUID = 1L;

    public Object header;

    /**
     * Boxed, so it stays null until the data supplies a value, unlike dragDownMinMovement, which
     * starts at 0.
     */
    public Float headerHeight;

    public Float headerKeep;

    /**
     * 滚动改变
     */
    public Object onchange;

    /**
     * 滚动改变之前
     */
    public Object onWillChange;

    /**
     * 下拉布局的view。
     */
    public Object dragDownLayout;

    /**
     * 最小触发下拉事件的移动距离
     */
    public float dragDownMinMovement;

    /**
     * 下拉状态改变时
     */
    public Object onDragDownStateChanged;
    public Object onDragDownAction;

    //header view状态改变
    public Object onHeaderStateChanged;

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);

        // Every key is checked with has() first; a merge without it keeps the current value
        // instead of clearing it.
        if (data.has("header"))
            header = data.getObject("header");

        if (data.has("headerHeight"))
            headerHeight = data.getFloat("headerHeight");

        if (data.has("headerKeep"))
            headerKeep = data.getFloat("headerKeep");

        if (data.has("onchange"))
            onchange = data.getObject("onchange");

        // The data key is "willchange", not "onWillChange".
        if (data.has("willchange"))
            onWillChange = data.getObject("willchange");
        if (data.has("dragDownLayout")) {
            dragDownLayout = data.getObject("dragDownLayout");
        }
        if (data.has("dragDownMinMovement")) {
            // getFloat's result is stored in a primitive, so with the key missing the previous
            // value stays, 0 by default.
            dragDownMinMovement = data.getFloat("dragDownMinMovement");
        }

        if (data.has("onDragDownStateChanged")) {
            onDragDownStateChanged = data.getObject("onDragDownStateChanged");
        }

        if (data.has("onDragDownAction")) {
            onDragDownAction = data.getObject("onDragDownAction");
        }

        if (data.has("onHeaderStateChanged")) {
            onHeaderStateChanged = data.getObject("onHeaderStateChanged");
        }
    }

    /**
     * Getters and setters exist only for the drag-down and header-state fields; the header fields
     * are reached through the public fields.
     */
    public Object getDragDownLayout() {
        return dragDownLayout;
    }

    public void setDragDownLayout(Object dragDownLayout) {
        this.dragDownLayout = dragDownLayout;
    }

    public float getDragDownMinMovement() {
        return dragDownMinMovement;
    }

    public void setDragDownMinMovement(float dragDownMinMovement) {
        this.dragDownMinMovement = dragDownMinMovement;
    }

    public Object getOnDragDownStateChanged() {
        return onDragDownStateChanged;
    }

    public void setOnDragDownStateChanged(Object onDragDownStateChanged) {
        this.onDragDownStateChanged = onDragDownStateChanged;
    }

    public Object getOnDragDownAction() {
        return onDragDownAction;
    }

    public void setOnDragDownAction(Object onDragDownAction) {
        this.onDragDownAction = onDragDownAction;
    }

    public Object getOnHeaderStateChanged() {
        return onHeaderStateChanged;
    }

    public void setOnHeaderStateChanged(Object onHeaderStateChanged) {
        this.onHeaderStateChanged = onHeaderStateChanged;
    }
}
