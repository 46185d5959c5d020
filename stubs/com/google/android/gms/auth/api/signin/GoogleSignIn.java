// Stand-in for Google Sign-In's entry point, as DriveSignIn calls it. It signs in a Google account of the
// device: the one the account chooser returned, found through AccountManager (type "com.google").
// No such account, or no result, makes the Task fail.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACCOUNT_TYPE = "com.google";

    /** The application context of the last client, whose accounts a sign-in result is checked against. */
    private static Context context;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        GoogleSignIn.context = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    /**
     * Reads the chooser's result: the named account (or, when the result names none, the first
     * Google account) must be on the device.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Without an earlier getClient there is no context, so the result counts as cancelled; the
        // library needs no client first.
        if (data == null || context == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (name == null || name.equals(account.name)) {
                return Tasks.forResult(new GoogleSignInAccount(account));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
