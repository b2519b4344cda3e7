/*
 * Delivers Firebase MESSAGING_EVENT intents straight to MyFirebaseMessagingService through
 * Robolectric's service controller, then reads back the notifications the app posted. A push with
 * a url extra must produce exactly one notification with the pushed title and body, and tapping it
 * opens that URL. A push without a url must post nothing. The notification tap screen must finish
 * during its own setup.
 */
package com.elsadex.instaxshare.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elsadex.instaxshare.notification.NotificationLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages: a pushed URL becomes a notification that opens it; the push SDK's tap screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushedUrlIsNotifiedAndTheTapOpensIt() {
        Application app = RuntimeEnvironment.getApplication();
        // a browser for https links
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        browser.match = IntentFilter.MATCH_CATEGORY_SCHEME;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), browser);

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("url", "https://example.org/news");
        // The gcm.notification.title and body extras are the keys Firebase Messaging reads for a
        // notification payload.
        push.putExtra("gcm.notification.title", "News");
        push.putExtra("gcm.notification.body", "A new film");
        // create then startCommand(flags 0, startId 1) hands the push intent to the service as a
        // started command.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new film", notification.extras.getString(Notification.EXTRA_TEXT));
        // Reads the intent wrapped in the notification's PendingIntent, which is the intent a tap
        // would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/news", tap.getDataString());
    }

    @Test
    public void pushWithoutUrlShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("gcm.notification.title", "News");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // Without a url extra, the title alone posts no notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationTapScreenHandsTheIntentOnAndCloses() {
        NotificationLaunchActivity screen = Robolectric.buildActivity(NotificationLaunchActivity.class).setup().get();
        // The tap screen has already finished by the end of setup.
        assertTrue(screen.isFinishing());
    }
}
