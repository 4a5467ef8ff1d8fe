package com.hp.marykay.sns;

import com.hp.eos.luajava.LuaFunction;

public abstract class SnsService {

    /**
     * SNS回调
     */
    public interface SnsCallback {

        /**
         * Called with the result data when the operation succeeds.
         */
        void success(Object map);

        /**
         * Called with the error data when the operation fails.
         */
        void fail(Object map);
    }

    /**
     * 绑定
     *
     * @param snsType 社交网络类型
     * @param onSuccess 成功回调
     * @param onFail 失败回调
     */
    abstract void bind(String snsType, LuaFunction onSuccess, LuaFunction onFail);


    /**
     * Same as the Lua form of bind, but reports the result through one SnsCallback.
     */
    abstract void bind(String snsType,SnsCallback resultCallback);

    /**
     * 取消绑定
     *
     * @param snsType 社交网络类型
     * @param onSuccess 成功回调
     * @param onFail 失败回调
     */
    abstract void unbind(String snsType, LuaFunction onSuccess, LuaFunction onFail);

    /**
     * 取消绑定
     *
     * @param snsType 社交网络类型
     * @param resultCallback 结果回调
     */
    abstract void unbind(String snsType, SnsCallback resultCallback);

    /**
     * 是否已经绑定
     *
     * @param snsType 社交网络类型
     * @return true已经绑定 ；false没有
     */
    abstract boolean isBound(String snsType);

    /**
     * 日志输出
     */
    public LuaFunction logger;

}
