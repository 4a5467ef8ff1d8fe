/*
 * Deprecated list model that builds up to five sub-models from a nested "template" object: header,
 * body, footer, section header and section footer. It also reads a grouping key and an indexable
 * flag. Each sub-model is built by WidgetFactory.createModel from its template child. clone
 * deep-copies the non-null sub-models so a copy can change them without affecting the source. The
 * public row and section fields are not set by the merge here and are not deep-copied by clone.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

@Deprecated
public class ListModel extends UIModel {
    private static final long serialVersionUID = 1L;

    private String groupBy;
    private boolean indexable;

    /**
     * Sub-models built from the template. They stay null unless the matching template key is
     * present or a setter supplies one.
     */
    private UIModel header;
    private UIModel body;
    private UIModel footer;
    private UIModel sectionHeader;
    private UIModel sectionFooter;

    /**
     * Untyped public slots for row and section data and sizes. mergeFromModelData never fills
     * them, and clone does not copy them separately.
     */
    public Object section_count;
    public Object row_count;
    public Object section_header_height;
    public Object section_header_data;
    public Object section_footer_height;
    public Object section_footer_data;
    public Object row_height;
    public Object row_data;
    public Object row_layout;

    public Object title_index;

    public Object index_titles;

    /**
     * Does nothing beyond the parent merge unless the data has a "template" child. Inside it, each
     * key is optional. A present key replaces the field with a newly created model, and an absent
     * key leaves the previous one.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        if(modelData.has("template")){
            ModelData template = modelData.getChild("template");
            if(template.has("groupBy")){
                this.groupBy = template.getString("groupBy");
            }

            if(template.has("indexable")){
                indexable = template.getBoolean("indexable");
            }

            if(template.has("header")){
                ModelData uiModel = template.getChild("header");
                this.header = WidgetFactory.createModel(uiModel);
            }

            if(template.has("body")){
                ModelData uiModel = template.getChild("body");
                this.body = WidgetFactory.createModel(uiModel);

            }
            if(template.has("footer")){
                ModelData uiModel = template.getChild("footer");
                this.footer = WidgetFactory.createModel(uiModel);

            }
            if(template.has("sectionHeader")){
                ModelData uiModel = template.getChild("sectionHeader");
                this.sectionHeader = WidgetFactory.createModel(uiModel);

            }
            if(template.has("sectionFooter")){
                ModelData uiModel = template.getChild("sectionFooter");
                this.sectionFooter = WidgetFactory.createModel(uiModel);

            }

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

    /**
     * Starts from the parent's clone, then replaces each non-null sub-model reference with that
     * sub-model's own clone. Without this, the copy and the source would share and mutate the same
     * header, body or footer models. A null sub-model stays null in the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ListModel listModel=(ListModel)super.clone();
        if (header!=null){
            listModel.header=(UIModel)header.clone();
        }
        if (body!=null){
            listModel.body=(UIModel)body.clone();
        }
        if (footer!=null){
            listModel.footer=(UIModel)footer.clone();
        }
        if (sectionFooter!=null){
            listModel.sectionFooter=(UIModel)sectionFooter.clone();
        }
        if (sectionHeader!=null){
            listModel.sectionHeader=(UIModel)sectionHeader.clone();
        }
        if (groupBy!=null){
            listModel.groupBy=groupBy.toString();
        }
        listModel.indexable=this.indexable;
        return listModel;
    }

    public boolean isIndexable(){
        return indexable;
    }

    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }
}
