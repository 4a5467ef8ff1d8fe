/*
 * A UI model that also reads a sharetype string from model data.
 */
package com.hp.marykay.sns;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ShareModel extends UIModel {

    private String sharetype;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        // sharetype changes only when the data has the key; otherwise it keeps its earlier value,
        // which is null if it was never set.
        if (modelData.has("sharetype")) {
            sharetype = modelData.getString("sharetype", "product");
        }
    }


    public String getSharetype() {
        return sharetype;
    }

    public void setSharetype(String sharetype) {
        this.sharetype = sharetype;
    }
}
