/*
 * Finds media routes, lets the user pick a Cast device in a route chooser dialog, and follows the
 * Cast session that results. onCreate gets the shared CastContext, takes over any session already
 * running, and registers a listener whose callbacks keep mCastSession current. When a session
 * starts, the listener sends a JSON message over a custom namespace and posts a notification. The
 * notification's Stop cast action relaunches this activity with a stop_cast extra, which makes
 * onCreate end the session and remove the notification. The terms and privacy links open
 * ForeignAccessActivity, and onDestroy removes the router callback and session listener that
 * onCreate added.
 */
package com.jalreren.heart.ui.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalreren.heart.Configs;
import com.jalreren.heart.R;
import com.jalreren.heart.utils.AnimusPreferences;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestCastActivity extends AppCompatActivity {

    private static final String TAG = "CastActivity";
    private TextView textArea;
    private Button testBtn;
    private Context context = this;
    private ConstraintLayout parent;
    private TextView termsOfService;
    private TextView privacyPolicy;
    private CastContext mCastContext;
    private SessionManager mSessionManager;
    /**
     * The tracked Cast session, or null when there is none. It is set in onCreate and in the
     * starting, started, resuming and resumed callbacks. It is cleared when a session is ending,
     * or when the tracked session ends. It is read by createNotifcationController and by the
     * status listener.
     */
    private CastSession mCastSession;
    private CastStateListener mCastStateListener;
    /**
     * Builder of the posted cast notification. A non-null value tells createNotifcationController
     * and onSessionEnding to cancel NOTIF_ID first, and the status listener uses it to rewrite the
     * notification text.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * A single listener instance, so onDestroy removes the same object that onCreate added.
     */
    private final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();
    private MediaRouteSelector mSelector;
    /**
     * Kept in a field so onDestroy can remove exactly this callback from the router.
     */
    private MediaRouter.Callback mRouterCallback;
    MediaRouter router;
    AnimusPreferences mAnimusPreferences;
    /**
     * This is the id of the cast notification.
     */
    private final int NOTIF_ID = 99;

    /**
     * Builds and posts the cast notification, replacing any earlier one by cancelling NOTIF_ID
     * while a builder exists. Tapping the body reopens this activity with
     * started_from=notifications. The Stop cast action reopens it with started_from=stop_cast,
     * which onCreate handles. mCastSession must be non-null here, because the body text is read
     * from its application status.
     */
    private void createNotifcationController() {
        if (mBuilder != null) {
            mNotificationManager.cancel(NOTIF_ID);
        }

        // The channel id must match the one created in onCreate; from Android O, notifications are
        // posted to a channel by its id.
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "cast_1");
        Intent mainActivityIntent = new Intent(getApplicationContext(), TestCastActivity.class);
        mainActivityIntent.putExtra("started_from", "notifications");
        PendingIntent startMainActivityThroughNotification =
                PendingIntent.getActivity(TestCastActivity.this, 0, mainActivityIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(startMainActivityThroughNotification);

        Intent stopSession = new Intent(getApplicationContext(), TestCastActivity.class);
        stopSession.putExtra("started_from", "stop_cast");
        PendingIntent startStopSession =
                PendingIntent.getActivity(TestCastActivity.this, 0, stopSession,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setSmallIcon(R.drawable.cast_ic_notification_on);
        mBuilder.setContentTitle("Casting view from Hub HQ");
        mBuilder.setContentText(mCastSession.getApplicationStatus());
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        mBuilder.addAction(R.drawable.ic_media_stop_dark, "Stop cast", startStopSession);
        // Alert once and silent, so the later notify calls from onApplicationStatusChanged update
        // the text under the same id without sound.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setNotificationSilent();

        mNotificationManager.notify(NOTIF_ID, mBuilder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: " + getIntent().getStringExtra("started_from"));
        // Fetched before the channel set-up and the stop_cast handling, because both of them use
        // it.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel gets no sound and no badge,
        // matching the silent builder settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Notification when casting";
            NotificationChannel mChannel = new NotificationChannel("cast_1", name,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The process-wide CastContext; its SessionManager reports sessions for every screen, not
        // only this one.
        mCastContext = CastContext.getSharedInstance(TestCastActivity.this);
        mSessionManager = mCastContext.getSessionManager();


        // A session that is already running is picked up here. The listener is registered either
        // way, so the session of a newly picked route is seen too; onDestroy removes it.
        if (mSessionManager.getCurrentSession() != null) {
            mCastSession = mSessionManager.getCurrentCastSession();
        }
        Log.d(TAG, "onCreate: adding session manager");
        mSessionManager.addSessionManagerListener(mSessionManagerListener);

        // stop_cast comes from the notification's Stop cast action. Passing true to
        // endCurrentSession also stops the receiver app, and the notification is removed at once.
        if ("stop_cast".equals(getIntent().getStringExtra("started_from"))) {
            if (mSessionManager != null) {
                mSessionManager.endCurrentSession(true);
            }

            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIF_ID);
                mBuilder = null;
            }
        }

        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, which looks up views in it.
        setContentView(R.layout.activity_casting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        router = MediaRouter.getInstance(this);

        router.getRoutes();

        // Only routes that can play live video pass this selector, for both the callback and the
        // active scan.
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                .build();

        // The active-scan flag makes the router probe for devices while this callback is
        // registered, until onDestroy removes it. Found routes are only logged.
        mRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "Description 1 " + route.getName());
            }
        };
        router.addCallback(mSelector, mRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        // Media router can be used for finding ChromeCast devices.

        initUI();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart: ");
        super.onStart();
    }

    /**
     * Undoes both registrations made in onCreate, so the MediaRouter and the shared SessionManager
     * stop calling into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        router.removeCallback(mRouterCallback);
        mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        super.onDestroy();
    }

    /**
     * Binds the views and click handlers; it must run after setContentView.
     */
    private void initUI() {
        parent = (ConstraintLayout) findViewById(R.id.root_casting);
        testBtn = (Button) findViewById(R.id.start_cast_list);
        textArea = (TextView) findViewById(R.id.textView2);
        termsOfService = findViewById(R.id.l_terms_of_service);
        privacyPolicy = findViewById(R.id.l_privacy_policy);

        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any running session is ended and its receiver app stopped before the chooser
                // opens. Picking a route then starts a new session, so onSessionStarted sends the
                // message again.
                if (mCastContext != null) {
                    mCastContext.getSessionManager()
                            .endCurrentSession(true);
                }

                showCastChooserDialog(TestCastActivity.this, mCastContext);

                List<MediaRouter.RouteInfo> list = router.getRoutes();
                textArea.append("TEST\n");

                List<CastDevice> devicesList = new ArrayList<>();

                // With three known routes, the text area gets "TEST", then " 3 ", then the three
                // route names, one per line.
                textArea.append(" " + list.size() + " \n");

                for (MediaRouter.RouteInfo route : list) {
                    textArea.append(route.getName() + "\n");

                    // getFromBundle gives a CastDevice only for routes whose extras carry one; any
                    // other route is skipped.
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    if (device != null) {
                        Log.d(TAG, "Description 1 " + route);
                        device.getFriendlyName();

                        devicesList.add(device);
                    }
                }
            }
        });

        // Opens the terms page in ForeignAccessActivity, passing the URL from Configs under
        // URL_KEY, with a slide-left transition.
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(TestCastActivity.this, ForeignAccessActivity.class);
                String url = Configs.URL_TERM_OF_SERVICE;
                intent.putExtra(ForeignAccessActivity.URL_KEY, url);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // Same flow as the terms link, but with the privacy policy URL.
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(TestCastActivity.this, ForeignAccessActivity.class);
                String url = Configs.URL_PRIVACY_POLICY;
                intent.putExtra(ForeignAccessActivity.URL_KEY, url);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Uses the CastContext's merged selector rather than mSelector. Selecting a route lets the
     * Cast framework start a session, which is reported through mSessionManagerListener.
     */
    private void showCastChooserDialog(Activity activity, CastContext castContext) {
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(activity);
        dialog.setRouteSelector(castContext.getMergedSelector());
        dialog.show();
    }

    /**
     * Keeps mCastSession and the cast notification in step with the SessionManager's session
     * lifecycle.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The field is cleared only when the ended session is the one tracked, so a later
            // session is not dropped. After onSessionEnding, mCastSession is already null and this
            // check does not match.
            if (session == mCastSession) {
                mCastSession = null;
            }

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;

            Log.d(TAG, "session started");

            JSONObject jsonObject = null;

            try {
                // Payload with a type, a url and a title field, sent to the receiver as JSON text.
                jsonObject = new JSONObject("{\"type\": \"iframe\", " +
                        "\"url\":\"http://192.168.3.201/rest/hbqz\", \"title\":\"Hello Heart\"}");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            // A new Cast.Listener is added on each start. It rewrites the notification text with
            // the receiver's current status and re-posts it under NOTIF_ID, replacing the shown
            // notification.
            mCastSession.addCastListener(new Cast.Listener() {
                @Override
                public void onApplicationStatusChanged() {
                    super.onApplicationStatusChanged();
                    // onSessionEnding clears both; then there is nothing to update.
                    if (mBuilder == null || mCastSession == null) return;
                    mBuilder.setContentText(mCastSession.getApplicationStatus());
                    mBuilder.setOnlyAlertOnce(true);

                    Log.d(TAG, "onApplicationStatusChanged: " + mCastSession.getApplicationStatus());

                    mNotificationManager.notify(NOTIF_ID, mBuilder.build());
                }
            });

            // The receiver must listen on this same namespace to get the message.
            mCastSession.sendMessage("urn:x-cast:com.jalreren.heart.google.cast", jsonObject.toString());
            Log.d(TAG, "onSessionStarted: " + mCastSession.getApplicationStatus());

            // The notification first shows the status at this moment; later changes arrive through
            // the listener above.
            createNotifcationController();

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            // Stored early, so the session is tracked before onSessionStarted runs.
            mCastSession = session;

            Log.d(TAG, "onSessionStarting: " + session.getApplicationStatus());

        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.d(TAG, "onSessionStartFailed: " + error);
        }

        /**
         * Clears the session and the notification as soon as ending begins, before onSessionEnded
         * is called.
         */
        @Override
        public void onSessionEnding(CastSession session) {
            mCastSession = null;

            if (mBuilder != null) {
                mNotificationManager.cancel(NOTIF_ID);
                mBuilder = null;
            }

            Log.d(TAG, "onSessionEnding: ");
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            mCastSession = session;
            // A resumed session gets a fresh notification; createNotifcationController cancels any
            // earlier one first.
            createNotifcationController();

            Log.d(TAG, "onSessionResuming: ");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {}

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            // Only logged; mCastSession and the notification stay as they are while the session is
            // suspended.
            Log.d(TAG, "onSessionSuspended: " + reason);
        }
    }
}
