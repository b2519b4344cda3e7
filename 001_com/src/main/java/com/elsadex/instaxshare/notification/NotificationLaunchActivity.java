package com.elsadex.instaxshare.notification;

import app.language.LanguageSetup;

import push.NotificationIntentHandler;

import android.app.Activity;
import android.os.Bundle;

public class NotificationLaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the language setting first, so the notification intent is handled under it.
        LanguageSetup.apply(getApplicationContext());
        NotificationIntentHandler.handleIntent(getIntent());
        // Nothing is shown here: the screen closes once the intent is handed on.
        finish();
    }

}
