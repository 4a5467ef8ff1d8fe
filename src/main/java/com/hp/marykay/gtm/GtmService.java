/*
 * Forwards analytics calls to Firebase Analytics through the instance held statically on
 * MaryKayApplication, not through the instance built here. logEventParam copies string parameters
 * into a Bundle and, for screen_view events, also sets the current screen.
 */
package com.hp.marykay.gtm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.marykay.MaryKayApplication;

import java.util.Map;

public class GtmService extends AbstractLuaTableCompatible implements IService {
    private FirebaseAnalytics mFirebaseAnalytics;
    private String TAG = "GtmService";
    private Context context;

    public GtmService(Context cont){
        super();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(cont);
        context = cont;
    }

    public void setUserProperty(String property, String value){
        Log.i(TAG, property + " " + value);
        MaryKayApplication.mFirebaseAnalytics.setUserProperty(property, value);
    }

    public void setUserID(String ID){
        MaryKayApplication.mFirebaseAnalytics.setUserId(ID);
    }

    public void logEvent(String event){
        MaryKayApplication.mFirebaseAnalytics.logEvent(event, null);
    }

    public void logEventParam(String event, Map<String, String> data){
        Bundle bundle = new Bundle();
        try {
            // A null map throws here; the error is logged and the event is still sent with an
            // empty bundle.
            for (Map.Entry<String, String> entry : data.entrySet()){
                bundle.putString(entry.getKey(), entry.getValue());
            }
        } catch (Throwable throwable){
            Log.e(TAG, throwable+"");
        }

        try {
            if (event.equals("screen_view")){
                Log.e(TAG, "founded screen_view, setting current screen");
                // Requires the constructor's context to be an Activity; otherwise the cast error
                // is caught and the event is still logged below.
                MaryKayApplication.mFirebaseAnalytics.setCurrentScreen((Activity) context, data.get("screen_name"), null);
            }
        } catch (Throwable throwable){
            Log.e(TAG, throwable+"");
        }

        MaryKayApplication.mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
