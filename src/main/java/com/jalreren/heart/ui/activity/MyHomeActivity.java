/*
 * Shows the user's Hearts from AnimusPreferences in a RecyclerView, then refreshes them with two
 * separate cloud requests: one merges the heart list, the other updates online state. Local hearts
 * missing from the status reply are marked offline, and all of them go offline if that request
 * fails. A listener on the preferences rebuilds the adapter whenever the stored list changes; it
 * is registered in onCreate and removed in onDestroy. When a latest heart is stored,
 * OpenAHeartActivity opens at once on top of this screen. Logout clears the stored session, user
 * and latest heart, then opens LandingActivity.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalreren.heart.R;
import com.jalreren.heart.api.OnHeartListChange;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.BasicInterface;
import com.jalreren.heart.service.api.GetHeartsInterface;
import com.jalreren.heart.service.callback.SearchCallback;
import com.jalreren.heart.tasks.SearchHeartsTask;
import com.jalreren.heart.ui.adapter.MyHomeAdapter;
import com.jalreren.heart.utils.AnimusPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class MyHomeActivity extends AppCompatActivity {

    private static String TAG = "MyHomeActivity";

    @BindView(R.id.heart_recycler_view)
    RecyclerView heartRecyclerView;

    Gson gson;

    /**
     * The empty list is replaced in onCreate by the stored hearts, and the adapter displays
     * whatever list this field holds when it is built.
     */
    ArrayList<Heart> localHearts = new ArrayList<>();

    private AnimusPreferences mAnimusPreferences;

    MyHomeAdapter myHomeAdapter;
    @BindView(R.id.homes_subtext)
    TextView noHomesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_home);
        ButterKnife.bind(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        gson = new Gson();

        mAnimusPreferences = new AnimusPreferences(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        heartRecyclerView.setLayoutManager(linearLayoutManager);

        localHearts = mAnimusPreferences.getHearts();

        mAnimusPreferences.heartPath();

        // The empty-state text is only ever hidden here, never shown again in this class, so it
        // stays hidden even if the list later empties.
        if(localHearts.size() > 0) {
            noHomesText.setVisibility(View.GONE);
        }

        // Runs before the adapter exists; IP fixes from the search go to preferences rather than
        // straight to the adapter.
        checkForLITEHearts(localHearts, mAnimusPreferences);

        myHomeAdapter = new MyHomeAdapter(this, localHearts);
        heartRecyclerView.setAdapter(myHomeAdapter);

        // The two requests run independently, in no guaranteed order, and both write their results
        // to preferences.
        AnimusCloudAPI.getHearts(mAnimusPreferences.getUserSessions(), new GetHeartsInterface() {
            @Override
            public void onSuccess(ArrayList<Heart> hearts) {
                mAnimusPreferences.addOrUpdateHearts(hearts);
                myHomeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage, Throwable error) {
                // Errors here are only logged; the cached list stays on screen.
                error.printStackTrace();
                Log.i(TAG, errorMessage);
            }
        });

        AnimusCloudAPI.getHeartsStatus(mAnimusPreferences.getUserSessions(), new GetHeartsInterface() {
            @Override
            public void onSuccess(ArrayList<Heart> hearts) {
                // Hearts stored locally but missing from the status list are marked offline
                for (Heart heart : mAnimusPreferences.getHearts()) {
                    boolean found = false;
                    for (Heart remoteHeart : hearts) {
                        // Hearts match by cloudId when the local one has it, otherwise by heartId;
                        // a local heart with neither never matches, so it is always marked
                        // offline.
                        if (heart.getCloudId() != null ? heart.getCloudId().equals(remoteHeart.getCloudId()) : heart.getHeartId() != null && heart.getHeartId().equals(remoteHeart.getHeartId())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        heart.setOnline(false);
                        mAnimusPreferences.addOrUpdateHeart(heart);
                    }
                }

                // Merged after the offline marking, so hearts present in the reply take their
                // state from it.
                mAnimusPreferences.addOrUpdateHearts(hearts);
            }

            @Override
            public void onError(String errorMessage, Throwable error) {
                mAnimusPreferences.setAllOffline();
                error.printStackTrace();
                Log.i(TAG, errorMessage);
            }
        });

        mAnimusPreferences.registerHeartListListener(new OnHeartListChange() {
            @Override
            public void onChange(final ArrayList<Heart> hearts) {
                MyHomeActivity.this.localHearts = hearts;
                // Rebuilding is posted to the UI thread because the change callback may arrive on
                // another thread.
                MyHomeActivity.this.runOnUiThread(() -> {
                    myHomeAdapter = new MyHomeAdapter(MyHomeActivity.this, localHearts);
                    heartRecyclerView.setAdapter(myHomeAdapter);
                });
            }
        });

        // Opens the last-used heart straight away, leaving this list under it in the back stack.
        if (mAnimusPreferences.getLatestHeart() != null) {
            Intent heartLogin = new Intent(MyHomeActivity.this, OpenAHeartActivity.class);
            startActivity(heartLogin);
        }
    }

    /**
     * This function checks if the Heart's IP address has changed, in the case when a user is using the mobile app LITE configuration
     *
     * @param localHearts - The locally stored Hearts
     * @param mAnimusPreferences - The preferences holding the Hearts object
     */
    private void checkForLITEHearts(final ArrayList<Heart> localHearts, final AnimusPreferences mAnimusPreferences){
        // The loop scans the whole list without stopping early; one LITE heart is enough to start
        // the search.
        boolean foundLITEHearts = false;
        for(Heart heart: localHearts) {
            if(heart.isLITE()){
                foundLITEHearts = true;
            }
        }

        if(foundLITEHearts) {
            SearchHeartsTask myHomeSearchTask = new SearchHeartsTask(mAnimusPreferences, MyHomeActivity.this, new SearchCallback() {
                @Override
                public void foundHeart(Heart heart) {
                    // Each LITE heart whose heartId equals the found heart's takes its IP and is
                    // saved; LITE hearts are assumed to have a heartId.
                    for(Heart liteHeart : localHearts) {
                        if(liteHeart.isLITE() && liteHeart.getHeartId().equals(heart.getHeartId())) {
                            liteHeart.setHeartIp(heart.getHeartIp());
                            mAnimusPreferences.addOrUpdateHeart(liteHeart);
                        }
                    }
                }

                @Override
                public void finished() {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

          // onResume also runs right after onCreate, so on first start the adapter is built twice.
          localHearts = mAnimusPreferences.getHearts();
          myHomeAdapter = new MyHomeAdapter(MyHomeActivity.this, localHearts);
          heartRecyclerView.setAdapter(myHomeAdapter);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the single listener registered in onCreate.
        mAnimusPreferences.unRegisterHeartListListener();
    }

    @OnClick(R.id.log_out_textview)
    public void onLogoutClick(View view) {
        // The stored session is cleared only when logout succeeds; on error the user stays logged
        // in with no message shown.
        AnimusCloudAPI.logout(mAnimusPreferences.getUserSessions(), new BasicInterface() {
            @Override
            public void onSuccess() {
                clearSession();
            }

            @Override
            public void onSuccess(JsonElement jsonElement) {
                clearSession();
            }

            @Override
            public void onError(String errorMessage) {
            }
        });

    }

    private void clearSession() {
        // Empty objects are stored in place of the session and user rather than null, while the
        // latest heart is set to null.
        mAnimusPreferences.setSessions(new UserSessions());
        mAnimusPreferences.setUser(new User());
        mAnimusPreferences.setLatestHeart(null);
        // This activity is not finished, so it stays on the back stack under LandingActivity.
        startActivity(new Intent(MyHomeActivity.this, LandingActivity.class));
    }

    @OnClick(R.id.li_new_home)
    public void onNewHomeClick(View view) {
        startActivity(new Intent(MyHomeActivity.this, SearchHeartActivity.class));
    }
}
