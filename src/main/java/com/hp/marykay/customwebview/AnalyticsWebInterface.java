/*
 * Only the methods marked @JavascriptInterface can be called from a page. logEvent first turns its
 * JSON parameter text into a Bundle through bundleFromJson. The analytics instance is fetched once
 * in the constructor and reused for every call.
 */
package com.hp.marykay.customwebview;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JavaScript bridge "AnalyticsWebInterface": lets a page report analytics events and user
 * properties through Firebase Analytics, the same reporting the app's GtmService uses.
 */
public class AnalyticsWebInterface {

    private static final String TAG = "AnalyticsWebInterface";

    private final FirebaseAnalytics mAnalytics;

    public AnalyticsWebInterface(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * @param jsonParams the event's parameters as a JSON object text; numbers stay numbers
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        // Empty or unparsable parameter text still logs the event, just with an empty Bundle.
        mAnalytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        mAnalytics.setUserProperty(name, value);
    }

    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        // Null or empty text gives an empty Bundle without any parsing.
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // Whole numbers become longs and other numbers doubles. Everything else becomes
                // its string text. For example, {"qty":2,"price":9.5,"ok":true} gives qty=2L,
                // price=9.5 and ok="true". Nested objects, arrays and JSON null are also stored as
                // text.
                if (value instanceof Integer || value instanceof Long) {
                    result.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    result.putDouble(key, ((Number) value).doubleValue());
                } else {
                    result.putString(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            // The error is logged and swallowed, so the caller still receives a Bundle.
            Log.w(TAG, "Unable to parse the event parameters: " + json, e);
        }
        return result;
    }
}
