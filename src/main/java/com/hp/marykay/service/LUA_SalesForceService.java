/*
 * Connects Lua scripts to Salesforce SDK login and tokens for the host activity. loginIfRequired
 * stores the Lua callback in a static field, then on the UI thread selects or registers the login
 * server from a string resource and asks the activity's Salesforce delegate to log in; on success
 * it runs and releases the callback. loginOnResume replays a pending callback, and getAccessToken
 * uses it to restart login when reading the current user's token fails. The constructor stores the
 * newest instance in a static field.
 */
package com.hp.marykay.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.MaryKayActivity;
import com.hp.marykay.R;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.config.LoginServerManager;
import com.salesforce.androidsdk.ui.SalesforceActivityDelegate;

public class LUA_SalesForceService extends AbstractLuaTableCompatible implements IService {
    final static String TAG = "LUA_SalesForceService";
    Context context;
    public static LUA_SalesForceService service;
    private final SalesforceActivityDelegate delegate;
    /**
     * Holds the Lua callback of a login that has not yet succeeded. It is cleared after success,
     * so a non-null value tells loginOnResume to retry.
     */
    static LuaFunction lastcallback;

    public LUA_SalesForceService(Context context) {
        // The cast requires the context to be a MaryKayActivity; any other context throws
        // ClassCastException here.
        delegate = ((MaryKayActivity) context).getDelegate();
        this.context = context;
        service = this;
        lastcallback = null;
    }

    public void loginIfRequired(final LuaFunction func) {
        lastcallback = func;
        ((MaryKayActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String loginURL = context.getResources().getString(R.string.loginUrlSF);

                LoginServerManager loginServerManager = SalesforceSDKManager.getInstance().getLoginServerManager();
                LoginServerManager.LoginServer loginServer = loginServerManager.getLoginServerFromURL(loginURL);
                // An unknown URL is added as a custom server under the fixed label "name"; a known
                // one is only selected.
                if (loginServer == null) {
                    loginServerManager.addCustomLoginServer("name", loginURL);
                } else {
                    loginServerManager.setSelectedLoginServer(loginServer);
                }

                // The callback runs only on successful login. It then clears lastcallback and
                // unrefs the Lua function so it is not retained.
                delegate.onResume(true, new SalesforceActivityDelegate.SuccessLoginCallBack() {
                    @Override
                    public void success() {
                        func.executeWithoutReturnValue();
                        lastcallback = null;
                        OSUtils.unref(func);
                    }
                });
            }
        });
    }

    public void loginOnResume() {
        LuaFunction func = lastcallback;
        if (func != null) {
            loginIfRequired(func);
        } else {
            Log.i(TAG, "call loginOnResume no callback");
        }
    }

    public String _LUA_getAccessToken() {
        return this.getAccessToken();
    }

    public String _LUA_getRefreshToken() {
        return this.getRefreshToken();
    }

    public String getAccessToken() {
        String ret = "";
        try {
            ret = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser().getAuthToken();
        } catch (Throwable e) {
            Log.i(TAG, "getAccessToken error");
            loginOnResume();
        }
        return ret;
    }

    public String getRefreshToken() {
        AccountManager.get(this.context);
        UserAccount userAccount = SalesforceSDKManager.getInstance().getUserAccountManager().getCachedCurrentUser();
        return userAccount.getRefreshToken();
    }

    public void logout() {
        // The client account is removed from the device account store before the SDK logout runs
        // with this activity.
        SalesforceSDKManager.getInstance().getClientManager().removeAccounts(
                new Account[]{SalesforceSDKManager.getInstance().getClientManager().getAccount()});
        SalesforceSDKManager.getInstance().logout(
                SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentAccount(),
                (Activity) this.context, true);
    }

    @Override
    public boolean singleton() {
        return true;
    }

}
