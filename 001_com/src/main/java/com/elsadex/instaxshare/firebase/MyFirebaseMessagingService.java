/*
 * Turns incoming push messages that carry a "url" value into a system notification whose tap opens
 * that URL. handleIntent reads the raw intent extras, and when a url is present it shows the
 * notification itself without calling the base class. Otherwise the base class runs and may call
 * onMessageReceived, which reads the parsed RemoteMessage. Both paths call showNotification, which
 * adds a tap action only if some app can view https links, then posts through a channel on Android
 * O and later or through NotificationCompat on older versions.
 */
package com.elsadex.instaxshare.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import resources.DrawableResources;
import app.ui.StringResources;

import app.editor.InstaxUtil;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Messages without data or without a url produce no notification from this method.
        if (remoteMessage.getData().size() > 0) {
            String msg = "";

            String url = remoteMessage.getData().get("url");
            if ( url != null ) {
                // getNotification() is dereferenced without a check, so this path expects the
                // message to also carry a notification part; a missing body leaves msg as "".
                if (remoteMessage.getNotification().getBody() != null) {
                    msg = remoteMessage.getNotification().getBody();
                }
                String title;
                if (remoteMessage.getNotification().getTitle() != null) {
                    title = remoteMessage.getNotification().getTitle();
                } else {
                    // Only a null title falls back to the default string here; an empty title is
                    // kept.
                    title = getResources().getString(StringResources.defaultNotificationTitle);
                }

                showNotification(url, title, msg, "default");
            }
        }
    }

    private void showNotification( String url, String title, String message, String channeldId ) {

        Context context = getApplicationContext();

        PendingIntent pendingIntent = null;
        // Probe intent: it checks whether any activity handles viewing https links before a URL
        // intent is built.
        Intent  browserCheckIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://") );

        // With no matching app, pendingIntent stays null and the notification is posted with no
        // tap action.
        if (getPackageManager().resolveActivity(browserCheckIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // Request code 123 is fixed, so later notifications reuse the same PendingIntent
                // slot; FLAG_IMMUTABLE stops other apps from changing the wrapped intent.
                pendingIntent = PendingIntent.getActivity(context, 123, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } catch (ActivityNotFoundException e) {
                InstaxUtil.logException("MyFirebaseMsgService", e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the current title and its description is the current message; on
            // later calls Android keeps the channel's other settings from when it was first
            // created.
            NotificationChannel channel = new NotificationChannel(channeldId, title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(message);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyManager != null) {
                mNotifyManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(context, channeldId)
                        .setContentTitle( title )
                        .setSmallIcon(DrawableResources.notificationIcon)
                        .setContentText( message )
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis()).build();
                // A fixed notification id means each new message replaces the notification still
                // shown.
                mNotifyManager.notify(StringResources.notificationId, notification);
            }
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentText(message);

            builder.setContentTitle(title);
            builder.setSmallIcon(DrawableResources.notificationIcon);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(7);
            builder.setContentIntent(pendingIntent);

            NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(getApplicationContext());
            // The pre-O path uses id 1, separate from the id used on O and later.
            mNotifyMgr.notify(1, builder.build());
        }

    }

    @Override
    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // Intents without extras or without a url go to the base class, which parses them and may
        // call onMessageReceived.
        if (extras == null) {
            super.handleIntent(intent);
            return;
        }
        String url = extras.getString("url");
        if (url == null) {
            super.handleIntent(intent);
            return;
        }
        String title;
        String tmp = extras.getString("gcm.notification.title");
        // Unlike onMessageReceived, an empty title also falls back to the default here.
        if (tmp != null && !tmp.isEmpty()) {
            title = tmp;
        } else {
            title = getResources().getString(StringResources.defaultNotificationTitle);
        }

        // Read straight from the raw extras; it may be null and is passed on unchanged.
        String body = extras.getString("gcm.notification.body");

        // The base class is not called on this path, so onMessageReceived does not run for this
        // intent.
        showNotification(url, title, body, "default");
    }
}
