/*
 * Container model that adds child models plus layout, overflow, clipping and motion-splitting
 * settings to the shared UI properties. After the base merge, mergeFromModelData rebuilds the
 * children from the "subitems" list through WidgetFactory.createModel and points each child's
 * parent at this container. It also maps the layout and overflow strings to enum values. clone
 * gives the copy its own list of cloned children.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

public class ViewModel extends UIModel {

    private static final long serialVersionUID = 1L;

    /**
     * getSubitems returns this list itself, not a copy, so changes made through it show up in the
     * model.
     */
    private List<UIModel> subitems = new ArrayList<UIModel>(2);

    private LayoutType layout = LayoutType.LayoutTypeNone;

    public OverflowType overflow = OverflowType.OverflowTypeVisible;

    public boolean splitMotionEvents = false;

    public enum LayoutType {
        LayoutTypeNone, LayoutTypeAbsolute, LayoutTypeFlowX, LayoutTypeFlowY
    }

    public enum OverflowType {
        OverflowTypeNone, OverflowTypeVisible, OverflowTypeHidden, OverflowTypeScroll
    }

    public OverflowType getOverflow() {
        return overflow;
    }

    public void setOverflow(OverflowType overflow) {
        this.overflow = overflow;
    }

    public Object clipChild;

    /**
     * A present "subitems" key clears the current children and replaces them completely, and
     * entries for which the factory returns null are skipped. Layout strings are matched with
     * exact case, so "Flow-X" gives LayoutTypeNone. Overflow strings are matched ignoring case,
     * and unknown text gives Visible, so a merge never yields OverflowTypeNone.
     */
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);

        if (data.has("subitems")) {
            subitems.clear();
            for (ModelData submodel : data.each("subitems")) {
                UIModel uimodel = WidgetFactory.createModel(submodel);
                if (uimodel != null) {
                    uimodel.parent = this;
                    subitems.add(uimodel);
                }
            }
        }
        if (data.has("splitMotionEvents")) {
            splitMotionEvents = data.getBoolean("splitMotionEvents");
        }

        if (data.has("layout")) {
            String lay = data.getString("layout");
            if ("flow-x".equals(lay)) {
                layout = LayoutType.LayoutTypeFlowX;
            } else if ("flow-y".equals(lay)) {
                layout = LayoutType.LayoutTypeFlowY;
            } else if ("absolute".equals(lay)) {
                layout = LayoutType.LayoutTypeAbsolute;
            } else {
                layout = LayoutType.LayoutTypeNone;
            }
        }

        if (data.has("overflow")) {
            String oflow = data.getString("overflow");
            if ("visible".equalsIgnoreCase(oflow)) {
                overflow = OverflowType.OverflowTypeVisible;
            } else if ("hidden".equalsIgnoreCase(oflow)) {
                overflow = OverflowType.OverflowTypeHidden;
            } else if ("scroll".equalsIgnoreCase(oflow)) {
                overflow = OverflowType.OverflowTypeScroll;
            } else {
                overflow = OverflowType.OverflowTypeVisible;
            }

        }

        if (data.has("clipChild")) {
            clipChild = data.getObject("clipChild");
        }
    }

    public List<UIModel> getSubitems() {
        return subitems;
    }

    /**
     * Appends the child as given and leaves its parent field unchanged.
     */
    public void addSubItem(UIModel item) {
        subitems.add(item);
    }

    /**
     * super.clone copies fields as they are, and then subitems is replaced by a new list of each
     * child's own clone. Nested ViewModels therefore copy recursively. The cloned children keep
     * parent pointing at the original container, not at the new copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ViewModel vitem = (ViewModel) super.clone();
        List<UIModel> newitems = new ArrayList<UIModel>(this.subitems.size());
        for (UIModel item : this.subitems) {
            newitems.add((UIModel) item.clone());
        }
        vitem.subitems = newitems;
        return vitem;
    }

    public LayoutType getLayout() {
        return layout;
    }

    public void setLayout(LayoutType layout) {
        this.layout = layout;
    }

    public boolean isSplitMotionEvents() {
        return splitMotionEvents;
    }

    public void setSplitMotionEvents(boolean splitMotionEvents) {
        this.splitMotionEvents = splitMotionEvents;
    }

    public Object getClipChild() {
        return clipChild;
    }

    public void setClipChild(Object clipChild) {
        this.clipChild = clipChild;
    }

}
