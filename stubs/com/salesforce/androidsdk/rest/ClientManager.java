// Stand-in for the Salesforce Mobile SDK's ClientManager (com.salesforce.androidsdk), which no registry
// here serves: the account of the signed-in user, and removing it.
package com.salesforce.androidsdk.rest;

import android.accounts.Account;

import com.salesforce.androidsdk.accounts.UserAccountManager;

public class ClientManager {
    private final UserAccountManager userAccountManager;

    public ClientManager(UserAccountManager userAccountManager) {
        this.userAccountManager = userAccountManager;
    }

    public Account getAccount() {
        return userAccountManager.getCurrentAccount();
    }

    public void removeAccounts(Account[] accounts) {
        for (Account account : accounts) {
            if (account != null) {
                // This only clears the in-memory current user; no system account is removed.
                userAccountManager.signOut(account);
            }
        }
    }
}
