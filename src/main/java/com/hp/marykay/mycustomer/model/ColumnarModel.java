/*
 * UI model carrying one untyped params object, which each merge replaces with the data's "params"
 * entry after the base class merge.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ColumnarModel extends UIModel {

    private static final long serialVersionUID = 1L;

    private Object params;

	@Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);

        this.params = data.getObject("params");
    }

	public Object getParams() {
		return params;
	}

	public void setParams(Object params) {
		this.params = params;
	}

}
