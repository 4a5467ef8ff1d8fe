/*
 * Base sandbox: an EOSMap key-value store with its own EventDispatcher, exposed to Lua as a table
 * holding its scope id and that dispatcher. Subclasses override the scope id and sandbox lookups,
 * which return null here.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.android.event.notification.EventDispatcher;
import com.hp.eos.luajava.LuaTable;

public abstract class DefaultSandbox extends EOSMap implements DefaultSandboxDelegate, LuaTableCompatibleDelegate {
    public boolean isDestory;
    private EventDispatcher dispatcher = new EventDispatcher();
    /**
     * Sets isDestory before clearing the map; GlobalSandbox checks this flag to skip a second
     * teardown.
     */
    public  void destroy(){
        isDestory = true;
        clear();

    }
    @Override
    public LuaTable toLuaTable(){
        LuaTable t = new LuaTable();
        t.map.put("scopeId",this.getScopeId());
        t.map.put("dispatcher",this.dispatcher);
        return  t;
    }
    public int dispatchEvent(BaseEvent listener) {
        return dispatcher.dispatchEvent(listener);
    }

    @Override
    public AppSandbox getAppSandbox() {
        return null;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return null;
    }

    @Override
    public void release() {

    }
    @Override
    public Object getTarget(){
        return this;
    }
    @Override
    public String getScopeId() {
        return null;
    }
}
