/*
 * Follows a heart's update while it installs, keeping the screen on and ignoring back presses.
 * onCreate reads the updating heart and the remote flag from AnimusPreferences, picks a fixed
 * remote URL or the heart's local address, and starts a StatePollAsyncTask whose states go through
 * changeState into handleStates. A finished state (UPDATED, SUCCESS or UNAUTHORIZED) starts a wait
 * of two minutes counted from the first success. After that wait the heart is saved as latest, the
 * updating heart is cleared and InstallSuccessActivity opens. REBOOTING states are counted so
 * that, during a local update, a heart found at a new IP can take over polling.
 */
package com.jalreren.heart.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.callback.SearchCallback;
import com.jalreren.heart.tasks.SearchHeartsTask;
import com.jalreren.heart.tasks.StatePollAsyncTask;
import com.jalreren.heart.utils.AnimusPreferences;

import java.util.concurrent.ConcurrentHashMap;

public class InstallProcessActivity extends AppCompatActivity {

    private static final String TAG = "InstallProcessActivity";
    private String url;
    private AnimusPreferences mAnimusPreferences;
    private Heart h;
    /**
     * Can be null; every test treats null the same as false.
     */
    private Boolean updateFromRemote;
    private StatePollAsyncTask statePollTask;
    private SearchHeartsTask searchHearts;
    private ConcurrentHashMap<String, Heart> localHearts;
    /**
     * Number of REBOOTING states since polling last started; startStatePollTask, onDoneUpdate and
     * changeState reset it.
     */
    private int checkCounter = 0;
    private TextView stateText;
    private ImageButton hintButton;
    private Handler successHandler;
    /**
     * Wall-clock time of the first finished state, null until then; it survives pauses so that
     * resuming does not restart the two-minute wait.
     */
    private Long successTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localHearts = new ConcurrentHashMap<>();

        // get updating heart and updateFromRemote from preferences.
        mAnimusPreferences = new AnimusPreferences(this);
        // Precondition: h must be non-null. handleAfterSuccess stores it, and for a local update
        // it also supplies the URL and the heart id used in changeState.
        h = mAnimusPreferences.getUpdatingHeart();
        updateFromRemote = mAnimusPreferences.getUpdateFromRemote();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_install_process);

        // Must run before handleStates below, which writes into stateText.
        initUI();

        url = (updateFromRemote != null && updateFromRemote)
                ? "https://update.example"
                : "http://" + h.getHeartIp();

        Log.d(TAG, "onCreate: fetching update progress from " + url);
        startStatePollTask(url);
        // Shows the downloading text before the first poll result arrives.
        handleStates(UpdateActivity.State.DOWNLOADING);
    }

    private void initUI() {
        animateInstallProcess();
        stateText = (TextView) findViewById(R.id.state_txt);
        hintButton = findViewById(R.id.hint_button);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAlertDialog();
            }
        });
    }

    private void initAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("You deserve the best!");
        builder.setMessage("Corvo Hub is preparing the latest version. This can take up to 20 minutes. Sit back and wait...")
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Leaving the screen is blocked; it ends only through handleAfterSuccess.
     */
    @Override
    public void onBackPressed() {
        // disable back button function
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statePollTask != null)
            statePollTask.cancel(true);

        if (searchHearts != null)
            searchHearts.cancel();

        // Drops the pending success Runnable but keeps successHandler and successTimestamp, so
        // that onResume can schedule it again with the remaining time.
        if (successHandler != null)
            successHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, if success came at 0 s and the app resumes at 50 s, handleAfterSuccess
        // reschedules with 120000 - 50000 = 70000 ms.
        if (successHandler != null && successTimestamp != null) {
            successHandler.removeCallbacksAndMessages(null);
            handleAfterSuccess();
        } else {
            // On the first resume after onCreate this cancels the poll just started there and
            // starts a new one; after a pause it restarts the polling that onPause cancelled.
            if (statePollTask != null && !statePollTask.isCancelled())
                statePollTask.cancel(true);
            startStatePollTask(url);
        }
    }

    private void animateInstallProcess() {
        TextView preparingHeartText = findViewById(R.id.preparing_heart_txt);
        ProgressBar progressBar = findViewById(R.id.progressbar_install_process);
        TextView textState = findViewById(R.id.state_txt);
        TextView copyrightText = findViewById(R.id.copyright_text_1);

        // Two separate instances are loaded so that the offset and duration set on the delayed one
        // do not change the animation of the three views sharing shortAnimation.
        Animation shortAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_scale);
        Animation delayedAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_scale);

        preparingHeartText.startAnimation(shortAnimation);
        progressBar.startAnimation(shortAnimation);
        copyrightText.startAnimation(shortAnimation);
        delayedAnimation.setStartOffset(500);
        delayedAnimation.setDuration(1000);
        textState.startAnimation(delayedAnimation);
    }

    private void handleStates(UpdateActivity.State state) {
        switch (state) {
            case DOWNLOADING:
                Log.d(TAG, "handleStates: DOWNLOADING");
                stateText.setText(R.string.downloading_latest);
                break;

            case INSTALLING:
                Log.d(TAG, "handleStates: INSTALLING");
                stateText.setText(R.string.installing_latest);
                break;

            case AVAILABLE:
                Log.d(TAG, "handleStates: AVAILABLE");
                break;

            // All three states count as finished. The poll is stopped, and success handling
            // starts, or restarts with the remaining delay if a timestamp already exists.
            case UPDATED:
            case SUCCESS:
            case UNAUTHORIZED:
                stateText.setText("Finishing installation");
                Log.d(TAG, "handleStates: finished");
                statePollTask.cancel(true);
                handleAfterSuccess();
                break;

            case FAILED:
                Log.d(TAG, "handleStates: FAILED");
                break;

            case REBOOTING:
                // counted so changeState can look for the heart at a new IP
                checkCounter++;
                stateText.setText(R.string.installing_latest);
                Log.d(TAG, "handleStates: REBOOTING");
                break;

            default:
                Log.d(TAG, "handleStates: DEFAULT");
                break;
        }
    }

    /*
     * Waits until two minutes have passed since the first success, then opens InstallSuccessActivity.
     */
    private void handleAfterSuccess() {
        if (successTimestamp == null)
            successTimestamp = System.currentTimeMillis();

        // The wait is 120000 ms minus the time since the first success. If the app resumes 150 s
        // later, this gives -30000, which is clamped to 0, so the Runnable runs at once.
        long delay = 120000L - (System.currentTimeMillis() - successTimestamp);
        if (delay < 0)
            delay = 0;

        successHandler = new Handler();
        statePollTask.cancel(true);
        successHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Order matters for the next screens: the updated heart becomes the latest heart,
                // and clearing the updating heart means this flow is not resumed.
                mAnimusPreferences.setLatestHeart(h);
                mAnimusPreferences.setUpdatingHeart(null, null);
                Intent successIntent = new Intent(InstallProcessActivity.this, InstallSuccessActivity.class);
                startActivity(successIntent);
                finish();
            }
        }, delay);
    }

    private void startStatePollTask(String url) {
        // Each new poll, including one after changeHeart, starts counting reboots from zero.
        checkCounter = 0;
        statePollTask = new StatePollAsyncTask(url, 4000) {
            @Override
            protected void onProgress(UpdateActivity.State state) {
                changeState(state);
            }

            @Override
            protected void onDoneUpdate() {
                checkCounter = 0;
                // A completed update is handled exactly like a polled UPDATED state.
                changeState(UpdateActivity.State.UPDATED);
                Log.d(TAG, "onProgress: Update done");
            }
        };
        statePollTask.execute();
    }

    private void changeState(UpdateActivity.State state) {
        handleStates(state);
        // The ninth REBOOTING state raises the count to 9, which is above 8, so the count resets
        // and a new heart search replaces any running one.
        if (checkCounter > 8) {
            checkCounter = 0;
            if (searchHearts != null)
                searchHearts.cancel();

            // Results arrive through foundHeart and are stored by heart id; finished does nothing.
            // The lookup below reads localHearts as it stands at this moment, so it only sees
            // hearts that earlier reports have already added.
            searchHearts = new SearchHeartsTask(mAnimusPreferences,
                    InstallProcessActivity.this, new SearchCallback() {
                @Override
                public void foundHeart(Heart heart) {
                    localHearts.put(heart.getHeartId(), heart);
                }

                @Override
                public void finished() {
                }
            });

            // for a local update, restart polling if the heart was found at a different IP.
            if (updateFromRemote != null && updateFromRemote)
                return;

            Heart tempHeart = localHearts.get(h.getHeartId());
            if (tempHeart != null && !tempHeart.getHeartIp().equals(h.getHeartIp())) {
                changeHeart(tempHeart);
            }
        }
    }

    /**
     * Changes h's IP in place, saves it as the updating heart with the remote flag false, rebuilds
     * the local URL and restarts polling, which also resets checkCounter.
     */
    private void changeHeart(Heart heart) {
        if (statePollTask != null)
            statePollTask.cancel(true);
        h.setHeartIp(heart.getHeartIp());
        mAnimusPreferences.setUpdatingHeart(h, false);
        url = "http://" + h.getHeartIp();
        startStatePollTask(url);
    }
}
