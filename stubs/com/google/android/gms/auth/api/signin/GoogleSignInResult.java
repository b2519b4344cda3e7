package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * STAND-IN for Play services' GoogleSignInResult (play-services-auth): the signed-in account, or
 * none, with the sign-in's status.
 */
public class GoogleSignInResult implements Result {

    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
