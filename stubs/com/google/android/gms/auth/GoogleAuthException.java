package com.google.android.gms.auth;

/**
 * STAND-IN for Play services' GoogleAuthException (play-services-auth-base): a token could not
 * be had.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
