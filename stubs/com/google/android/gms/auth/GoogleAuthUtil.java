// Stand-in for Google Play services' token source, as google-api-client-android's GoogleAccountCredential
// calls it. It hands out a token for a Google account of the device, kept by AccountManager per scope
// (issued once, until cleared); an account not on the device is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token == null) {
                    // A random token is kept in AccountManager here, where Play services fetches a
                    // real OAuth token from Google.
                    token = UUID.randomUUID().toString();
                    manager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
