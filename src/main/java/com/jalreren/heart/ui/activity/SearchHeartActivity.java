/*
 * Searches for hearts and lists each new one as it is reported, letting the user open one or
 * switch to manual entry. onCreate builds the list and animations, then calls startSearching.
 * After a delay, startSearching creates a SearchHeartsTask whose callback sends found hearts to
 * foundHeart and the end of a search to doneSearching. foundHeart updates the shared foundHearts
 * list on the UI thread. If that list is still empty, doneSearching offers to keep looking or add
 * manually. onPause drops pending posts, cancels the task and sets isClosing, which onResume uses
 * to start a fresh search.
 */
package com.jalreren.heart.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.callback.SearchCallback;
import com.jalreren.heart.tasks.SearchHeartsTask;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.helper.CircularAnimation;
import com.jalreren.heart.utils.helper.HeartListAdapter;
import com.jalreren.heart.utils.helper.UrlUtil;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

public class SearchHeartActivity extends AppCompatActivity {

    private final String TAG = SearchHeartActivity.class.getSimpleName();

    /**
     * The activity itself, used as the context for the list adapter and for the error dialog in
     * the item click handler.
     */
    private Context context = SearchHeartActivity.this;

    private HeartListAdapter listAdapter;
    /**
     * Backing list of listAdapter; entries are only ever added, and each addition shows up after
     * notifyDataSetChanged.
     */
    private ArrayList<Heart> foundHearts;

    private ImageView magnifyingGlass;
    private LinearLayout listHeader;
    private ListView heartListView;
    private TextView foundStatus;
    private TextView addManually;

    private Animation circular;
    private Animation fadeIn;

    private SearchHeartsTask searchTask;
    private AnimusPreferences mAnimusPreferences;

    /**
     * True from onPause until the next onResume; it stops doneSearching from showing its dialog
     * while paused and tells onResume to restart the search.
     */
    private boolean isClosing;

    /**
     * Created in onCreate on the main thread, so the delayed search post runs there; onPause
     * clears everything queued on it.
     */
    private Handler handler;

    @BindView(R.id.shimmer_view_container)
    ShimmerFrameLayout shimmerViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_heart);
        ButterKnife.bind(this);

        isClosing = false;

        // The portrait_only resource picks a fixed orientation; when it is false the screen is
        // locked to landscape rather than left free to rotate.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        initUI();
        mAnimusPreferences = new AnimusPreferences(this);
        handler = new Handler();

        // isClosing is false at this point, so the onResume that follows onCreate does not post a
        // second search.
        startSearching();
    }

    /**
     * Posts a new task after 2000 ms. It runs again from the "keep looking" dialog and on resuming
     * after a pause, replacing searchTask, and each call adds another pending post.
     */
    private void startSearching() {

        // Start the search task after a short delay
        Runnable searchTaskRunnable = new Runnable() {
            @Override
            public void run() {
                // Both callbacks hand off to the activity; foundHeart moves its own work onto the
                // UI thread.
                searchTask = new SearchHeartsTask(mAnimusPreferences, SearchHeartActivity.this, new SearchCallback() {
                    @Override
                    public void foundHeart(Heart foundHeart) {
                        SearchHeartActivity.this.foundHeart(foundHeart);
                    }

                    @Override
                    public void finished() {
                        SearchHeartActivity.this.doneSearching();
                    }
                });
            }
        };

        // If onPause runs before these 2000 ms pass, it removes this post, so no task is created.
        handler.postDelayed(searchTaskRunnable, 2000);

    }

    private void lockOrientation () {
        // Same orientation rule as onCreate.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            Log.i("TAG", "portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            Log.i("TAG", "landscape");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void initUI () {
        magnifyingGlass = findViewById(R.id.sh_magnifying_glass);
        listHeader = findViewById(R.id.sh_list_header);
        heartListView = findViewById(R.id.sh_list);
        foundStatus = findViewById(R.id.sh_found_hearts);
        addManually = findViewById(R.id.sh_add_manually);

        foundHearts = new ArrayList<>();
        // The adapter wraps foundHearts itself, so new hearts are added to that list and the
        // adapter is notified instead of being rebuilt.
        listAdapter = new HeartListAdapter(context, R.layout.li_found_heart, foundHearts);
        heartListView.setAdapter(listAdapter);
        circular = new CircularAnimation(this.magnifyingGlass, 70.0f);

        // How long the animation should last in ms
        circular.setDuration(3000);

         /* 0 means the animation will only be played once
          * INFINITE means the animation will run forever
          */
        circular.setRepeatCount(Animation.INFINITE);

        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // Start the animations
        magnifyingGlass.startAnimation(circular);
        listHeader.startAnimation(fadeIn);
        addManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddManually();
            }
        });
    }

    /**
     * Finishes after starting manual entry so that back navigation does not return to this search.
     */
    private void startAddManually () {
        startActivity(new Intent(SearchHeartActivity.this, AddHeartManuallyActivity.class));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_heart, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isClosing = true;
        if (shimmerViewContainer != null) {
            shimmerViewContainer.stopShimmerAnimation();
        }
        if (handler != null) {
            // A null token removes every callback and message on this handler, including a search
            // post that has not run yet.
            handler.removeCallbacksAndMessages(null);
        }
        // searchTask stays null until the first delayed post has run.
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A search that onPause stopped starts again.
        if (isClosing) startSearching();
        isClosing = false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu selections are left to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Linear scan by heartId; stored entries whose id is null are skipped, so they never count as
     * a match.
     */
    private boolean heartAlreadyFound (Heart foundHeart) {
        for (Heart heart : foundHearts) {
            if (heart.getHeartId() == null) {
                continue;
            }
            if (heart.getHeartId().equals(foundHeart.getHeartId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * synchronized covers only the posting of the Runnable; the list work runs later on the UI
     * thread, one update at a time.
     */
    private synchronized void foundHeart(final Heart heart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "serviceFound, by fetching rest: " + heart.toJsonString());
                // The status text is set before the duplicate check, so a repeated report also
                // updates it.
                foundStatus.setText(R.string.found_hearts);

                if (heartAlreadyFound(heart)) {
                    return; //We already have this heart listed
                }
                foundHearts.add(heart);
                listAdapter.notifyDataSetChanged();

                if (shimmerViewContainer != null) {
                    // Right after an add the list has at least one entry, so the first new heart
                    // stops and hides the shimmer for good.
                    if (foundHearts.size() > 0) {
                        // shimmer doesn't stops automatically
                        shimmerViewContainer.stopShimmerAnimation();
                        shimmerViewContainer.setVisibility(View.GONE);
                    }
                }

                // The listener is set again for each new heart, and each time it replaces the
                // previous one with the same behavior.
                heartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                        Heart heart = (Heart) parent.getItemAtPosition(position);
                        // Only an IPv4 address counts as openable: the heart is saved, marked as
                        // latest, and OpenAHeartActivity replaces this screen with a slide
                        // transition.
                        if (UrlUtil.isHeartIPv4(heart.getHeartIp())) {
                            mAnimusPreferences.addOrUpdateHeart(heart);
                            mAnimusPreferences.setLatestHeart(heart);
                            Intent intent = new Intent(SearchHeartActivity.this, OpenAHeartActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        } else {
                            // For any other address an error dialog appears, and its OK button
                            // restarts this activity as a new instance with an empty list.
                            System.out.println("IPv6 heart is probably in weird state, reboot");
                            new MaterialDialog.Builder(context)
                                    .title(R.string.heart_error)
                                    .titleColor(getResources().getColor(R.color.bootstrap_brand_danger))
                                    .content(R.string.unplug_heart)
                                    .contentColor(getResources().getColor(R.color.footerBlue))
                                    .positiveText(R.string.ok_btn)
                                    .positiveColor(getResources().getColor(R.color.primaryBlue))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            Intent intent = new Intent(SearchHeartActivity.this, SearchHeartActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });
    }

    synchronized private void doneSearching() {
        // The dialog appears only when nothing was found, the activity has not been paused and its
        // window has focus; otherwise the end of a search is ignored.
        if (foundHearts.isEmpty() && !isClosing && hasWindowFocus()) {

            new MaterialDialog.Builder(SearchHeartActivity.this)
                    .title(R.string.hmm)
                    .titleColor(getResources().getColor(R.color.primaryBlue))
                    .content(R.string.no_heart_check_wifi)
                    .contentColor(getResources().getColor(R.color.footerBlue))
                    .positiveText(R.string.keep_looking_btn)
                    .positiveColor(getResources().getColor(R.color.primaryBlue))
                    .negativeText(R.string.find_manually_btn)
                    .negativeColor(getResources().getColor(R.color.primaryBlue))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Keep looking posts another delayed search, replacing searchTask once
                            // it runs.
                            startSearching();
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            // Find manually closes the dialog first, then leaves through
                            // startAddManually.
                            startAddManually();
                        }
                    })
                    .show();
        }
    }
}
