/*
 * WebView activity that hosts the Heart web interface and links it to native screens. It registers
 * itself with page scripts as "Android", so the page can hide the keyboard, start an update,
 * change home or ask for remote access. Each resume starts a state poll on the root link and moves
 * to the install screen when the state calls for it. Back walks up the URL path before it uses
 * WebView history, and links judged foreign open in a separate activity. Subclasses supply link
 * building, the current endpoint and the foreign-URL test.
 */
package com.jalreren.heart.ui.activity.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalreren.heart.R;
import com.jalreren.heart.model.User;
import com.jalreren.heart.service.api.UserInfoInterface;
import com.jalreren.heart.tasks.RegisterNotificationsTask;
import com.jalreren.heart.tasks.StatePollAsyncTask;
import com.jalreren.heart.ui.activity.AccessTypeActivity;
import com.jalreren.heart.ui.activity.ForeignAccessActivity;
import com.jalreren.heart.ui.activity.InstallProcessActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.ui.activity.MyHomeActivity;
import com.jalreren.heart.ui.activity.RemoteAccessActivity;
import com.jalreren.heart.ui.activity.UpdateActivity;
import com.jalreren.heart.utils.helper.Helper;
import com.jalreren.heart.utils.helper.UrlUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public abstract class ControlActivity extends WebViewActivity {

    /**
     * Extra key used to pass the current endpoint to the local and remote access screens.
     */
    public static final String URL_ENDPOINT_KEY = "com.jalreren.activities.base.WebViewActivity.URL_ENDPOINT_KEY";
    /**
     * Key under which onActivityResult reads the URL to load after an update result.
     */
    public static final String UPDATE_DEST_KEY = "com.jalreren.activities.base.WebViewActivity.update_dest_key";
    /**
     * Relative path resolved through buildLink; onBackPressed compares the current URL against it.
     */
    private static final String TERMINAL_ADDRESS = "heart/system/terminal/index.html";
    /**
     * Request code that onActivityResult treats as an update result.
     */
    public static final int UPDATE_DEST_CODE = 1;

    private StatePollAsyncTask stateChecker;

    /**
     * Set when the hand-off to the install screen runs, and cleared when an update result comes
     * back.
     */
    private boolean isUpdating = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's onCreate may have chosen landscape from a resource; this call forces
        // portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Page scripts call the methods marked @JavascriptInterface as Android.name(); the WebView
        // invokes them on a background thread, not the UI thread.
        webView.addJavascriptInterface(this, "Android");
    }

    @Override
    protected void onResume() {
        super.onResume();


        stateChecker = new StatePollAsyncTask(buildLink(""), 5000) {
            @Override
            protected void onProgress(UpdateActivity.State result) {
                Log.d(getTag(), "Initial update check state: " + result.toString());
                // The task is cancelled on the first state it reports, so each resume acts on one
                // result.
                cancel(true);
                // REBOOTING, SUCCESS, AVAILABLE and UNAUTHORIZED keep the user on this page; every
                // other state opens the update flow.
                switch (result) {
                    case REBOOTING:
                    case SUCCESS:
                    case AVAILABLE:
                    case UNAUTHORIZED:
                        break;
                    default:
                        startUpdateActivity();
                }
            }
        };
        stateChecker.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume always creates the poll before this runs, so it can be cancelled without a null
        // check.
        stateChecker.cancel(true);
    }

    abstract protected String buildLink(String endpoint);

    protected void sendFcmToken() {
        // Runs asynchronously. On success it stores the token, reads the WebView cookie for the
        // root link and sends the token, cookie and device id to that link. The listener is tied
        // to this activity, so it is dropped when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Helper.storeFcmToken(newToken);
                        String url = buildLink("");
                        String cookie = CookieManager.getInstance().getCookie(url);
                        Log.d(getTag(), "Sending FCM token to backend");
                        final String id = Helper.id(getApplicationContext());
                        // Store and send anyway
                        new RegisterNotificationsTask(url, newToken, cookie, id).execute();
                    }
                });
    }


    @JavascriptInterface
    public void hideKeyboard() {
        Log.d(getTag(), "Received a hide keyboard callback");
        View view = this.getCurrentFocus();
        // Nothing happens when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @JavascriptInterface
    public void showUpdate() {
        Log.d(getTag(), "Received JS.showUpdate callback");
        startUpdateActivity();
    }

    @JavascriptInterface
    public void selectHome() {
        Log.d(getTag(), "Received JS.selectHome callback");
        // Clears the stored latest Heart before the home picker opens and this screen closes.
        mAnimusPreferences.setLatestHeart(null);
        Intent intent = new Intent(this, MyHomeActivity.class);
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void addRemoteUser() {
        Log.d(getTag(), "Received JS.addRemoteUser callback");
        // The dialog must be built and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startAddRemoteUser();
            }
        });
    }

    @JavascriptInterface
    public void logoutLocalUser() {
        Log.d(getTag(), "Received JS.addRemoteUser callback");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only update results are handled. A result other than OK leaves the page as it is but
        // still clears isUpdating so updates can start again.
        switch (requestCode) {
            case UPDATE_DEST_CODE:
                if (resultCode == RESULT_OK) {
                    String urlDest = data.getStringExtra(UPDATE_DEST_KEY);
                    Log.e("test", "Loading destination after finish" + urlDest);
                    webView.loadUrl(urlDest);
                }
                isUpdating = false;
                break;
        }
    }

    @Override
    protected void startLocalAccess() {
        Intent intent = new Intent(this, LocalAccessActivity.class);
        String endpoint = getCurrentEndpoint();
        // The endpoint is passed only when the subclass reports one; finish then takes this screen
        // off the back stack.
        if (endpoint != null) {
            intent.putExtra(URL_ENDPOINT_KEY, endpoint);
        }
        startActivity(intent);
        finish();
    }


    /**
     * Simple dialog to start the end user in remote access mode
     */
    private void startAddRemoteUser() {
        new AlertDialog.Builder(this)
                .setTitle("Access remotely")
                .setMessage("Do you want to access this Heart remotely?")
                .setCancelable(true)
                .setNeutralButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The progress dialog stays open until the request reports success
                                // or failure, and either result replaces it with a message.
                                final ProgressDialog pd = ProgressDialog.show(ControlActivity.this, "",
                                        getString(R.string.loading_please_wait), true);
                                pd.show();

                                // The session and user are read fresh from preferences, not from
                                // the fields loaded in onCreate.
                                heartAPI.addRemoteUserAsync(mAnimusPreferences.getUserSessions(), mAnimusPreferences.getUser(), new UserInfoInterface() {
                                    @Override
                                    public void onSuccess(User user) {
                                        pd.dismiss();
                                        showMessage("Success", "You have now been granted remote access to this Heart");
                                    }

                                    @Override
                                    public void onError(String message) {
                                        pd.dismiss();
                                        showMessage("Failed", "Could not complete remote access authentication. Please try again.");
                                    }
                                });
                            }
                        }).create().show();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(webView.getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .create().show();
    }





    protected abstract String getCurrentEndpoint();

    private void startUpdateActivity() {
        if (!isUpdating)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    isUpdating = true;
                    // Stores the Heart with a flag saying whether the current page was loaded
                    // through a remote URI, for the install flow to use.
                    mAnimusPreferences.setUpdatingHeart(heart, UrlUtil.isRemoteURI(webView.getUrl()));
                    Intent intent = new Intent(ControlActivity.this, InstallProcessActivity.class);
                    intent.putExtra(UpdateActivity.URL_KEY, buildLink(""));
                    startActivity(intent);
                    finish();
                }
            });
    }

    protected void startAccessTypeOrRemote(boolean shouldCheckLan) {
        Log.d(getTag(), "Starting AccessTypeActivity");
        Intent intent;
        // The remote screen opens only when no LAN check is requested and remote access is
        // enabled; otherwise the access-type chooser opens.
        if (!shouldCheckLan && Helper.getRemoteAccess()) {
            intent = new Intent(this, RemoteAccessActivity.class);
            String endpoint = getCurrentEndpoint();
            if (endpoint != null) {
                intent.putExtra(URL_ENDPOINT_KEY, endpoint);
            }
            startActivity(intent);
            finish();
        } else {
            intent = new Intent(this, AccessTypeActivity.class);
            startActivity(intent);
            finish();
        }
    }


    abstract protected boolean isForeignURL(String url);

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        Log.d(getTag(), "shouldOverride isForeign " + url);
        // Returning true stops the WebView from loading the foreign URL; this activity stays under
        // the new one.
        if (isForeignURL(url)) {
            Intent intent = new Intent(this, ForeignAccessActivity.class);
            intent.putExtra(ForeignAccessActivity.URL_KEY, url);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Override onBackPressed() to navigate within the webView using the back button
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while the WebView lacks focus or has no page loaded.
        if (!webView.isFocused()) {
            return;
        }

        if (webView.getUrl() == null) {
            return;
        }

        // From the terminal page, Back loads the root page and nothing else.
        if (webView.getUrl().equals(buildLink(TERMINAL_ADDRESS))) {
            webView.loadUrl(buildLink(""));
            return;
        }

        // Order of fallbacks: the parent path in the URL, then WebView history, then a reload.
        String previousUrlInWebHierarchy = backInHeartWebHierarchy(webView.getUrl());
        if (previousUrlInWebHierarchy != null) {
            webView.loadUrl(previousUrlInWebHierarchy);
            Log.d(getTag(), "Going back in URL");
        } else {
            if (webView.canGoBack()) {
                Log.d(getTag(), "Going back in webView");
                webView.goBack();
            } else {
                Log.d(getTag(), "Reloading webView");
                webView.reload();
            }
        }
    }

    /**
     * Used to hack the back button functionality to go back in the page hierarchy
     * instead of using the webView built-in hierarchy.
     * For example going back from
     * WEB_URL/applications/happs/testto project the user to
     * WEB_URL/applications (instead of showing the latest webView history entry)
     *
     * @return the forwarded from url to retry the back navigation with a lower
     * point in web hierarchy. null if this could not be done.
     */
    private String backInHeartWebHierarchy(String url) {
        int lastSlashInUrl = url.lastIndexOf('/');
        int lastQuestionMarkInUrl = url.lastIndexOf('?');
        if (lastQuestionMarkInUrl == -1) {
            lastQuestionMarkInUrl = url.length();
        }
        // Foreign URLs return null, which sends Back to WebView history.
        if (isForeignURL(url)) {
            return null;
        }
        String shorterUrl = url.substring(0, lastSlashInUrl);
        if (shorterUrl.endsWith("#")) {
            return url;
        }

        /* When happs are involved, e.g. going from WEB_URL/happs/testto to WEB_URL/apps,
        *   there is just one '/' character to strip, so one extra part of the URL is removed.
        * */
        if (shorterUrl.endsWith("happs")) {
            shorterUrl = shorterUrl.substring(0, shorterUrl.length() - 5);
        }

        return shorterUrl + url.substring(lastQuestionMarkInUrl, url.length());
    }
}
