/*
 * Shows a Heart through the cloud relay in the web view from ControlActivity. onCreate first
 * reports this device's info with the user sessions. Only when the cloud says the Heart is online
 * is it marked online, saved and the remote page loaded with the client header. Each failure
 * answer shows an alert whose OK button clears the latest Heart and returns to MyHomeActivity. The
 * other overrides supply this mode's cookies, link building, foreign-URL test and endpoint
 * parsing, and offer local access when the Heart becomes reachable.
 */
package com.jalreren.heart.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.jalreren.heart.R;
import com.jalreren.heart.model.DeviceInfo;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.Constants;
import com.jalreren.heart.service.api.HeartStatusInterface;
import com.jalreren.heart.ui.activity.base.ControlActivity;
import com.jalreren.heart.utils.helper.Helper;
import com.jalreren.heart.utils.helper.UrlUtil;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

public class RemoteAccessActivity extends ControlActivity {
    private static final String TAG = "RemoteAccessActivity";
    public static final String REMOTE_ID = "hub.myvendor";
    public static final String REMOTE_SSO_URL = "myvendor.example";
    public static final String REMOTE_ACCESS_URL = "http://hub.myvendor.example";
    public static final String REMOTE_ACCESS_URL_SECURE = "https://hub.myvendor.example";
    /**
     * Set only by onNewIntent, so it stays null until the activity receives a new intent; onResume
     * reads its ORIGIN extra.
     */
    private Intent mLastIntent;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mLastIntent = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Headers
        final Map<String, String> extraHeaders= new HashMap<>();
        // Sent with both loadUrl calls in the online callback.
        extraHeaders.put(Constants.HEADER_ANIMUS, Constants.CLIENT);

        DeviceInfo deviceInfo = Helper.getDeviceInfo(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Send device info and wait for confirmation
        AnimusCloudAPI.sendPhoneInfo(deviceInfo, mAnimusPreferences.getUserSessions(), heart, new HeartStatusInterface() {
            @Override
            public void online() {
                heart.setOnline(true);
                mAnimusPreferences.addOrUpdateHeart(heart);
                // Then show the webview
                if (getIntent().hasExtra(URL_ENDPOINT_KEY)) {
                    // Open the page given by the endpoint extra
                    webView.loadUrl(REMOTE_ACCESS_URL_SECURE + getIntent().getStringExtra(URL_ENDPOINT_KEY), extraHeaders);
                } else {
                    // Open the main page
                    webView.loadUrl(REMOTE_ACCESS_URL_SECURE, extraHeaders);
                }
            }

            @Override
            public void offline() {
                showOfflineAlert("Heart is offline", "Could not connect to this Heart remotely");
            }

            @Override
            public void unAuthenticated() {
                showOfflineAlert("Not authenticated", "You are not authenticated to cloud");
            }

            @Override
            public void onError(String error, Throwable throwable) {
                // The stack trace is printed, and the user sees a fixed message.
                throwable.printStackTrace();
                showOfflineAlert("Could not open", "Could not open the Heart. Please try again.");
            }
        });

        // Runs after the resource check above, so the requested orientation ends as portrait
        // either way.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void showOfflineAlert(String title, String message) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(RemoteAccessActivity.this);
        builder.setTitle(title);
        // The alert is cancelable by default, so closing it with back skips goToMyHomes; only OK
        // leads there.
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        goToMyHomes();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void goToMyHomes() {
        heart.setOnline(false);
        mAnimusPreferences.addOrUpdateHeart(heart);
        // Clearing the latest Heart before opening MyHomeActivity means no Heart stays marked as
        // current.
        mAnimusPreferences.setLatestHeart(null);
        startActivity(new Intent(this, MyHomeActivity.class));
        finish();
    }

    @Override
    protected void startAccessTypeOrRemote(boolean isRemoteSelected) {
        // The argument is ignored and true is always passed.
        super.startAccessTypeOrRemote(true);
    }

    @Override
    protected void manageCookies() {
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // All stored cookies are wiped before the two below are set, so earlier values do not
        // remain.
        cookieManager.removeAllCookies(null);

        // Set the rask (animusrask token) cookie
        HttpCookie cookieRas = new HttpCookie(Constants.COOKIE_ANIMUSRAS_TOKEN, userSessions.getRasToken());
        // 100 * 60 * 60 * 24 is 8,640,000 seconds, which is 100 days; the Heart cookie below uses
        // the same lifetime.
        cookieRas.setMaxAge(100 * 60 * 60 * 24);
        cookieRas.setDomain(REMOTE_ACCESS_URL_SECURE);
        cookieManager.setCookie(REMOTE_ACCESS_URL_SECURE, cookieRas.toString());

        // Set the rash (animusrash) cookie
        HttpCookie cookieRash = new HttpCookie(Constants.COOKIE_ANIMUSRAS_HEART, heart.getCloudId() + "");
        cookieRash.setMaxAge(100 * 60 * 60 * 24);
        cookieRash.setDomain(REMOTE_ACCESS_URL_SECURE);
        cookieManager.setCookie(REMOTE_ACCESS_URL_SECURE, cookieRash.toString());

        // Pushes the cookie changes to storage through CookieSyncManager.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected String buildLink(String url) {
        return UrlUtil.getRemoteLink(url);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onHeartBecameUnavailable() {
    }

    @Override
    protected void onHeartBecameAvailable() {
        // Skipped while finishing. Otherwise the last page is reloaded if it failed, and then the
        // user is asked to switch: yes starts local access, and no keeps the remote session.
        if (isFinishing()) return;
        // Check if last page in webview failed to open and if so re-open it
       refreshWebIfFailed();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.heart_became_available);
        builder.setMessage(R.string.heart_available_switch_question);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startLocalAccess();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected boolean isForeignURL(String url) {
        // Any URL that UrlUtil does not recognise as remote counts as foreign.
        return !UrlUtil.isRemoteURI(url);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_local_access;
    }

    @Override
    protected String getCurrentEndpoint() {
        // Assumes lastSuccessfulURL starts with the secure base plus one separator character, and
        // cuts both off, so the base followed by "/devices" gives "devices". A string shorter than
        // 29 characters throws StringIndexOutOfBoundsException.
        if (lastSuccessfulURL != null) return lastSuccessfulURL.substring(REMOTE_ACCESS_URL_SECURE.length() + 1);
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String origin = null;
        if (mLastIntent != null) {
            final Bundle extras = mLastIntent.getExtras();
            if (extras != null) {
               origin = extras.getString("ORIGIN");
            }
        }
        // A return from a foreign page reloads the current page, and the literal-first equals
        // handles a null origin. Otherwise a failed last page is replaced by the main remote page,
        // not by the page that failed.
        if ("foreign".equals(origin)) {
            // Reload the view because we get a white screen when getting back from a foreign site
            Log.d("remoteacc", "Reload the view because we get a white screen at initial view");
            webView.reload();
        } else {
            if (isLastPageFailed()) {
                Log.d("remoteacc", "Should refresh web if last page failed");
                webView.loadUrl(REMOTE_ACCESS_URL_SECURE);
            }
        }
    }
}
