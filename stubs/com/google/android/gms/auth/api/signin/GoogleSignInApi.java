package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * STAND-IN for Play services' Google sign-in API (play-services-auth), which signs in through
 * Play services on the phone. The stand-in signs in with the Google account the user picks in
 * Android's account chooser and keeps it until sign-out; silent sign-in gives that account, or
 * "sign-in required" before the first pick.
 */
public class GoogleSignInApi {

    private static GoogleSignInAccount account;

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(result());
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name != null) {
            account = GoogleSignInAccount.fromAccount(new Account(name, "com.google"));
        }
        return result();
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        account = null;
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return signOut(client);
    }

    private static GoogleSignInResult result() {
        return new GoogleSignInResult(account, account != null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }
}
