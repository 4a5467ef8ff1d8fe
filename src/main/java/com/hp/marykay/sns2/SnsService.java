/*
 * Abstract base for social-network binding services. Subclasses implement bind, unbind and isBound
 * for each network type, reporting through two LuaFunctions or an SnsCallback, and can use tip to
 * show a long toast.
 */
package com.hp.marykay.sns2;

import android.widget.Toast;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.luajava.LuaFunction;

public abstract class SnsService {


    public interface SnsCallback {

        void success(Object map);

        void fail(Object map);
    }


    /**
     * The toast uses the root activity as its context and must be shown from the UI thread.
     */
    protected void tip(String string){
        Toast.makeText(RuntimeContext.getRootActivity(), string, Toast.LENGTH_LONG).show();
    }


    /**
     * These abstract methods are package-private, so only subclasses in this package can implement
     * them.
     */
    abstract void bind(String snsType, LuaFunction onSuccess, LuaFunction onFail);

    abstract void bind(String snsType, SnsCallback resultCallback);

    abstract void unbind(String snsType, LuaFunction onSuccess, LuaFunction onFail);

    abstract void unbind(String snsType, SnsCallback resultCallback);

    abstract boolean isBound(String snsType);

    /**
     * 日志输出
     */
    public LuaFunction logger;

}
