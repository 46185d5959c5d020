// Stand-in for a signed-in Google account, as DriveSignIn reads it: its e-mail and the device Account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    /** A Google account's name is its e-mail address. */
    public String getEmail() {
        // Never null here, unlike the library's when e-mail wasn't requested.
        return account.name;
    }

    public Account getAccount() {
        return account;
    }
}
