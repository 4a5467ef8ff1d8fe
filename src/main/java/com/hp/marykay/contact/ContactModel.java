/*
 * Holds the two Lua callbacks that the contact widget reads from the page data under the keys
 * success and fail; the widget calls the success function once a contact has been picked.
 */
package com.hp.marykay.contact;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.luajava.LuaFunction;

public class ContactModel extends UIModel {

    private LuaFunction successFunction;
    private LuaFunction fialFunction;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        // A value under either key that is not a LuaFunction makes the cast throw
        // ClassCastException; a null value is stored as null.
        successFunction = (LuaFunction) modelData.getObject("success");
        fialFunction = (LuaFunction) modelData.getObject("fail");
    }

    public LuaFunction getSuccessFunction() {
        return successFunction;
    }

    public void setSuccessFunction(LuaFunction successFunction) {
        this.successFunction = successFunction;
    }

    public LuaFunction getFialFunction() {
        return fialFunction;
    }

    public void setFialFunction(LuaFunction fialFunction) {
        this.fialFunction = fialFunction;
    }
}
