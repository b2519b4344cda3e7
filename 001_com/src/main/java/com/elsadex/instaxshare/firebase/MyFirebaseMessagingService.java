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

import u.I_2;
import u.l_2;

import resources.DrawableResources;
import app.ui.StringResources;

import app.editor.InstaxUtil;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.b());

        if (remoteMessage.a().size() > 0) {
            String msg = "";

            String url = remoteMessage.a().get("url");
            if ( url != null ) {
                if (remoteMessage.e().a() != null) {
                    msg = remoteMessage.e().a();
                }
                String title;
                if (remoteMessage.e().c() != null) {
                    title = remoteMessage.e().c();
                } else {
                    title = getResources().getString(StringResources.defaultNotificationTitle);
                }

                showNotification(url, title, msg, "default");
            }
        }
    }

    private void showNotification( String url, String title, String message, String channeldId ) {

        Context context = getApplicationContext();

        PendingIntent pendingIntent = null;
        // Probe intent: the URL is attached as the tap action only if some activity handles https
        // links. Otherwise pendingIntent stays null and the notification has no tap action.
        Intent  browserCheckIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://") );

        if (getPackageManager().resolveActivity(browserCheckIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                pendingIntent = PendingIntent.getActivity(context, 123, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } catch (ActivityNotFoundException e) {
                InstaxUtil.logException("MyFirebaseMsgService", e);
            }
        }

        // From Android 8.0 a notification must belong to a channel, so the "default" channel is
        // created before posting, or updated if it already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
                // Fixed id, so each new notification replaces the previous one instead of
                // stacking.
                mNotifyManager.notify(StringResources.notificationId, notification);
            }
        } else {
            l_2.e_2 builder = new l_2.e_2(context);

            builder.j(message);

            builder.k(title);
            builder.u(DrawableResources.notificationIcon);
            builder.f(true);
            builder.A(System.currentTimeMillis());
            builder.l(7);
            builder.i(pendingIntent);

            I_2 mNotifyMgr = I_2.a(getApplicationContext());
            mNotifyMgr.c(1, builder.b());
        }

    }

    @Override
    public void d(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras == null) {
            super.d(intent);
            return;
        }
        String url = extras.getString("url");
        if (url == null) {
            super.d(intent);
            return;
        }
        String title;
        String tmp = extras.getString("gcm.notification.title");
        if (tmp != null && !tmp.isEmpty()) {
            title = tmp;
        } else {
            title = getResources().getString(StringResources.defaultNotificationTitle);
        }

        String body = extras.getString("gcm.notification.body");

        showNotification(url, title, body, "default");
    }
}
