/*
 * Exercises the Firebase messaging service and the sending of the phone's push token to the Heart.
 * pushed() creates the service, hands it a RemoteMessage built from a Bundle and reads
 * notification id 1 from the shadow NotificationManager; both pushes of the first test are read
 * under that id. The last test writes a cached token into Firebase's shared preferences before
 * LocalAccessActivity opens, and expects the Heart to receive that cached token with the phone's
 * id.
 */
package com.jalreren.heart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.notifcations.MyFirebaseMessagingService;
import com.jalreren.heart.ui.activity.LandingActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.utils.helper.Helper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push jobs: notifications from pushes, a new push token, and registering the phone for the
 * Heart's pushes. Firebase keeps its token store for the life of a Robolectric sandbox; another
 * graphics mode gives these tests a sandbox of their own, so the push service's earlier answer is
 * in place before Firebase first reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends RunningHosts {

    private static Notification pushed(Bundle message) {
        // A new service instance is created for each push.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void pushesBecomeNotifications() {
        Bundle data = new Bundle();
        data.putString("title", "Door bell");
        data.putString("body", "Someone is at the door");
        // A data message: title and body come from plain keys, the numeric timestamp becomes the
        // notification's when, and tapping opens LandingActivity.
        data.putString("timestamp", "1700000000000");
        Notification doorBell = pushed(data);
        assertEquals("Door bell", doorBell.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone is at the door", doorBell.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1700000000000L, doorBell.when);
        assertEquals(LandingActivity.class.getName(), shadowOf(doorBell.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle notice = new Bundle();
        // A message with gcm.n keys; its timestamp can't be parsed, so when falls back to the
        // current time, checked between two clock reads.
        notice.putString("gcm.n.e", "1");
        notice.putString("gcm.n.title", "Update ready");
        notice.putString("gcm.n.body", "Your Heart can be updated");
        notice.putString("timestamp", "yesterday");
        long before = System.currentTimeMillis();
        Notification update = pushed(notice);
        assertEquals("Update ready", update.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your Heart can be updated", update.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(update.when >= before && update.when <= System.currentTimeMillis());
    }

    @Test
    public void aNewPushTokenGoesOutWithThePhonesInfo() {
        // onNewToken stores the token in the device info Helper returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-2");
        assertEquals("push-token-2", Helper.getDeviceInfo(app()).token);
    }

    @Test
    public void theHeartGetsThePhonesPushTokenOnceItAcceptsThePhone() throws Exception {
        signedIn();
        Heart known = loggedInHeart();
        prefs().setLatestHeart(known);
        // Trusts the Heart's key store for the local requests the screen makes.
        trust(heart.keyStore);
        // the push service's earlier answer, in Firebase's cache
        JsonObject cached = new JsonObject();
        // The cached answer is built from the current build's version code and the current time.
        cached.addProperty("token", "push-token-1");
        cached.addProperty("appVersion", String.valueOf(BuildConfig.VERSION_CODE));
        cached.addProperty("timestamp", System.currentTimeMillis());
        // Stored under the sender id from the app's resources; commit writes it synchronously,
        // before the screen opens.
        FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .edit().putString("|T|" + app().getString(R.string.gcm_defaultSenderId) + "|*", cached.toString()).commit();

        open(LocalAccessActivity.class);
        // the first key pair Firebase makes for the instance id can take a while
        waitFor(() -> !heart.notificationTokens().isEmpty(), Duration.ofSeconds(60));
        // The Heart got the cached token with the phone's id and a device name, and the phone's
        // device info holds the same token.
        JsonObject registered = heart.notificationTokens().get(0);
        assertEquals("push-token-1", registered.get("token").getAsString());
        assertEquals(Helper.id(app()), registered.get("device_id").getAsString());
        assertTrue(registered.has("device_name"));
        assertEquals("push-token-1", Helper.getDeviceInfo(app()).token);
    }
}
