// Stand-in for the Salesforce Mobile SDK's UserAccountManager (com.salesforce.androidsdk), which no
// registry here serves. It holds the current user: none (logged out) until signIn is called.
package com.salesforce.androidsdk.accounts;

import android.accounts.Account;

public class UserAccountManager {
    private UserAccount currentUser;

    /** The stand-in's only way in: a caller (a test) signs a user in, as the login screen would. */
    public synchronized void signIn(UserAccount user) {
        currentUser = user;
    }

    /** Signs the current user out when it is the given account (or when account is null). */
    public synchronized void signOut(Account account) {
        if (currentUser != null && (account == null || account.equals(currentUser.toAccount()))) {
            currentUser = null;
        }
    }

    public synchronized UserAccount getCurrentUser() {
        return currentUser;
    }

    public synchronized UserAccount getCachedCurrentUser() {
        // This gives the same user as getCurrentUser, because there is no account store here and
        // nothing is cached apart from it.
        return currentUser;
    }

    public synchronized Account getCurrentAccount() {
        return currentUser == null ? null : currentUser.toAccount();
    }
}
