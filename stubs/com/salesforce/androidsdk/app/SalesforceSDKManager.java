// Stand-in for the Salesforce Mobile SDK (com.salesforce.androidsdk), which no registry here serves.
// A sign-in service is not rebuilt: there is no login screen and no server. The app starts logged out
// and stays so until a caller signs a user in through UserAccountManager.signIn (a test's own call).
package com.salesforce.androidsdk.app;

import android.accounts.Account;
import android.app.Activity;
import android.util.Log;

import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.config.LoginServerManager;
import com.salesforce.androidsdk.rest.ClientManager;

public class SalesforceSDKManager {
    private static SalesforceSDKManager instance;

    private final LoginServerManager loginServerManager = new LoginServerManager();
    private final UserAccountManager userAccountManager = new UserAccountManager();
    private final ClientManager clientManager = new ClientManager(userAccountManager);

    public static synchronized SalesforceSDKManager getInstance() {
        if (instance == null) {
            instance = new SalesforceSDKManager();
        }
        return instance;
    }

    public LoginServerManager getLoginServerManager() {
        return loginServerManager;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    public ClientManager getClientManager() {
        return clientManager;
    }

    /** Signs the given account out; with no login screen here, showLoginPage only goes to the log. */
    public void logout(Account account, Activity frontActivity, boolean showLoginPage) {
        userAccountManager.signOut(account);
        Log.i("SalesforceSDKManager", "logged out " + (account == null ? null : account.name) + ", login page " + showLoginPage);
    }
}
