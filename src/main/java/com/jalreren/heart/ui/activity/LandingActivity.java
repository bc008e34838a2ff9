/*
 * Entry screen for users who are not yet known, with buttons for registration and login and links
 * to the terms and privacy pages. On each start it checks preferences for a user with an id and
 * stored sessions. If both are there, it jumps straight to MyHomeActivity and closes itself, and
 * meanwhile refreshes the RAS token in the background. If that refresh is rejected, the stored
 * user and sessions are replaced with empty ones and the login screen is opened. Preferences are
 * created in onCreate, which always runs before onStart reads them.
 */
package com.jalreren.heart.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalreren.heart.Configs;
import com.jalreren.heart.R;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.AuthInterface;
import com.jalreren.heart.utils.AnimusPreferences;

public class LandingActivity extends AppCompatActivity {

    private static final String TAG = "LandingActivity";
    private Context context = this;

    private ConstraintLayout parent;
    private Button newUserBtn;
    private Button existingUserBtn;
    private TextView privacyPolicy;
    private TextView termsOfService;

    /**
     * Assigned in onCreate. onStart and the asynchronous auth callbacks both read and write the
     * stored user and sessions through it.
     */
    AnimusPreferences mAnimusPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // This unconditional portrait request is replaced further down by the one chosen from
        // portrait_only, so the resource decides the final orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initUI();

        mAnimusPreferences = new AnimusPreferences(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        User cachedUser = mAnimusPreferences.getUser();
        final UserSessions sessions = mAnimusPreferences.getUserSessions();
        // All three conditions must hold to skip the landing screen. A missing user, a user
        // without an id, or missing sessions leaves the buttons on screen.
        if (cachedUser != null && cachedUser.getId() != null && sessions != null) {
            // The request is asynchronous, and this activity is started away from and finished
            // right after it. The callbacks can therefore run after this screen is gone, and they
            // act only on preferences and new activities.
            AnimusCloudAPI.authenticateToRAS(sessions, new AuthInterface() {
                @Override
                public void onSuccess(Token token) {
                    // Updates the same sessions object read from preferences and writes it back,
                    // so other stored session fields are kept.
                    sessions.setRasToken(token.token);
                    sessions.setRasTokenExpire(token.expire);
                    mAnimusPreferences.setSessions(sessions);
                }

                @Override
                public void onUnAuthorized() {
                    Log.d(TAG, "unathenticated from ras");
                    // Stores fresh empty objects instead of the old ones, so later reads no longer
                    // see a logged-in user.
                    mAnimusPreferences.setSessions(new UserSessions());
                    mAnimusPreferences.setUser(new User());

                    Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                    // LoginActivity in the task, so login ends up on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                @Override
                public void onError(String s) {
                    // Errors are only logged: the stored token is left unchanged and the user
                    // stays on the home screen.
                    Log.d(TAG, "failed ras auth" + s);
                }
            });
            // Runs without waiting for the RAS result, so a cached user always reaches the home
            // screen first.
            startActivity(new Intent(this, MyHomeActivity.class));
            finish();
        }
    }

    /**
     * Binds the views and wires each one to open its screen with a slide transition. None of them
     * finishes this activity, so Back returns to the landing screen.
     */
    private void initUI() {
        parent = findViewById(R.id.root_landing);

        newUserBtn = findViewById(R.id.l_new_user);
        existingUserBtn = findViewById(R.id.l_already_user);
        termsOfService = findViewById(R.id.l_terms_of_service);
        privacyPolicy = findViewById(R.id.l_privacy_policy);

        newUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, RegistrationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        existingUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, ForeignAccessActivity.class);
                // URL_KEY tells ForeignAccessActivity which page to load; the privacy link below
                // differs only in the URL.
                intent.putExtra(ForeignAccessActivity.URL_KEY, Configs.URL_TERM_OF_SERVICE);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, ForeignAccessActivity.class);
                intent.putExtra(ForeignAccessActivity.URL_KEY, Configs.URL_PRIVACY_POLICY);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }
}
