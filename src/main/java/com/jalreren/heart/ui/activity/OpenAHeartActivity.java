/*
 * Decides which screen to open for the most recently used Heart and routes the user there.
 * onCreate shows a progress dialog, then a background thread calls getHeartState, which probes the
 * Heart over the local network and sorts it into a HeartState. Each probe helper passes a callback
 * to a *Sync HeartAPI call that feeds a HeartAPIFuture, and then returns res.get(). The thread
 * switches on the resulting state, updates the stored Heart in AnimusPreferences, and moves to the
 * UI thread to dismiss the dialog and either start the next activity or show an alert.
 * Registration is chained: a one-time cloud token is requested, the user is registered with it,
 * and then the PIN screen opens.
 */
package com.jalreren.heart.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalreren.heart.R;
import com.jalreren.heart.model.DeviceInfo;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.UserRegistrationDTO;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.AuthInterface;
import com.jalreren.heart.service.api.BasicInterface;
import com.jalreren.heart.service.api.HeartAPI;
import com.jalreren.heart.service.api.HeartAPIFuture;
import com.jalreren.heart.service.api.HeartInterface;
import com.jalreren.heart.service.api.UserRegistrationInterface;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.connection.NetworkChangeHelper;
import com.jalreren.heart.utils.helper.Helper;
import com.jalreren.heart.utils.helper.UrlUtil;
import com.google.gson.JsonElement;

public class OpenAHeartActivity extends Activity {

    private static final String TAG = "OpenAHeartActivity";

    /**
     * Shared by every exit path. Each dismissal checks for null and isShowing first, so more than
     * one path can try to close it without harm.
     */
    ProgressDialog dialog;
    @BindView(R.id.progressBarContent)
    ProgressBar pb;

    AnimusPreferences mAnimusPreferences;

    /**
     * Result of getHeartState. Each value except ERROR has its own case in the switch in onCreate,
     * so ERROR is handled by the default branch.
     */
    enum HeartState {
        UNREACHABLE,
        V1,
        LITE,
        UNAUTHORIZED,
        REGISTER,
        AUTHENTICATED,
        IPv4ERROR,
        ERROR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_loading);
        ButterKnife.bind(this);

        // The orientation is locked from a resource flag, so each device configuration decides
        // between portrait and landscape.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        dialog = ProgressDialog.show(this, "", getString(R.string.loading_please_wait), true);
        dialog.show();

        mAnimusPreferences = new AnimusPreferences(this);
        // Assumes a latest Heart has already been stored, because heart is dereferenced on the
        // next line with no null check.
        final Heart heart = mAnimusPreferences.getLatestHeart();
        Log.d(TAG, "Heart: " + heart.getHeartIp() + " getting state");

        // The probes in getHeartState wait on network results, so they run on this worker thread
        // and not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread its own Looper, so code it calls that needs a Looper on
                // the current thread can be constructed here.
                Looper.prepare();
                HeartState state = getHeartState(heart, OpenAHeartActivity.this);

                switch (state) {
                    case UNREACHABLE:
                        // Local probing failed, so the Heart is marked not locally reachable and
                        // remote access is tried instead.
                        heart.setLocalReachable(false);
                        mAnimusPreferences.addOrUpdateHeart(heart);
                        openRemoteHeart(heart);
                        break;
                    // The stored local auth token was accepted, so the Heart is a full (non-LITE)
                    // Heart that is reachable on the LAN.
                    case AUTHENTICATED:
                        heart.setIsLITE(false);
                        heart.setLocalReachable(true);
                        mAnimusPreferences.addOrUpdateHeart(heart);
                        // Activity changes must run on the main thread. finish() removes this
                        // loading screen from the back stack.
                        runOnUiThread(() -> {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Intent intent = new Intent(OpenAHeartActivity.this, LocalAccessActivity.class);
                            startActivity(intent);
                            finish();
                        });
                        break;
                    case UNAUTHORIZED:
                        showAuthWithPin(heart);
                        break;
                    case REGISTER:
                        registerNewUser(heart);
                        break;
                    // The Heart has no account but answers the auto-update endpoint, so it is
                    // saved as LITE and the install flow starts.
                    case LITE:
                        heart.setIsLITE(true);
                        mAnimusPreferences.addOrUpdateHeart(heart);
                        showGetStartedView();
                        break;
                    // Reached when the framework version is missing, has a major number below 2,
                    // or cannot be parsed.
                    case V1:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        runOnUiThread(() -> {
                            showErrorAlert("Old Heart version", "The Heart version is old. Please update using the legacy app.");
                        });
                        break;
                    // The stored IP is not IPv4. The Heart is saved as LITE and the user is asked
                    // to unplug it.
                    case IPv4ERROR:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        heart.setIsLITE(true);
                        mAnimusPreferences.addOrUpdateHeart(heart);
                        runOnUiThread(() -> {
                            showErrorAlert(getResources().getString(R.string.heart_error),
                                    getResources().getString(R.string.unplug_heart));
                        });
                        break;
                    default:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        runOnUiThread(() -> showErrorAlert("Oops", "Couldn't open Heart. Please check your connection and try again."));
                        break;
                }

                Log.d(TAG, "Heart: " + heart.getHeartIp() + " state:" + state.name());
            }
        }).start();
    }

    /**
     * A dialog that is still showing when its activity is destroyed leaks its window, so it is
     * closed here as well.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Runs on the UI thread. isOnline() reflects the value the passed Heart already carries,
     * because getHeartState returns UNREACHABLE before it sets online. When the Heart is offline,
     * the alert clears the stored latest Heart and returns to MyHomeActivity.
     */
    private void openRemoteHeart(Heart heart) {
        runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (heart.isOnline()) {
                startActivity(new Intent(OpenAHeartActivity.this, RemoteAccessActivity.class));
                finish();
            } else {
                new AlertDialog.Builder(OpenAHeartActivity.this)
                        .setTitle("Heart offline")
                        .setMessage("Heart can't be reached")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAnimusPreferences.setLatestHeart(null);
                                dialog.dismiss();

                                Intent intent = new Intent(OpenAHeartActivity.this, MyHomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .create().show();
            }
        });
    }

    private void showGetStartedView() {
        runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            Intent intent = new Intent(OpenAHeartActivity.this, InstallStartActivity.class);
            startActivity(intent);

            finish();
        });
    }

    private void showAuthWithPin(Heart heart) {
        runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            Intent intent = new Intent(OpenAHeartActivity.this, PinAuthActivity.class);
            startActivity(intent);

            finish();
        });
    }

    /**
     * Requests a one-time cloud token using the stored user sessions. All three outcomes go on to
     * registerUser. Unauthorized and error pass a null token, so local registration is still
     * attempted without one.
     */
    private void registerNewUser(Heart heart) {
        runOnUiThread(() -> {
            AnimusCloudAPI.generateOneTimeToken(
                    mAnimusPreferences.getUserSessions(),
                    new AuthInterface() {
                        @Override
                        public void onSuccess(Token oneTimeToken) {
                            registerUser(heart, oneTimeToken);
                        }

                        @Override
                        public void onUnAuthorized() {
                            Log.d(TAG, "Not authenticated to cloud");
                            registerUser(heart, null);
                        }

                        @Override
                        public void onError(String error) {
                            Log.d(TAG, "Failed to generate token: " + error);
                            registerUser(heart, null);
                        }
                    });
        });
    }

    /**
     * Registers the stored user on the Heart. On success, the returned credential secret is saved
     * on the Heart, the Heart is marked reachable and persisted, and the PIN screen follows.
     * showAuthWithPin also posts to the UI thread and dismisses the dialog itself. On failure, a
     * non-cancelable alert is shown.
     */
    final void registerUser(final Heart heart, Token oneTimeToken) {
        HeartAPI heartAPI = new HeartAPI(heart);
        heartAPI.registerNewUserAsync(mAnimusPreferences.getUserSessions(),
                mAnimusPreferences.getUser(),
                oneTimeToken,
                new UserRegistrationInterface() {
                    @Override
                    public void onSuccess(UserRegistrationDTO userRegistrationDto) {
                        // store secret to Share preferences
                        heart.setLocalAuthSecret(userRegistrationDto.credentials.secret);
                        heart.setLocalReachable(true);
                        mAnimusPreferences.addOrUpdateHeart(heart);

                        runOnUiThread(() -> {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            showAuthWithPin(heart);
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "Failed to register new user: " + error);

                        runOnUiThread(() -> {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            showFailedRegisterAlert();
                        });
                    }
                });
    }

    /**
     * Builds and shows an AlertDialog, so it must be called on the UI thread. Its only caller does
     * this through runOnUiThread. Pressing OK closes this activity.
     */
    private void showFailedRegisterAlert() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OpenAHeartActivity.this);
        builder.setTitle("Could not register account");
        builder.setMessage("Could not create an account on the Heart. Please try again later.")
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same UI-thread requirement as showFailedRegisterAlert. Every caller wraps it in
     * runOnUiThread. Because the alert is not cancelable, the only way out is OK, which finishes
     * the activity.
     */
    private void showErrorAlert(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OpenAHeartActivity.this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks run from cheapest to costliest and return on the first decisive result: IPv4 format,
     * then Wi-Fi, then fetching Heart info, then the stored token, then account existence and
     * version, then LITE. Every step after the format check waits on a Heart call, so this must
     * not run on the main thread.
     */
    private static HeartState getHeartState(Heart heart, Activity activity) {
        Log.d(TAG, "getHeart()");

        if (!UrlUtil.isHeartIPv4(heart.getHeartIp())) {
            return HeartState.IPv4ERROR;
        }

        HeartAPI heartAPI = new HeartAPI(heart);

        // check if heart is reachable
        final int networkType = NetworkChangeHelper.currentNetworkType(activity);
        // Any network other than Wi-Fi, including no network, counts as locally unreachable
        // without contacting the Heart.
        if (networkType != ConnectivityManager.TYPE_WIFI) {
            return HeartState.UNREACHABLE;
        }
        Heart heartResponse = getHeart(heartAPI, activity);

        AnimusPreferences preferences = new AnimusPreferences(activity);

        // getHeart returns null both when the Heart reports an error and when waiting on the
        // result throws.
        if (heartResponse == null) {
            return HeartState.UNREACHABLE;
        }

        // The fetched values are merged and the result is persisted as online. heartAPI is rebuilt
        // so that the later calls use the merged Heart.
        heart = heart.mergeValues(heartResponse);
        heart.setOnline(true);
        preferences.addOrUpdateHeart(heart);
        heartAPI = new HeartAPI(heart);

        // is logged in?
        Log.d(TAG, "done getHeart()");
        Log.d(TAG, "getLocalAuthToken()");
        // sendPhoneInfo only produces 200, 401, 500 or null, so when a token exists one of these
        // returns is always taken and the account check is never reached.
        if (heart.getLocalAuthToken() != null) {
            Integer code = sendPhoneInfo(heartAPI, Helper.getDeviceInfo(activity));
            if (code == null || code == 500) {
                return HeartState.ERROR;
            } else if (code == 401) {
                return HeartState.UNAUTHORIZED;
            } else if (code == 200) {
                return HeartState.AUTHENTICATED;
            }
        }

        // has account?
        Boolean hasAccount = hasAccount(heartAPI);
        // A null result, where waiting failed, is treated the same as no account.
        if (hasAccount != null && hasAccount) {
            if (heart.getFrameworkVersion() == null) {
                return HeartState.V1;
            }

            // get heart version
            Log.d(TAG, "getFrameworkVersion()");
            try {
                // Takes the text before the first dot as the major version. For example, "2.4.1"
                // gives 2 and continues, "1.9" gives 1 and returns V1, and "x.y" throws
                // NumberFormatException and is caught as V1.
                int frameworkMajorVersion = Integer.parseInt(heart.getFrameworkVersion().split("\\.")[0]);

                if (frameworkMajorVersion < 2) {
                    return HeartState.V1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return HeartState.V1;
            }

            // An account exists on a version 2+ Heart, but no token worked, so the user must
            // authenticate with their PIN.
            return HeartState.UNAUTHORIZED;
        } else {

            // check lite
            Log.d(TAG, "getLITE()");
            // There is no account. If the auto-update endpoint answers, the Heart is LITE.
            // Otherwise, or on null, a new user must be registered.
            Boolean isLite = getLITE(heartAPI);
            if (isLite != null && isLite) {
                return HeartState.LITE;
            }
            return HeartState.REGISTER;
        }
    }

    /**
     * Either success callback means an account exists, and an error means it does not. Returns
     * null only if res.get() throws.
     */
    private static Boolean hasAccount(HeartAPI heartAPI) {
        HeartAPIFuture<Boolean> res = new HeartAPIFuture();

        heartAPI.hasAlreadyAccountSync(new BasicInterface() {
            @Override
            public void onSuccess() {
                res.onResult(true);
            }

            @Override
            public void onSuccess(JsonElement jsonElement) {
                res.onResult(true);
            }

            @Override
            public void onError(String error) {
                res.onResult(false);
            }
        });

        try {
            return res.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Translates the callback outcome into the status codes that getHeartState checks: 200 for
     * token success, 401 for unauthorized, 500 for any error. Returns null if res.get() throws.
     */
    private static Integer sendPhoneInfo(HeartAPI heartAPI, DeviceInfo deviceInfo) {
        HeartAPIFuture<Integer> res = new HeartAPIFuture();

        heartAPI.sendPhoneInfoSync(deviceInfo, new AuthInterface() {
            @Override
            public void onSuccess(Token token) {
                res.onResult(200);
            }

            @Override
            public void onUnAuthorized() {
                res.onResult(401);
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "Failed to send phone info: " + error);
                res.onResult(500);
            }
        });

        try {
            return res.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Any success from the auto-update info call counts as LITE, and an error counts as not LITE.
     * Returns null if res.get() throws.
     */
    private static Boolean getLITE(HeartAPI heartAPI) {
        HeartAPIFuture<Boolean> res = new HeartAPIFuture();

        heartAPI.getAutoUpdateInfoSync(new BasicInterface() {
            @Override
            public void onSuccess() {
                res.onResult(true);
            }

            @Override
            public void onSuccess(JsonElement jsonElement) {
                res.onResult(true);
            }

            @Override
            public void onError(String error) {
                res.onResult(false);
            }
        });

        try {
            return res.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the Heart as reported by the device, or null on an error callback or a failed wait.
     * getHeartState maps both to UNREACHABLE.
     */
    private static Heart getHeart(HeartAPI heartAPI, Activity activity) {
        HeartAPIFuture<Heart> res = new HeartAPIFuture();

        heartAPI.getHeartInfoSync(new HeartInterface() {
            @Override
            public void onSuccess(Heart heart) {
                res.onResult(heart);
            }

            @Override
            public void onError(String error, Throwable t) {
                Log.d(TAG, "Couldn't get Heart info");
                t.printStackTrace();
                res.onResult(null);
            }
        }, 4);

        try {
            return res.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
