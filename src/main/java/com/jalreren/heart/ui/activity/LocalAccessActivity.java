/*
 * Control screen for a heart reached over the local network. It builds an https address from the
 * heart's IP, reports device info to the heart for authentication, and loads the page in the web
 * view from the base class. It also supplies the base class's hooks for cookies, link building,
 * foreign-URL checks and availability changes. A JavaScript bridge lets the page request casting:
 * it stores the URL and title and shows a route chooser. When a cast session starts, the session
 * listener sends those as a JSON message and posts a notification with a stop action, updating its
 * text as the receiver's status changes. mCastSession, mBuilder, URL_TO_CAST and TITLE_TO_CAST are
 * shared between the bridge, the listener callbacks and the UI thread.
 */
package com.jalreren.heart.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.service.api.AuthInterface;
import com.jalreren.heart.service.api.Constants;
import com.jalreren.heart.tasks.CheckRemoteAccessTask;
import com.jalreren.heart.tasks.IsHeartNewTask;
import com.jalreren.heart.ui.activity.base.ControlActivity;
import com.jalreren.heart.utils.helper.Helper;
import com.jalreren.heart.utils.helper.UrlUtil;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.net.HttpCookie;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAccessActivity extends ControlActivity {

    private final String TAG = "LocalAccessActivity";
    private String url;
    private CheckRemoteAccessTask checkRemoteAccessTask;
    private IsHeartNewTask isHeartNewTask;

    /**
     * A single listener instance, so onDestroy can remove exactly the one that initCastResources
     * added.
     */
    private final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();
    private CastSession mCastSession;
    private SessionManager mSessionManager;
    private CastContext mCastContext;
    /**
     * Set by the JavaScript bridge and read in onSessionStarted; while null, a starting session
     * sends nothing and posts no notification.
     */
    private String URL_TO_CAST = null;
    private String TITLE_TO_CAST = null;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * One fixed id for every notify and cancel call, so at most one cast notification is shown at
     * a time.
     */
    private final int NOTIF_ID = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the notification manager and cast session manager already
        // exist when the base class's setup runs.
        initCastResources();
        super.onCreate(savedInstanceState);
        URL_TO_CAST = null;
        TITLE_TO_CAST = null;
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        try {

            // heart is supplied by the base class; when it is null, the screen stays open with
            // nothing loaded.
            if (heart == null) {
                Log.d(TAG, "No connection settings found");
            } else {

                Log.d(TAG, heart.toJsonString());

                url = "https://" + heart.getHeartIp();

                // The check is asynchronous and the page loads without waiting; an unauthorized
                // reply later swaps this screen for PIN authentication.
                checkAuthentication();

                webView.loadUrl(url);

                Log.d(TAG, "onCreate, url: " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCastResources() {
        Log.d(getTag(), "onInit" + getIntent().getStringExtra("started_from"));

        // set notification manager
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // create channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "cast_1" must match the one passed to the notification builder. The
            // channel has no sound and no badge, and channels are needed only from Android O on.
            NotificationChannel mChannel = new NotificationChannel("cast_1", "Notification when casting", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, null);

            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mCastContext = CastContext.getSharedInstance(this);
        mSessionManager = mCastContext.getSessionManager();

        // An already running session is adopted directly. The listener is registered either way,
        // so a session started later from the chooser is seen too; onDestroy removes it.
        if (mSessionManager.getCurrentSession() != null) {
            mCastSession = mSessionManager.getCurrentCastSession();
        }
        Log.d(getTag(), "onCreate: adding session manager");
        mSessionManager.addSessionManagerListener(mSessionManagerListener);

        // The notification's stop action sends started_from "stop_cast". An arrival carrying that
        // extra ends the current session with stopCasting set to true, which also stops the
        // receiver app, and removes the notification.
        if ("stop_cast".equals(getIntent().getStringExtra("started_from"))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSessionManager != null) {
                        mSessionManager.endCurrentSession(true);
                    }
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIF_ID);
                        mBuilder = null;
                    }
                }
            });
        }
    }

    private void checkAuthentication() {
        // Success goes on to send the FCM token, unauthorized leads to the PIN screen, and other
        // errors are only logged.
        heartAPI.sendPhoneInfoAsync(Helper.getDeviceInfo(this), new AuthInterface() {
            @Override
            public void onSuccess(Token token) {
                Log.d(getTag(), "Sent device information to heart");
                sendFcmToken();
            }

            @Override
            public void onUnAuthorized() {
                Log.d(getTag(), "Authentication failed..");
                // finish() removes this screen, so after PIN authentication the user does not come
                // back to an unauthenticated page.
                Intent intent = new Intent(LocalAccessActivity.this, PinAuthActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String s) {
                Log.d(getTag(), "Failed to send phone info: " + s);
            }
        });
    }

    private void startSearchHeartActivity() {
        Intent searchHeartIntent = new Intent(this, SearchHeartActivity.class);
        startActivity(searchHeartIntent);
        finish();
    }

    @Override
    protected void manageCookies() {
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.removeAllCookies(null); // clear old cookie
        HttpCookie cookie = new HttpCookie("auth_app_token",
                heart.getLocalAuthToken());

        // 100 days validity
        cookie.setMaxAge(100 * 24 * 60 * 60);
        cookie.setDomain("https://" + heart.getHeartIp());

        cookieManager.setCookie("https://" + heart.getHeartIp(), cookie.toString());
        // Asks the legacy sync manager to persist the cookie that was just set.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected String buildLink(String path) {
        return UrlUtil.getLocalLink(path);
    }

    @Override
    protected String getCurrentEndpoint() {
        // Strips the local-link prefix from the last loaded URL. For example, if buildLink("")
        // returns a prefix of length 20, the result is everything after character 20. This assumes
        // the last URL is at least that long.
        if (lastSuccessfulURL != null) {
            return lastSuccessfulURL.substring(buildLink("").length());
        }
        return null;
    }

    @Override
    protected boolean isForeignURL(String url) {
        // A URL is foreign when it is not on the heart, or when it is on the heart but contains
        // the web-terminal path, which is handled like an outside page.
        boolean isHeartUrl = UrlUtil.isHeartURI(url, heart.getHeartIp());
        return !isHeartUrl || (isHeartUrl && url.contains(Constants.HEART_WEB_TERMINAL_PATH));
    }

    @Override
    protected void onHeartBecameAvailable() {
        // Reloads the page only when the last load failed.
        refreshWebIfFailed();
    }

    private void checkRemoteAccess() {
        buildLink("");
    }

    @Override
    protected void onHeartBecameUnavailable() {
        // The heart is marked unreachable and saved before the dialog appears, so the stored state
        // holds whichever button is pressed.
        heart.setLocalReachable(false);
        mAnimusPreferences.addOrUpdateHeart(heart);
        new AlertDialog.Builder(this)
                .setTitle("Heart offline")
                .setMessage("Heart can't be reached locally")
                .setNegativeButton("Try remote", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(LocalAccessActivity.this, RemoteAccessActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The one-argument overload passes a null title, which onSessionStarted later replaces with a
     * default.
     */
    @JavascriptInterface
    @Deprecated
    public void castHTML(String html) {
        Log.d(getTag(), "Received JS.addRemoteUser callback");
        startCastURL(html, null);
    }

    @JavascriptInterface
    public void castHTML(String html, String title) {
        Log.d(getTag(), "Received JS.addRemoteUser callback");
        startCastURL(html, title);
    }

    /**
     * WebView calls JavaScript-interface methods on a background thread, so the chooser dialog is
     * posted to the UI thread.
     */
    private void startCastURL(String html, String title) {
        // save URL
        URL_TO_CAST = html;
        TITLE_TO_CAST = title;

        // start showing dialog on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCastChooserDialog(LocalAccessActivity.this, mCastContext);
            }
        });
    }

    private void showCastChooserDialog(Activity activity, CastContext castContext) {
        // The chooser shows the routes matching the cast context's merged selector. Choosing one
        // starts a session, which reaches onSessionStarted.
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(activity);
        dialog.setRouteSelector(castContext.getMergedSelector());
        dialog.show();
    }

    /**
     * Cancels any notification already shown and builds a new one. Tapping it reopens this
     * activity with started_from "notifications", and its action opens StopCastActivity with
     * "stop_cast". The text comes from mCastSession, so that must be set before this is called.
     */
    private void createNotifcationController() {
        if (mBuilder != null) {
            // we will recreate it
            mNotificationManager.cancel(NOTIF_ID);
        }
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "cast_1");

        // add other styling for notification
        Intent resultIntent = new Intent(getApplicationContext(), LocalAccessActivity.class);
        resultIntent.putExtra("started_from", "notifications");

        // add intent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(pendingIntent);

        Intent stopCastIntent = new Intent(this, StopCastActivity.class);
        stopCastIntent.putExtra("started_from", "stop_cast");
        PendingIntent stopCastPendingIntent = PendingIntent.getActivity(this, 0, stopCastIntent, 0);

        mBuilder.setSmallIcon(R.drawable.cast_ic_notification_on);
        mBuilder.setContentTitle("Casting view from " + heart.getHeartName());
        mBuilder.setContentText(mCastSession.getApplicationStatus());
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.addAction(R.drawable.ic_media_stop_dark, "Stop cast", stopCastPendingIntent);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setNotificationSilent();
        mNotificationManager.notify(NOTIF_ID, mBuilder.build());
    }

    /**
     * Keeps mCastSession in step with the cast framework and calls invalidateOptionsMenu so the
     * menu is rebuilt when a session ends, resumes or starts.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // A session is cleared only if it is the tracked one; the end of a different session
            // leaves the current one in place.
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
            Log.d(getTag(), "session started");

            // do initial cast communication, if we have a valid html to send
            if (URL_TO_CAST == null) {
                return;
            }

            JSONObject customData = null;
            try {
                // Without a title the message uses "Hub Quiz"; for example the payload becomes
                // {"type":"iframe","url":<URL_TO_CAST>,"title":"Hub Quiz"}.
                String title = TITLE_TO_CAST == null ? "Hub Quiz" : TITLE_TO_CAST;
                customData = new JSONObject();
                customData.put("type", "iframe");
                customData.put("url", URL_TO_CAST);
                customData.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
                customData = null;
            }

            // Each status change from the receiver rewrites the notification text in place under
            // the same id.
            mCastSession.addCastListener(new Cast.Listener(){
                @Override
                public void onApplicationStatusChanged() {
                    super.onApplicationStatusChanged();
                    // Ending the session clears both, the stop action the builder: nothing to update.
                    if (mBuilder == null || mCastSession == null) return;
                    mBuilder.setContentText(mCastSession.getApplicationStatus());
                    mBuilder.setOnlyAlertOnce(true);
                    Log.d(getTag(), "onApplicationStatusChanged: " + mCastSession.getApplicationStatus());
                    mNotificationManager.notify(NOTIF_ID, mBuilder.build());
                }
            });
            mCastSession.sendMessage("urn:x-cast:com.jalreren.heart.google.cast", customData.toString());

            Log.d(getTag(), "onSessionStarted: " + mCastSession.getApplicationStatus());
            // The notification is built after the message is sent and reads the session's
            // application status at that moment.
            createNotifcationController();

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            mCastSession = session;

            Log.d(getTag(), "onSessionStarting: " + session.getApplicationStatus());
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.d(getTag(), "onSessionStartFailed: " + error);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            // Clearing mCastSession and mBuilder here makes the status listener return early for a
            // session that is ending.
            mCastSession = null;
            if (mBuilder != null) {
                // get rid of notification
                mNotificationManager.cancel(NOTIF_ID);
                mBuilder = null;
            }

            Log.d(getTag(), "onSessionEnding: ");
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            mCastSession = session;
            // mCastSession is assigned just before, because the builder reads the session's
            // status.
            createNotifcationController();

            Log.d(getTag(), "onSessionResuming: ");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.d(getTag(), "onSessionSuspended: " + reason);

        }

    }

    @Override
    protected void onDestroy() {
        // Removes the same listener instance that was registered when the activity was created.
        mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        // Layout that the base class inflates for this screen.
        return R.layout.activity_local_access;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
