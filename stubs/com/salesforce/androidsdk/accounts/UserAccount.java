// Stand-in for the Salesforce Mobile SDK's UserAccount (com.salesforce.androidsdk), which no registry
// here serves: one signed-in user with its tokens.
package com.salesforce.androidsdk.accounts;

import android.accounts.Account;

public class UserAccount {
    public static final String ACCOUNT_TYPE = "com.salesforce.androidsdk";

    private final String username;
    private final String authToken;
    private final String refreshToken;

    public UserAccount(String username, String authToken, String refreshToken) {
        this.username = username;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    Account toAccount() {
        return new Account(username, ACCOUNT_TYPE);
    }
}
