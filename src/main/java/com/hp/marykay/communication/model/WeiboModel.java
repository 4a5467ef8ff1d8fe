/*
 * Carries the settings a page passes to the Weibo widget: four script callbacks stored as plain
 * Objects under the keys success, fail, loginfailed and loginsucceed, plus the app key and secret
 * as strings. mergeFromModelData lets UIModel merge its own fields first, then overwrites each of
 * these from the incoming data.
 */
package com.hp.marykay.communication.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class WeiboModel extends UIModel {

    /**
     * 当发布成功时被执行的函数.
     */
    public Object success;
    /**
     * 发布失败时被执行的函数.
     */
    public Object fail;
    /**
     * 当是登陆失败时执行.
     */
    public Object loginfailed;
    /**
     * 当是登陆成功时执行.
     */
    public Object loginsucceed;
    /**
     * 微博认证Appkey.
     */
    public String appkey;

    /**
     * 微博认证Appsecret.
     */
    public String appsecret;


    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        success = modelData.getObject("success");
        fail = modelData.getObject("fail");
        loginfailed = modelData.getObject("loginfailed");
        loginsucceed = modelData.getObject("loginsucceed");
        appkey = modelData.getString("appkey");
        appsecret = modelData.getString("appsecret");
    }

}
