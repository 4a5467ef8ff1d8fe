/*
 * Exposes a singleton IService whose tracking, app-state, channel, eVar, queue and debug-logging
 * methods accept their arguments and store nothing. getVersion and ReadFile return an empty
 * string, and getTrackingQueueSize returns 0.
 */
package com.hp.marykay.omniture;

import android.content.Context;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class OmnitureService_c extends AbstractLuaTableCompatible implements IService {
	

	static String TAG = OmnitureService_c.class.getSimpleName();

    HashMap<String, Object> eVars = new HashMap<String, Object>();

	@Override
	public boolean singleton() {
		return true;
	}
	public void setAppState(String name)
        {
        }
        public void setChannel(String name)
        {
        
        }
        public void trackAction(String action)
        {
        
        }
        public void trackAction(String action, HashMap<String, Object> contextData)
        {
        }
        public void track(HashMap<String, Object> contextData,HashMap<String, Object> variables)
        {
        }
        public void trackState(String state)
        {
        
        }
        public void trackState(String state,HashMap<String, Object> data)
        {
        
        }

        public void setDebugLogging(boolean b)
        {
        
        }
        public String getVersion()
        {
            return "";
        }
        public void setEvar(int i, String eVar)
        {
        
        }
        public void trackingClearQueue()
        {
        
        }
        public int getTrackingQueueSize()
        {
            return 0;
        }
        public String ReadFile(InputStream file)
        {
            return "";
        }
	/**
	 * The context argument is not kept. configureMeasurement runs once per instance, and any
	 * Exception it throws is printed rather than propagated, so construction still yields an
	 * object.
	 */
	public OmnitureService_c(Context context) {
		try
         {
            configureMeasurement();
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
	}

    private Hashtable<String,Object> wrap(Map<String,Object> m){
        if(m==null||m.isEmpty()){
            return null;
        }
        return new Hashtable<String,Object>(m);
    }

    String tempAppState,tempChannel;

    public void configureMeasurement() throws Exception{
        
    }
}
