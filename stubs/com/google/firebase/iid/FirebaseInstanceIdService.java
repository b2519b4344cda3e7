package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * STAND-IN for Firebase's instance-id service (not served from Maven Central in a version that
 * has it): a service that is never bound and receives no token refreshes.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
