package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;

import java.io.IOException;

/**
 * STAND-IN for Play services' GoogleAuthUtil (play-services-auth-base), whose tokens come from
 * Play services' account service on the phone. The stand-in signs in at the SNS sign-in stand-in
 * (the app's SNS server setting) and gives the token it issues.
 */
public final class GoogleAuthUtil {

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        try {
            return FlickrApi.signIn(FlickrApi.getServer(context, "https://oauth2.googleapis.com"), "google").getString("access_token");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
