/*
 * Unlike Play services' sign-in client, which names Play services' sign-in service, this client
 * has an empty start action and descriptor and a null service interface.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * STAND-IN for Play services' Auth entry point (play-services-auth): the sign-in API that a
 * GoogleApiClient adds (its client is bound to no service: it fails to connect, as it does
 * without Play services) and the sign-in calls (GoogleSignInApi's stand-in).
 */
public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
                        ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
                    return new SignInClient(context, looper, settings, callbacks, listener);
                }
            }, new Api.ClientKey<SignInClient>());

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    static final class SignInClient extends GmsClient<IInterface> {

        SignInClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            super(context, looper, 91, settings, callbacks, listener);
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return null;
        }

        @Override
        protected String getServiceDescriptor() {
            return "";
        }

        @Override
        protected String getStartServiceAction() {
            return "";
        }
    }
}
