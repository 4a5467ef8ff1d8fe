/*
 * Holds the configuration of a sectioned list widget that can optionally be indexed, and
 * mergeFromModelData fills it from ModelData. The template child supplies the grouping key, the
 * indexable flag and up to five nested widget models built by WidgetFactory. The remaining
 * settings are copied from top-level keys as untyped values. Each key is applied only when it is
 * present, so merging several sources layers them, with later ones overwriting earlier ones key by
 * key. Getters and setters expose the state, and clone duplicates the nested models so a copy's
 * children can be changed without touching the original's.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

public class SectionListModel extends UIModel {
    private static final long serialVersionUID = 1L;
    /**
     * Read only from template.groupBy, never from a top-level key.
     */
    private String groupBy;
    /**
     * The five UIModel children are built only from the matching keys under template, and clone
     * copies each of them separately.
     */
    private UIModel header;
    private UIModel body;
    private UIModel footer;
    private UIModel sectionHeader;
    private UIModel sectionFooter;
    private boolean indexable;
    /**
     * These untyped fields are copied as they are from top-level keys with the same names, and no
     * type check happens here.
     */
    public Object row_onmove;
    public Object row_moveable;
    public Object section_header_height;
    public Object section_header_data;
    public Object section_header_layout;
    public Object section_footer_height;
    public Object section_footer_data;
    public Object section_count;
    public Object row_count;
    public Object row_layout;
    public Object row_data;
    public Object row_action;
    public Object row_height;
    public Object index_titles;
    public Object title_index;

    /**
     * The four drag-down settings come from top-level keys, not from template.
     */
    public Object dragDownLayout;
    /**
     * Stays zero until a dragDownMinMovement key is merged.
     */
    public float dragDownMinMovement;
    public Object onDragDownStateChanged;
    public Object onDragDownAction;
    public boolean splitMotionEvents = false;

    public Object indexLableTextColor;
    /**
     * Starts at 10, which is also the fallback passed when indexLableTextSize is read.
     */
    public float indexLableTextSize = 10;

    /**
     * Runs the superclass merge first, so the shared attributes are set before the list-specific
     * ones. A missing key leaves its field untouched. For example, merging {"row_count": 5} after
     * {"row_count": 3, "row_height": 40} gives row_count 5 and keeps row_height 40.
     */
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // Each child key that is present replaces the previously held child reference with a newly
        // created model instead of merging into it.
        if (data.has("template")) {
            ModelData template = data.getChild("template");
            if (template.has("groupBy")) {
                this.groupBy = template.getString("groupBy");
            }
            if (template.has("indexable")) {
                this.indexable = template.getBoolean("indexable");
            }
            if (template.has("header")) {
                header = WidgetFactory.createModel(template
                        .getChild("header"));
            }
            if (template.has("body")) {
                body = WidgetFactory.createModel(template
                        .getChild("body"));
            }
            if (template.has("footer")) {
                footer = WidgetFactory.createModel(template
                        .getChild("footer"));
            }
            if (template.has("sectionHeader")) {
                sectionHeader = WidgetFactory.createModel(template
                        .getChild("sectionHeader"));
            }
            if (template.has("sectionFooter")) {
                sectionFooter = WidgetFactory.createModel(template
                        .getChild("sectionFooter"));
            }
        }
        // Unlike indexLableTextSize, this value is read without an explicit fallback.
        if (data.has("dragDownMinMovement")) {
        	this.dragDownMinMovement = data.getFloat("dragDownMinMovement");
        }
        
        if (data.has("onDragDownStateChanged")) {
        	onDragDownStateChanged = data.getObject("onDragDownStateChanged");
        }
        
        if (data.has("onDragDownAction")) {
        	onDragDownAction = data.getObject("onDragDownAction");
        }
        
        if (data.has("dragDownLayout")) {
        	dragDownLayout = data.getObject("dragDownLayout");
        }
        
        if (data.has("splitMotionEvents")) {
        	splitMotionEvents = data.getBoolean("splitMotionEvents");
        }
        
        if (data.has("section_header_height")) {
            section_header_height = data.getObject("section_header_height");
        }
        if (data.has("section_header_data")) {
            section_header_data = data.getObject("section_header_data");
        }
        if (data.has("section_header_layout")) {
            section_header_layout = data.getObject("section_header_layout");
        }
        if (data.has("section_footer_height")) {
            section_footer_height = data.getObject("section_footer_height");
        }
        if (data.has("section_footer_data")) {
            section_footer_data = data.getObject("section_footer_data");
        }
        if (data.has("section_count")) {
            section_count = data.getObject("section_count");
        }
        if (data.has("row_count")) {
            row_count = data.getObject("row_count");
        }
        if (data.has("row_layout")) {
            row_layout = data.getObject("row_layout");
        }
        if (data.has("row_data")) {
            row_data = data.getObject("row_data");
        }
        if (data.has("row_action")) {
            row_action = data.getObject("row_action");
        }
        if (data.has("row_height")) {
            row_height = data.getObject("row_height");
        }
        if (data.has("index_titles")) {
            index_titles = data.getObject("index_titles");
        }
        if (data.has("title_index")) {
            title_index = data.getObject("title_index");
        }
        if (data.has("row_moveable")) {
            row_moveable = data.getObject("row_moveable");
        }
        if (data.has("row_onmove")) {
            row_onmove = data.getObject("row_onmove");
        }
        if (data.has("indexLableTextColor")) {
            indexLableTextColor = data.getObject("indexLableTextColor");
        }
        if (data.has("indexLableTextSize")) {
            // Passes 10 as the fallback, the same value the field starts with.
            indexLableTextSize = data.getFloat("indexLableTextSize",10);
        }
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public UIModel getHeader() {
        return header;
    }

    public void setHeader(UIModel header) {
        this.header = header;
    }

    public UIModel getBody() {
        return body;
    }

    public void setBody(UIModel body) {
        this.body = body;
    }

    public UIModel getFooter() {
        return footer;
    }

    public void setFooter(UIModel footer) {
        this.footer = footer;
    }

    public UIModel getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(UIModel sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public UIModel getSectionFooter() {
        return sectionFooter;
    }

    public void setSectionFooter(UIModel sectionFooter) {
        this.sectionFooter = sectionFooter;
    }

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

    public Object getSection_header_layout() {
        return section_header_layout;
    }

    public void setSection_header_layout(Object section_header_layout) {
        this.section_header_layout = section_header_layout;
    }

    public float getIndexLableTextSize() {
        return indexLableTextSize;
    }

    public void setIndexLableTextSize(float indexLableTextSize) {
        this.indexLableTextSize = indexLableTextSize;
    }

    public Object getIndexLableTextColor() {
        return indexLableTextColor;
    }

    public void setIndexLableTextColor(Object indexLableTextColor) {
        this.indexLableTextColor = indexLableTextColor;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only the five nested models are cloned here, and every other field keeps what the
        // superclass clone produced. The null checks skip absent children, so the copy keeps null
        // for them.
        SectionListModel model = (SectionListModel) super.clone();
        if (null != header) {
            model.header = (UIModel) header.clone();
        }
        if (null != body) {
            model.body = (UIModel) body.clone();
        }
        if (null != footer) {
            model.footer = (UIModel) footer.clone();
        }
        if (null != sectionFooter) {
            model.sectionFooter = (UIModel) sectionFooter.clone();
        }
        if (null != sectionHeader) {
            model.sectionHeader = (UIModel) sectionHeader.clone();
        }
        // String.toString returns the same instance, so the copy shares the immutable groupBy
        // string.
        if (null != groupBy) {
            model.groupBy = groupBy.toString();
        }
        model.indexable=this.indexable;
        return model;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }

    public boolean isSplitMotionEvents() {
        return splitMotionEvents;
    }

    public void setSplitMotionEvents(boolean splitMotionEvents) {
        this.splitMotionEvents = splitMotionEvents;
    }
}
