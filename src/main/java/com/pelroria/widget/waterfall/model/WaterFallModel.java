/*
 * Holds a waterfall widget's settings as untyped objects: drag-down and drag-up layouts, minimum
 * movements and callbacks, plus row and column margins, column count, row count, cell heights, row
 * layout and row data. mergeFromModelData first lets UIModel merge its own keys, then copies each
 * key found in the ModelData. Fields whose keys are absent keep their earlier values, so repeated
 * merges overlay one another. Values may be numbers, lists, maps or LuaFunction callbacks, and the
 * adapter checks their type at each use. Getters and setters expose every field as is.
 */
package com.pelroria.widget.waterfall.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class WaterFallModel extends UIModel {

    /**
     * Pull-down settings: layout, minimum movement, and the callbacks for state changes and the
     * action, kept as the raw values from the model data.
     */
    public Object dragDownLayout;
    public Object dragDownMinMovement;
    public Object onDragDownStateChanged;
    public Object onDragDownAction;

    /**
     * Pull-up counterparts of the drag-down fields, filled the same way.
     */
    public Object dragUpLayout;
    public Object dragUpMinMovement;
    public Object onDragUpStateChanged;
    public Object onDragUpAction;

    public Object __row_margin;
    public Object __column_margin;
    public Object __column_count;
    /**
     * The adapter resolves this through the widget's getInteger to get its row count.
     */
    public Object __row_count;
    /**
     * The adapter accepts either a LuaFunction called per index or a List of values whose strings
     * parse as numbers.
     */
    public Object __cell_heights;
    /**
     * Looked up by template id in the adapter to build each cell's UIModel.
     */
    public Object __row_layout;
    /**
     * The adapter uses this only when it is a LuaFunction and no setData row covers the index.
     */
    public Object __row_data;

    @Override
    public void mergeFromModelData(ModelData data) {
        // The base merge runs first, so the waterfall keys below are applied after UIModel's own
        // fields.
        super.mergeFromModelData(data);
        if(data.has("dragDownLayout")){
            this.dragDownLayout=data.getObject("dragDownLayout");
        }
        if(data.has("dragDownMinMovement")){
            this.dragDownMinMovement=data.getObject("dragDownMinMovement");
        }
        if(data.has("onDragDownStateChanged")){
            this.onDragDownStateChanged=data.getObject("onDragDownStateChanged");
        }
        if(data.has("onDragDownAction")){
            this.onDragDownAction=data.getObject("onDragDownAction");
        }

        if(data.has("dragUpLayout")){
            this.dragUpLayout=data.getObject("dragUpLayout");
        }
        if(data.has("dragUpMinMovement")){
            this.dragUpMinMovement=data.getObject("dragUpMinMovement");
        }
        if(data.has("onDragUpStateChanged")){
            this.onDragUpStateChanged=data.getObject("onDragUpStateChanged");
        }
        if(data.has("onDragUpAction")){
            this.onDragUpAction=data.getObject("onDragUpAction");
        }
        if (data.has("__row_margin")) {
            this.__row_margin = data.getObject("__row_margin");
        }
        if (data.has("__column_margin")) {
            this.__column_margin = data.getObject("__column_margin");
        }
        if (data.has("__column_count")) {
            this.__column_count = data.getObject("__column_count");
        }
        if (data.has("__row_count")) {
            this.__row_count = data.getObject("__row_count");
        }
        if (data.has("__row_layout")) {
            this.__row_layout = data.getObject("__row_layout");
        }
        if (data.has("__row_data")) {
            this.__row_data = data.getObject("__row_data");
        }
        // The model-data key is the singular "__cell_height", although the field name is plural; a
        // "__cell_heights" key is not read here.
        if (data.has("__cell_height")) {
            this.__cell_heights = data.getObject("__cell_height");
        }
    }

    public Object get__row_data() {
        return __row_data;
    }

    public void set__row_data(Object __row_data) {
        this.__row_data = __row_data;
    }

    public Object getDragDownLayout() {
        return dragDownLayout;
    }

    public void setDragDownLayout(Object dragDownLayout) {
        this.dragDownLayout = dragDownLayout;
    }

    public Object getDragDownMinMovement() {
        return dragDownMinMovement;
    }

    public void setDragDownMinMovement(Object dragDownMinMovement) {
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

    public Object getDragUpLayout() {
        return dragUpLayout;
    }

    public void setDragUpLayout(Object dragUpLayout) {
        this.dragUpLayout = dragUpLayout;
    }

    public Object getDragUpMinMovement() {
        return dragUpMinMovement;
    }

    public void setDragUpMinMovement(Object dragUpMinMovement) {
        this.dragUpMinMovement = dragUpMinMovement;
    }

    public Object getOnDragUpStateChanged() {
        return onDragUpStateChanged;
    }

    public void setOnDragUpStateChanged(Object onDragUpStateChanged) {
        this.onDragUpStateChanged = onDragUpStateChanged;
    }

    public Object getOnDragUpAction() {
        return onDragUpAction;
    }

    public void setOnDragUpAction(Object onDragUpAction) {
        this.onDragUpAction = onDragUpAction;
    }

    public Object get__row_margin() {
        return __row_margin;
    }

    public void set__row_margin(Object __row_margin) {
        this.__row_margin = __row_margin;
    }

    public Object get__column_margin() {
        return __column_margin;
    }

    public void set__column_margin(Object __column_margin) {
        this.__column_margin = __column_margin;
    }

    public Object get__column_count() {
        return __column_count;
    }

    public void set__column_count(Object __column_count) {
        this.__column_count = __column_count;
    }

    public Object get__row_count() {
        return __row_count;
    }

    public void set__row_count(Object __row_count) {
        this.__row_count = __row_count;
    }

    public Object get__cell_heights() {
        return __cell_heights;
    }

    /**
     * The adapter caches a height list it has read once, so replacing this field later does not
     * change heights already cached there.
     */
    public void set__cell_heights(Object __cell_heights) {
        this.__cell_heights = __cell_heights;
    }

    public Object get__row_layout() {
        return __row_layout;
    }

    public void set__row_layout(Object __row_layout) {
        this.__row_layout = __row_layout;
    }
}
