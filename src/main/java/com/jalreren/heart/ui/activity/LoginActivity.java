/*
 * Presents a login form, checks that both fields are filled, then runs a chain of callbacks:
 * AnimusCloudAPI.login yields a session, getUserInfo fetches the user, and both are saved in
 * AnimusPreferences before authenticateToRAS tries to add a RAS token. Every outcome of the RAS
 * step moves on to MyHomeActivity and closes this screen. A failure in login or user lookup closes
 * the progress dialog and shows an alert instead. Every callback that touches the UI first checks
 * isDestroyed, because a reply can arrive after the activity is gone.
 */
package com.jalreren.heart.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.AuthInterface;
import com.jalreren.heart.service.api.LoginInterface;
import com.jalreren.heart.service.api.UserInfoInterface;
import com.jalreren.heart.utils.AnimusPreferences;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

public class LoginActivity extends AppCompatActivity {

    private static String TAG = "LoginActivity";

    private TextInputLayout usernameLayout;
    private EditText username;
    private TextInputLayout passwordLayout;
    private EditText password;
    private Button forgotPasswordBtn, loginBtn;

    /**
     * Store for the session and user; it is created in onCreate and written only from the login
     * callbacks.
     */
    AnimusPreferences mAnimusPreferences;
    private Gson gson;

    private String forgotPasswordUrl = "https://www.homehub.example/users/password/new";

    /**
     * Field initializers run during construction, so this already holds the activity itself;
     * loginFailed builds its alert with it.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();
        setContentView(R.layout.activity_login);

        // A boolean resource chooses the orientation, so configuration-qualified resource folders
        // can decide it per device.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Must run before the field reset and the click listener below, because both use the views
        // that initUI looks up.
        initUI();

        // reset fields to empty
        username.setText("");
        password.setText("");

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Created after the listener is set, but no click can be delivered before onCreate
        // returns, so login always sees it.
        mAnimusPreferences = new AnimusPreferences(this);
    }

    private void login() {

        // The emptiness check below uses the untrimmed text, so a username of three spaces passes
        // the check and is then sent as an empty string after trim.
        final String username = this.username.getText().toString();
        final String password = this.password.getText().toString();

        if (!username.isEmpty() && !password.isEmpty()) {
            // The dialog is indeterminate and cancelable; cancelling it only hides it and does not
            // stop the request.
            final ProgressDialog dialog = ProgressDialog.show(this, "", this.getString(R.string.logging_in_please_wait), true, true);
            AnimusCloudAPI.login(username.trim(), password.trim(), new LoginInterface() {
                @Override
                public void onSuccess(final UserSessions session) {
                    // The user lookup runs only after login succeeds, and it reuses the session
                    // that login returned.
                    AnimusCloudAPI.getUserInfo(session, new UserInfoInterface() {
                        @Override
                        public void onSuccess(User user) {
                            // Returning here also skips saving the session, so nothing is stored
                            // if the activity was destroyed while waiting.
                            if (isDestroyed()) return;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.d(TAG, "auth user: " + gson.toJson(user));
                            // The user id is copied onto the session before it is saved, so the
                            // stored session carries it.
                            session.setUserId(user.getId());
                            // The session is saved now and again in loginSuccess once it has a RAS
                            // token.
                            mAnimusPreferences.setSessions(session);
                            mAnimusPreferences.setUser(user);
                            loginSuccess(session);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            if (isDestroyed()) return;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            loginFailed(errorMessage);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    if (isDestroyed()) return;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    loginFailed(errorMessage);
                }
            });
        } else {
            // Both fields are checked on their own so both errors can show at once.
            if (username.isEmpty()) {
                this.username.setError(this.getString(R.string.email_cannot_empty));
            }
            if (password.isEmpty()) {
                this.password.setError(this.getString(R.string.password_cannot_empty));
            }
        }
    }

    /**
     * This step never blocks entry: only a successful reply adds the RAS token, and the other two
     * outcomes keep the session saved earlier without one.
     */
    private void loginSuccess(final UserSessions session) {
        AnimusCloudAPI.authenticateToRAS(session, new AuthInterface() {
            @Override
            public void onSuccess(Token token) {
                session.setRasToken(token.token);
                session.setRasTokenExpire(token.expire);
                mAnimusPreferences.setSessions(session);
                goToMyHomes();
            }

            @Override
            public void onUnAuthorized() {
                Log.d(TAG, "unauthenticated from ras");
                goToMyHomes();
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "failed ras auth" + errorMessage);
                goToMyHomes();
            }
        });
    }

    private void goToMyHomes() {
        // Finishing removes the login screen from the back stack, so Back from the homes screen
        // does not return here.
        startActivity(new Intent(LoginActivity.this, MyHomeActivity.class));
        finish();
    }

    private void loginFailed(String errorMessage) {
        // The alert cannot be cancelled, so only the OK button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.could_not_login);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initUI() {
        usernameLayout = (TextInputLayout) findViewById(R.id.ip_textview_layout);
        username = (EditText) findViewById(R.id.log_username);
        passwordLayout = (TextInputLayout) findViewById(R.id.log_password_layout);
        password = (EditText) findViewById(R.id.log_password);
        forgotPasswordBtn = (Button) findViewById(R.id.log_forgot_pass);
        loginBtn = (Button) findViewById(R.id.log_login);

        // The done action only hides the keyboard and does not start a login; returning false for
        // other actions leaves them to the default handling.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // The forgot-password screen replaces this one, and the transition override after finish
        // applies the slide animation to that switch.
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startForgotPass = new Intent(LoginActivity.this,ForgotPasswordActivity.class);
                startActivity(startForgotPass);
                LoginActivity.this.finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }
}
