/*
 * Shows the progress of a device update while a StatePollAsyncTask polls the update URL; each
 * reported State redraws the status text. A terminal state stops polling and reveals a finish
 * button. Polling runs only between onResume and onPause. On every ninth report for a URL that
 * isLocalHeart accepts, the saved connection is probed by IP. If that fails, network service
 * discovery looks for the saved Heart, and a match rebuilds the URL with the new host and restarts
 * polling. The finish button returns a destination URL to the caller as the activity result.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.callback.FindByIpCallback;
import com.jalreren.heart.tasks.StatePollAsyncTask;
import com.jalreren.heart.ui.activity.base.ControlActivity;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.connection.ConnectionSettings;
import com.jalreren.heart.utils.findByIp.FindByIpHelper;
import com.jalreren.heart.utils.helper.Helper;
import com.jalreren.heart.utils.nsd.NsdHelper;

import java.net.URI;
import java.net.URISyntaxException;

public class UpdateActivity extends AppCompatActivity {

    public static final String TAG = "UpdateActivity";
    /**
     * Extra key holding the URL to poll, read in onResume while url is still null.
     */
    public static final String URL_KEY = "com.jalreren.android.UpdateActivity.URL_KEY";
    private TextView copyrightText;
    private TextView statusHeader;
    private Button finishButton;
    private ConstraintLayout updateLayout;
    private TextView stateText;
    private ProgressBar progressBar;

    private TextView failMsg;
    /**
     * Reports received since the last reachability check; stays between 0 and 8 between calls.
     */
    private int checkCounter = 0;
    /**
     * The current poll URL: null until the first onResume, and replaced by changeCS when the Heart
     * is found at another host.
     */
    private String url;

    /**
     * The running poll task, or the last cancelled one; startStateTask replaces it with a new
     * instance each time.
     */
    private StatePollAsyncTask stateTask;
    private Animation fadeIn;
    private Animation fadeInOffset;
    private Animation fadeOut;

    public enum State {
        DOWNLOADING,
        INSTALLING,
        REBOOTING,
        FAILED,
        SUCCESS,
        AVAILABLE,
        UNAUTHORIZED,
        UPDATED
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (stateTask != null) {
            stateTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read from the launching intent until a rediscovered Heart gives a new address.
        if (url == null) this.url = getIntent().getStringExtra(URL_KEY);
        startStateTask(url);
    }

    /**
     * Creates and executes a new poll task on the given URL, sending each progress State to
     * changeState. The task is kept so onPause, changeCS and terminal states can cancel it.
     */
    private void startStateTask(String url) {
        stateTask = new StatePollAsyncTask(url, 1000L) {
            @Override
            protected void onDoneUpdate() {
                Log.d(TAG, "Update done");
            }

            @Override
            protected void onProgress(State state) {
                changeState(state);
            }
        };

        stateTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);
        // The portrait_only resource picks a fixed portrait or landscape orientation;
        // auto-rotation is never used.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        initUI();
        setListeners();

        // Shows the downloading text before the first poll result arrives; initUI must have run
        // first, because it sets stateText.
        updateGUIState(State.DOWNLOADING);
    }

    /**
     * Lock rotation (doesn't use auto rotate)
     */
    private void lockOrientation() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void changeState(State state) {
        updateGUIState(state);

        // The counter is pre-incremented. On the ninth report it becomes 9, passes > 8, resets to
        // 0, and the check runs; reports one to eight only update the screen.
        if (++checkCounter > 8) {
            checkCounter = 0;
            // Only a URL that isLocalHeart accepts leads to rediscovery; otherwise the counter
            // just resets.
            URI uri = isLocalHeart();
            if (uri != null) {
                checkSavedHeart(Helper.getConnectionSettings(), uri);
            }
        }
    }

    /**
     * Returns url parsed as a URI. It returns null when url is null, when url fails to parse, or
     * when its host contains hub.vendor.
     */
    private URI isLocalHeart() {
        URI uri = null;
        if (url != null) {
            try {
                uri = new URI(url);
                if (uri.getHost().contains("hub.vendor")) {
                    return null;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    private void updateGUIState(State state) {
        // DOWNLOADING and INSTALLING only change the text. FAILED, SUCCESS, UPDATED and
        // UNAUTHORIZED stop polling and show the finish button. REBOOTING and AVAILABLE have no
        // case, so the screen stays as it is.
        switch (state) {
            case DOWNLOADING:
                Log.d(TAG, "updateGUIState: DOWNLOADING");
                stateText.setText(R.string.downloading_latest);
                break;
            case INSTALLING:
                Log.d(TAG, "updateGUIState: INSTALLING");
                stateText.setText(R.string.installing_latest);
                break;
            case FAILED:
                Log.d(TAG, "updateGUIState: FAILED");
                // Failure view: the header turns to the danger color, progress and state text fade
                // out, and the fail message and a Close button fade in.
                stateTask.cancel(true);
                statusHeader.startAnimation(fadeOut);
                statusHeader.startAnimation(fadeInOffset);
                statusHeader.setTextColor(getResources().getColor(R.color.bootstrap_brand_danger));
                statusHeader.setText(R.string.update_failed);
                progressBar.startAnimation(fadeOut);
                stateText.startAnimation(fadeOut);
                failMsg.setVisibility(View.VISIBLE);
                failMsg.startAnimation(fadeInOffset);
                finishButton.setText(R.string.close);
                finishButton.setVisibility(View.VISIBLE);
                finishButton.startAnimation(fadeInOffset);
                break;
            case SUCCESS:
            case UPDATED:
            // UNAUTHORIZED shares the success header with SUCCESS and UPDATED.
            case UNAUTHORIZED:
                Log.d(TAG, "updateGUIState: " + state.toString().toUpperCase());
                stateTask.cancel(true);
                statusHeader.setText(R.string.update_success);
                progressBar.startAnimation(fadeOut);
                stateText.startAnimation(fadeOut);
                finishButton.setVisibility(View.VISIBLE);
                finishButton.startAnimation(fadeInOffset);

                break;
        }
    }

    private void setListeners() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();

                String url = "https://hub.vendor.example";

                if (isLocalHeart() != null) {
                    url = "http://" + Helper.getConnectionSettings().getIp();
                }

                result.putExtra(ControlActivity.UPDATE_DEST_KEY, url);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Asks FindByIpHelper whether the saved IP and port still answer. foundService takes no
     * action, so only a miss leads on to searchForHeart.
     */
    private void checkSavedHeart(ConnectionSettings cs, URI uri) {
        FindByIpCallback callback = new FindByIpCallback() {
            @Override
            public void foundService(Heart heart) {

            }

            @Override
            public void didNotFindService() {
                Log.d(TAG, "couldn't find a new Heart");
                searchForHeart(uri);
            }
        };

        FindByIpHelper.findByIp(cs.getIp(), cs.getPort(), callback, this);
    }

    /**
     * Starts service discovery through an NsdHelper subclass. Each discovery run is bounded by a
     * 3000 ms CountDownTimer ticking every 1000 ms, whose onFinish calls stopDiscovery. uri is
     * passed on to serviceFound.
     */
    private void searchForHeart(URI uri) {
        Log.d(TAG, "searchForHeart()");
        NsdHelper nsdHelper = new NsdHelper(this) {

            private CountDownTimer mTimer;

            @Override
            protected void onStartDiscovery(String serviceType) {
                super.onStartDiscovery(serviceType);
                mTimer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d(NsdHelper.class.getSimpleName(), "onTick(): " + millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        stopDiscovery();
                    }
                };
                mTimer.start();
            }

            @Override
            protected void onStopDiscovery(String serviceType) {
                super.onStopDiscovery(serviceType);
                Log.d(NsdHelper.class.getSimpleName(), "onStopDiscovery timer cancelled");
                // Assumes onStartDiscovery ran first, because that is where mTimer is created.
                mTimer.cancel();
            }

            @Override
            protected void onServiceLost() {
                Log.i(NsdHelper.class.getSimpleName(), "Service lost");
            }

            @Override
            protected void onServiceFound(NsdServiceInfo serviceInfo) {
                serviceFound(serviceInfo, uri, this);
            }
        };

        nsdHelper.discoverServices();
    }

    /**
     * Services that advertise an id attribute are matched against the latest saved Heart. On a
     * match, the Heart's IP becomes the service host and polling moves there, and discovery stops
     * at the first service with an id. Services without an id are probed by host and port with
     * FindByIpHelper, and a Heart found there moves polling.
     */
    private void serviceFound(NsdServiceInfo fullAdvService, URI uri, NsdHelper mNsdHelper) {
        Log.d(TAG, "serviceFound(), info: " + fullAdvService.getHost() + ", attrs: " + fullAdvService.getAttributes() + ", info: " + fullAdvService);
        if (fullAdvService.getAttributes() != null && fullAdvService.getAttributes().containsKey("id")) {
            // The attribute bytes are decoded with the platform default charset.
            String id = new String(fullAdvService.getAttributes().get("id"));
            Heart heart = new AnimusPreferences(this).getLatestHeart();
            if (heart != null && heart.getHeartId().equals(id)) {
                String path = new String(fullAdvService.getAttributes().get("path"));
                heart.setHeartIp(fullAdvService.getHost().getHostAddress());
                ConnectionSettings cs = new ConnectionSettings(fullAdvService.getHost().getHostAddress(),
                        fullAdvService.getPort(),
                        id,
                        path);
                Log.d(TAG, "serviceFound, cs: " + cs.toJSON());
                changeCS(heart, uri);
            }
            mNsdHelper.stopDiscovery();
            return;
        }
        FindByIpCallback callback = new FindByIpCallback() {
            @Override
            public void foundService(Heart heart) {
                // stopDiscovery is posted to the UI thread, since the FindByIpHelper callback may
                // come from another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "serviceFound, by fetching rest: " + heart.toJsonString());
                        mNsdHelper.stopDiscovery();
                    }
                });

                changeCS(heart, uri);
            }

            @Override
            public void didNotFindService() {

            }
        };

        FindByIpHelper.findByIp(fullAdvService.getHost().getHostAddress(),
                fullAdvService.getPort(),
                callback,
                this);
    }

    private void changeCS(Heart heart, URI uri) {
        if (stateTask != null) {
            stateTask.cancel(true);
        }

        try {
            url = new URI(uri.getScheme(), null, heart.getHeartIp(), uri.getPort(), uri.getPath(), null, uri.getFragment()).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        startStateTask(url);
    }

    protected void initUI() {
        updateLayout = findViewById(R.id.upd_layout);
        statusHeader = findViewById(R.id.upd_status_header);
        failMsg = findViewById(R.id.upd_fail_msg);
        stateText = findViewById(R.id.upd_status_text);
        copyrightText = findViewById(R.id.upd_copyright_text);
        progressBar = findViewById(R.id.upd_progressbar);
        finishButton = findViewById(R.id.upd_finish_btn);

        // Animation definitions
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_scale);
        // Loaded as its own instance, so the start offset and duration set below do not change
        // fadeIn.
        fadeInOffset = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_scale);
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        statusHeader.startAnimation(fadeIn);
        progressBar.startAnimation(fadeIn);
        copyrightText.startAnimation(fadeIn);
        finishButton.startAnimation(fadeIn);

        // Delays the state text by 500 ms and runs it for 1000 ms, so it appears after the other
        // views.
        fadeInOffset.setStartOffset(500);
        fadeInOffset.setDuration(1000);
        stateText.startAnimation(fadeInOffset);
    }

    /**
     * Back presses are ignored, so the finish button is the only way out and always supplies the
     * result.
     */
    @Override
    public void onBackPressed() {
        // don't do anything
    }
}
