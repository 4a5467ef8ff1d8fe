/*
 * A UI model with a sharetype string that is refreshed on every merge.
 */
package com.hp.marykay.sns2;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ShareModel extends UIModel {

    private String sharetype;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        // There is no has-check, so each merge assigns sharetype and passes "product" as the
        // fallback.
        sharetype = modelData.getString("sharetype","product");
    }


    public String getSharetype() {
        return sharetype;
    }

    public void setSharetype(String sharetype) {
        this.sharetype = sharetype;
    }
}
