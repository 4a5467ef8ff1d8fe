// Stand-in for the Salesforce Mobile SDK's SalesforceActivityDelegate (com.salesforce.androidsdk), which no
// registry here serves, with the onResume(boolean, SuccessLoginCallBack) form the app calls. When a user is
// signed in the callback runs at once; when not, the real SDK would show its login screen, which the
// stand-in does not have, so it stays logged out and only logs.
package com.salesforce.androidsdk.ui;

import android.app.Activity;
import android.util.Log;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

public class SalesforceActivityDelegate {
    private final Activity activity;

    public SalesforceActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public void onResume(boolean buildRestClient, SuccessLoginCallBack callBack) {
        if (SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser() != null) {
            callBack.success();
        } else {
            Log.i("SalesforceActivityDelegate", "login required in " + activity.getClass().getSimpleName());
        }
    }

    public interface SuccessLoginCallBack {
        void success();
    }
}
