/*
 * Extends the view model with two string identifiers, appId and pageId. Each is copied from the
 * model data only when its key is present, after the parent merge.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class FrameModel extends ViewModel {

    public String appId;
    public String pageId;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        if (modelData.has("appId")) {
            this.appId = modelData.getString("appId");
        }
        if (modelData.has("pageId")) {
            this.pageId = modelData.getString("pageId");
        }
    }
}
