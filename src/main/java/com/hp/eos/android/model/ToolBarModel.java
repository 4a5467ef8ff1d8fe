/*
 * Models a toolbar holding an ordered list of items, each of which is a button or a spacer of
 * fixed or flexible width. mergeFromModelData discards any earlier items and rebuilds the list
 * from the subitems entries, with updateItemModel choosing each entry's kind from its qName. clone
 * copies the list and every item, so a clone's items can be edited independently.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ToolBarModel extends UIModel {
    private static final long serialVersionUID = 1L;
    private List<ToolBarItemModel> subitems;

    @Override
    public void mergeFromModelData(ModelData src) {
        super.mergeFromModelData(src);

        // A new list is built on every merge, so items from an earlier merge are dropped rather
        // than combined.
        this.subitems = new ArrayList<ToolBarModel.ToolBarItemModel>();
        Iterable<ModelData> items = src.each("subitems");
        for (ModelData child : items) {
            ToolBarItemModel item = new ToolBarItemModel();
            // The item is added even when updateItemModel returned early and left its fields
            // unset.
            updateItemModel(item, child);
            subitems.add(item);
        }
    }

    /**
     * Fills item from one child entry according to its qName, and a missing qName leaves the item
     * untouched. "space" with a width such as 20 becomes a fixed spacer whose width is
     * PNum.pnumWithObject(20), and "space" without a width becomes a fill spacer. Any other qName
     * becomes a button with label, image, onclick, done and border read from the entry.
     */
    public static void updateItemModel(ToolBarItemModel item,
            ModelData child) {
        String qName = child.getString("qName");
        if (qName == null) {
            return;
        }
        if (qName.equals("space")) {
            Object width = child.getObject("width");
            if (width != null) {
                item.type = ToolBarItemMType.ToolBarItemMTypeSpaceFix;
                item.width = PNum.pnumWithObject(width);
            } else {
                item.type = ToolBarItemMType.ToolBarItemMTypeSpaceFill;
            }
        } else {
            item.type = ToolBarItemMType.ToolBarItemMTypeButton;
            item.label = child.getString("label");
            item.image = child.getString("image");
            item.onclick = child.getString("onclick");
            item.done=child.getBoolean("done");
            item.border=child.getBoolean("border");
        }
    }

    public enum ToolBarItemMType {
        ToolBarItemMTypeButton, ToolBarItemMTypeSpaceFill, ToolBarItemMTypeSpaceFix
    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh list and clones each item into it, so neither the list nor its items are
        // shared with the original.
        ToolBarModel model=(ToolBarModel)super.clone();
        List<ToolBarItemModel> list=new ArrayList<ToolBarModel.ToolBarItemModel>();
        for (ToolBarItemModel toolBarItemModel : subitems) {
            list.add((ToolBarItemModel) toolBarItemModel.clone());
        }
        model.subitems=list;
        return model;
    }

    /**
     * One toolbar entry. updateItemModel sets width only for fixed spacers, and sets label, image,
     * onclick, done and border only for buttons.
     */
    public static class ToolBarItemModel implements Serializable,Cloneable {
        private static final long serialVersionUID = 1L;
        ToolBarItemMType type;
        String label;
        String image;
        String onclick;
        PNum width;
        boolean done;
        boolean border;
        public ToolBarItemMType getType() {
            return type;
        }
        public void setType(ToolBarItemMType type) {
            this.type = type;
        }
        public String getLabel() {
            return label;
        }
        public void setLabel(String label) {
            this.label = label;
        }
        public String getImage() {
            return image;
        }
        public void setImage(String image) {
            this.image = image;
        }
        public String getOnclick() {
            return onclick;
        }
        public void setOnclick(String onclick) {
            this.onclick = onclick;
        }
        public PNum getWidth() {
            return width;
        }
        public void setWidth(PNum width) {
            this.width = width;
        }
        public boolean isDone() {
            return done;
        }
        public void setDone(boolean done) {
            this.done = done;
        }
        public boolean isBorder() {
            return border;
        }
        public void setBorder(boolean border) {
            this.border = border;
        }
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        
    }

    public List<ToolBarItemModel> getSubitems() {
        return subitems;
    }

    public void setSubitems(List<ToolBarItemModel> subitems) {
        this.subitems = subitems;
    }
    
}
