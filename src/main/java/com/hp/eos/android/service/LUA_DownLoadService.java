/*
 * Keeps a synchronized table of download items keyed by string, each holding a URL, cache path,
 * state code, progress and callbacks. Its constructor starts a LoadRunner thread, which reads the
 * table's entry set once and then ends.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class LUA_DownLoadService extends AbstractLuaTableCompatible implements LuaTableCompatibleState, IService {

    /**
     * Hashtable methods are synchronized, so the runner thread and callers can share the table.
     */
    private Hashtable<String, LoadItemInfo> loadList = new Hashtable<String, LoadItemInfo>();
    private LuaState state;

    @Override
    public void setCurrentState(LuaState L) {
        this.state = L;
    }
    public LUA_DownLoadService() {
        // The thread starts as soon as the service is built, before setCurrentState supplies a
        // LuaState.
        loadRunner = new LoadRunner();
        loadRunner.start();
    }

    @Override
    public boolean singleton() {
        return true;
    }

    /**
     * Codes stored in LoadItemInfo.loadState.
     */
    public static final int COMPLETE_STATE = 3;
    public static final int WAIT_STATE = 0;
    public static final int PAUSE_STATE = 2;
    public static final int LOADING_STATE = 1;

    public class LoadItemInfo {
        public String loadUrl;
        public String cachePath;
        public int loadState;
        public int loadProgress;
        public Object onLoadProgressChange;
        public Object onLoadStateChange;
        public boolean needUi = true;
    }

   LoadItemInfo currentLoadItem;
    public class LoadRunner extends Thread {

        @Override
        public void run() {
            Set<Map.Entry<String,LoadItemInfo>> entrys  =  loadList.entrySet();

        }
    }

    LoadRunner loadRunner;
}
