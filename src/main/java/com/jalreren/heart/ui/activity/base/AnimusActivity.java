/*
 * Base activity that follows network changes and tells subclasses when the Heart device becomes
 * reachable or unreachable. onCreate loads the latest Heart and user sessions from preferences and
 * builds a HeartAPI for that Heart. onResume registers a network receiver; each of its callbacks
 * records the connection kind and restarts a countdown. When a countdown runs out, an offline
 * state reports the Heart unavailable, and any other state sends an asynchronous info request
 * whose result reports availability either way. onPause cancels the timer, the receiver and a
 * pending request, so the cycle restarts with each resume.
 */
package com.jalreren.heart.ui.activity.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.service.api.HeartAPI;
import com.jalreren.heart.service.api.HeartInterface;
import com.jalreren.heart.service.notifcations.MyFirebaseMessagingService;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.connection.NetworkChangeHelper;
import com.loopj.android.http.RequestHandle;

import java.util.concurrent.TimeUnit;

public abstract class AnimusActivity extends AppCompatActivity {


    /**
     * Each NetworkChange callback sets this before it starts the timer, so it is already set when
     * onFinish reads it.
     */
    private LastNetworkState lastState;

    protected AnimusPreferences mAnimusPreferences;

    protected Heart heart;
    protected UserSessions userSessions;
    protected HeartAPI heartAPI;

    private CountDownTimer connectionTimer;
    /**
     * Handle to the reachability request in flight, kept so onPause can cancel it.
     */
    private RequestHandle isHeartReachableTask;

    private BroadcastReceiver networkChangeReceiver;


    abstract protected String getTag();

    /**
     * Called from checkHeartAvailability when the info request succeeds.
     */
    abstract protected void onHeartBecameAvailable();

    /**
     * Called when the settled state is offline or when the info request fails.
     */
    abstract protected void onHeartBecameUnavailable();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        createNotificationChannel();
        mAnimusPreferences = new AnimusPreferences(this);
        heart = mAnimusPreferences.getLatestHeart();
        userSessions = mAnimusPreferences.getUserSessions();

        heartAPI = new HeartAPI(heart);

        // This resource flag decides the final orientation and replaces the portrait request made
        // above.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    // Create the default notification channel
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            // The id comes from the messaging service's constant, so both classes name the same
            // channel.
            String id = MyFirebaseMessagingService.CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);

            channel.enableLights(true);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //register connectivity receiver
        networkChangeReceiver = NetworkChangeHelper.registerNetworkChangeReceiver(this, new NetworkChange());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer stays null until the first network callback after a resume, so it is checked
        // before cancelling.
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
        //unregister connectivity receiver
        if (networkChangeReceiver != null) {
            NetworkChangeHelper.unregisterNetworkChangeReceiver(this, networkChangeReceiver);
        }


        // Cancelling stops a late result from calling subclass callbacks while the activity is
        // paused.
        if (isHeartReachableTask != null) {
            Log.d(getTag(), "Cancelling the isHeartReachableTask");
            isHeartReachableTask.cancel(true);
        }
    }

    /**
     * Each network event cancels the previous countdown, so action is taken only once events stop
     * for getNetworkHysteresisTime. For example, going offline and then onto Wi-Fi two seconds
     * later cancels the first timer, and the reachability check runs five seconds after the Wi-Fi
     * event.
     */
    private void startConnectionTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }

        // Only onFinish matters here; the one-second tick does nothing.
        connectionTimer = new CountDownTimer(getNetworkHysteresisTime(), 1000) {
            @Override
            public void onTick(long l) {
                // nothing to do here
            }

            @Override
            public void onFinish() {
                // WIFI and MOBILE both take the default branch, so a connection is reported only
                // after the Heart actually answers.
                switch (lastState) {
                    case OFFLINE:
                        onHeartBecameUnavailable();
                        break;
                    default:
                        // check that Heart is actually reachable from the available networks
                        checkHeartAvailability();
                }
            }
        };

        connectionTimer.start();
    }

    private void checkHeartAvailability() {
        Log.d(getTag(), "Starting the isHeartReachableTask");
        isHeartReachableTask = heartAPI.getHeartInfoAsync(new HeartInterface() {
            @Override
            public void onSuccess(Heart heart) {
                Log.i(getTag(), "Heart is reachable");
                onHeartBecameAvailable();
            }

            @Override
            public void onError(String message, Throwable e) {
                e.printStackTrace();
                onHeartBecameUnavailable();
            }
        }, 10);
    }

    /**
     * This method gives the ability for subclasses to modify the connection timeout value.
     */
    protected long getNetworkHysteresisTime() {
        // Defaults to 5000 ms, the quiet period before a network change is acted on.
        return TimeUnit.SECONDS.toMillis(5);
    }

    /**
     * WIFI stands for any change that is neither no connection nor mobile-only.
     */
    private enum LastNetworkState {
        WIFI,
        MOBILE,
        OFFLINE
    }

    private class NetworkChange extends NetworkChangeHelper.NetworkChangeCallback {
        @Override
        public void onNoConnection() {
            super.onNoConnection();
            lastState = LastNetworkState.OFFLINE;
            Log.i(getTag(), "No connections available");
            startConnectionTimer();
        }

        @Override
        public void onOnlyMobileConnection(NetworkInfo info) {
            super.onOnlyMobileConnection(info);
            lastState = LastNetworkState.MOBILE;
            Log.i(getTag(), "Only mobile connection available");
            startConnectionTimer();
        }

        @Override
        public void onOtherChange(NetworkInfo info) {
            super.onOtherChange(info);
            // Every change outside the other two cases is recorded as WIFI, whatever the network
            // type.
            lastState = LastNetworkState.WIFI;
            Log.i(getTag(), "Some network change: " + info.toString());
            startConnectionTimer();
        }
    }
}
