/*
 * Turns each incoming push message into a heads-up notification that opens LandingActivity when
 * tapped, and passes refreshed push tokens to Helper.storeFcmToken. Text comes from the
 * notification payload when present, otherwise from the data map's title and body keys, and the
 * shown time comes from a data timestamp. On Android O and later, the sound, lights and vibration
 * come from the channel created here. On older versions they are set on the builder itself.
 */
package com.jalreren.heart.service.notifcations;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalreren.heart.R;
import com.jalreren.heart.ui.activity.LandingActivity;
import com.jalreren.heart.utils.helper.Helper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Android keeps the sound and importance of a channel once it is created, so changes to them
     * in onMessageReceived only take effect under a new ID.
     */
    public static final String CHANNEL_ID = "animus_default_3";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Tapping the notification opens the app at its start, which takes a signed-in user to the
        // latest Heart.
        Intent intent = new Intent(this, LandingActivity.class);
        // CLEAR_TOP removes any activities above an existing LandingActivity in the task instead
        // of stacking another copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, String> data = remoteMessage.getData();
        long when;

        // The timestamp is read as epoch milliseconds for setWhen; a missing or non-numeric value,
        // say "abc", falls back to the current time.
        if (data != null && data.containsKey("timestamp")) {
            try {
                when = Long.parseLong(data.get("timestamp"));
            } catch (NumberFormatException e) {
                when = System.currentTimeMillis();
            }
        } else {
            when = System.currentTimeMillis();
        }

        // Points at the bundled door bell sound through an android.resource URI built from the
        // package name and the raw resource ID.
        Uri sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.door_bell_long);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // check if android is oreo or greater to create an oreo compatible notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelName = "Default";

            // Creating a channel that already exists does not reset it, so running this on each
            // message leaves an existing channel's settings in place.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            notificationChannel.setLightColor(Color.GRAY);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setDescription("Default notifications");

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            notificationChannel.setSound(sound, audioAttributes);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The notification payload wins over the data map; for a data-only message both strings
        // come from data and are null if the keys are absent.
        String body = remoteMessage.getNotification() == null ? data.get("body") : remoteMessage.getNotification().getBody();
        String title = remoteMessage.getNotification() == null ? data.get("title") : remoteMessage.getNotification().getTitle();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.house))
                .setSmallIcon(R.drawable.launcher)
                .setWhen(when)
                .setShowWhen(true)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setLights(Color.GREEN, 300, 1000) //let phone flash led light, on for 300ms, off for 1000ms
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //for below oreo
            builder.setSound(sound);
        }

        if (notificationManager != null) {
            // The fixed ID 1 makes each new message replace the previous notification instead of
            // adding another.
            notificationManager.notify(1, builder.build());
        }
    }



    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("FMS", "Received a new FCM token");
        Helper.storeFcmToken(s);
    }
}
