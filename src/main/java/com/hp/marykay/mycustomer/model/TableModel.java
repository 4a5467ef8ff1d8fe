/*
 * Model for a table with left and top header areas. It holds geometry (left width, top height, row
 * and column counts, cell size), the data for the cells, the left column and the top row, a
 * layout, a top-left layout, a header with its height, and a noAlign flag. mergeFromModelData
 * copies each key only when the data has it, so a partial merge updates just those fields. Every
 * value except noAlign is stored as an untyped Object, and the getters return it exactly as
 * stored.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

/**
 * 带有表格头的model
 */
public class TableModel extends UIModel {

    private static final long serialVersionUID = 1L;

    /*
     * other attrs
     */
    private Object __left_width;
    private Object __top_height;
    private Object __column_count;
    private Object __row_count;
    private Object __cell_width;
    private Object __cell_height;

    /*
     * for data
     */
    private Object __cell_data;
    private Object __left_data;
    private Object __top_data;

    /*
     * for layout
     */
    private Object __layout;

    private Object leftTopLayout;
    private Object headerHeight;
    private Object header;

    //是否对齐
    public boolean noAlign;
    

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);

        // Each data key has the same name as its field, so "__row_count" fills __row_count.
        if (data.has("__left_width")) this.__left_width = data.getObject("__left_width");
        if (data.has("__top_height")) this.__top_height = data.getObject("__top_height");
        if (data.has("__column_count")) this.__column_count = data.getObject("__column_count");
        if (data.has("__row_count")) this.__row_count = data.getObject("__row_count");
        if (data.has("__cell_width")) this.__cell_width = data.getObject("__cell_width");
        if (data.has("__cell_height")) this.__cell_height = data.getObject("__cell_height");
        if (data.has("__cell_data")) this.__cell_data = data.getObject("__cell_data");
        if (data.has("__left_data")) this.__left_data = data.getObject("__left_data");
        if (data.has("__top_data")) this.__top_data = data.getObject("__top_data");
        if (data.has("__layout")) this.__layout = data.getObject("__layout");
        if (data.has("leftTopLayout")) this.leftTopLayout = data.getObject("leftTopLayout");
        // getBoolean's result is stored in the primitive field; without the key, the flag keeps
        // its value.
        if (data.has("noAlign")) this.noAlign = data.getBoolean("noAlign");
        if (data.has("headerHeight")) this.headerHeight = data.getObject("headerHeight");
        // Header and headerHeight are separate keys and are merged independently, so one can
        // change without the other.
        if (data.has("header")) this.header = data.getObject("header");
       
    }

    public Object get__left_width() {
        return __left_width;
    }

    public void set__left_width(Object __left_width) {
        this.__left_width = __left_width;
    }

    public Object get__top_height() {
        return __top_height;
    }

    public void set__top_height(Object __top_height) {
        this.__top_height = __top_height;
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

    public Object get__cell_width() {
        return __cell_width;
    }

    public void set__cell_width(Object __cell_width) {
        this.__cell_width = __cell_width;
    }

    public Object get__cell_height() {
        return __cell_height;
    }

    public void set__cell_height(Object __cell_height) {
        this.__cell_height = __cell_height;
    }

    
    /**
     * This overload boxes the float into a Float, so afterwards get__cell_height returns a Float
     * rather than whatever type the data gave.
     */
    public void set__cell_height(float  __cell_height) {
        this.__cell_height = __cell_height;
    }
    
    public Object get__cell_data() {
        return __cell_data;
    }

    public void set__cell_data(Object __cell_data) {
        this.__cell_data = __cell_data;
    }

    public Object get__left_data() {
        return __left_data;
    }

    public void set__left_data(Object __left_data) {
        this.__left_data = __left_data;
    }

    public Object get__top_data() {
        return __top_data;
    }

    public void set__top_data(Object __top_data) {
        this.__top_data = __top_data;
    }

    public Object get__layout() {
        return __layout;
    }

    public void set__layout(Object __layout) {
        this.__layout = __layout;
    }

    public Object getLeftTopLayout() {
        return leftTopLayout;
    }

    public void setLeftTopLayout(Object leftTopLayout) {
        this.leftTopLayout = leftTopLayout;
    }

    public boolean isNoAlign() {
        return noAlign;
    }

    public void setNoAlign(boolean noAlign) {
        this.noAlign = noAlign;
    }

    /**
     * Returned as stored; a number from the data is not converted to a float here.
     */
    public Object getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(Object headerHeight) {
        this.headerHeight = headerHeight;
    }

    public Object getHeader() {
        return header;
    }

    public void setHeader(Object header) {
        this.header = header;
    }
}
