/*
 * Collects a username, email, password, password confirmation and acceptance of the terms, then
 * registers the account through AnimusCloudAPI. validate checks every field before any request is
 * made. On success the returned user, or an empty User when the reply has no body, is saved to
 * preferences, and LoginActivity replaces this screen. The terms text gets tappable links that
 * open inside ForeignAccessActivity. Views are looked up by hand in initUI; ButterKnife here only
 * wires the back button.
 */
package com.jalreren.heart.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalreren.heart.R;
import com.jalreren.heart.model.User;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.BasicInterface;
import com.jalreren.heart.utils.AnimusPreferences;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.regex.Pattern;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class RegistrationActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so anonymous callbacks can build toasts, dialogs and intents with
     * it.
     */
    private Context context = this;

    private CheckBox termsCb;
    private TextInputLayout emailLayout;
    private TextInputLayout userNameLayout;
    private TextInputLayout passwordLayout;
    private EditText userName;
    private EditText email;
    private EditText password;
    private EditText passwordConfirm;
    private TextView termsTv;
    private TextView newsTv;
    private Button registerBtn;

    private Gson gson;

    private AnimusPreferences mAnimusPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        mAnimusPreferences = new AnimusPreferences(this);

        setContentView(R.layout.activity_registration);
        // Binds only onBackClick; every other view is found in initUI, which must run before
        // registerBtn gets its listener.
        ButterKnife.bind(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Init Views
        initUI();

        // Listener for btn
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void initUI() {
        // Init vars
        emailLayout = (TextInputLayout)findViewById(R.id.reg_email_layout);
        email = (EditText)findViewById(R.id.reg_email);
        userNameLayout = (TextInputLayout)findViewById(R.id.ip_textview_layout);
        userName = (EditText)findViewById(R.id.reg_username);
        passwordLayout = (TextInputLayout)findViewById(R.id.log_password_layout);
        password = (EditText)findViewById(R.id.reg_password);
        passwordConfirm = (EditText)findViewById(R.id.password_confirm_edit);
        termsTv = (TextView)findViewById(R.id.reg_tv_privacy);
        termsCb = (CheckBox)findViewById(R.id.reg_pp_checkbox);
        registerBtn = (Button)findViewById(R.id.reg_register);

        // The checkbox label is blanked, and termsTv shows the terms wording with its links
        // instead.
        termsCb.setText("");
        termsTv.setClickable(true);
        termsTv.setMovementMethod(BetterLinkMovementMethod.newInstance());
        BetterLinkMovementMethod.linkify(Linkify.ALL, termsTv)
            .setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
                @Override
                public boolean onClick(TextView textView, String url) {
                    // Open a webview accordingly to url
                    Intent intent = new Intent(RegistrationActivity.this, ForeignAccessActivity.class);
                    // Linkify builds a pattern link's URL by putting the scheme argument in front
                    // of the matched text, so the spans added below carry an address followed by
                    // the matched words. These contains checks cut such a URL back to the bare
                    // address. Any other URL passes through unchanged.
                    if (url.contains("https://myvendor.example/en/privacy_policy")) url = "https://myvendor.example/en/privacy_policy";
                    if (url.contains("https://myvendor.example/en/developer_agreement")) url = "https://myvendor.example/en/developer_agreement";
                    intent.putExtra(ForeignAccessActivity.URL_KEY, url);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    // Returning true marks the tap as handled, so the movement method takes no
                    // default action for the link.
                    return true;
                }
            }).setOnLinkLongClickListener(new BetterLinkMovementMethod.OnLinkLongClickListener() {
                // Long presses on links are consumed and do nothing.
                @Override
                public boolean onLongClick(TextView textView, String url) {
                    // Do nothing
                    return true;
                }
            });
            // Adds spans for the two exact phrases after the general linkify call; if a phrase is
            // absent from termsTv's text, no link is made for it.
            Linkify.addLinks(termsTv, Pattern.compile("Terms of Service"), "https://myvendor.example/en/developer_agreement");
            Linkify.addLinks(termsTv, Pattern.compile("Privacy Policy"), "https://myvendor.example/en/privacy_policy");
    }

    private void register() {
        // Data to register
        String username = userName.getText().toString();
        String emailData = email.getText().toString();
        String passwordData = password.getText().toString();
        String confirmPasswordData = passwordConfirm.getText().toString();

        if (validate()) {
            // The last two arguments make the spinner indeterminate and cancelable, so the user
            // can dismiss it while the request goes on; each callback cancels it first.
            ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.registering_please_wait), true, true);
            AnimusCloudAPI.register(username, emailData, passwordData, confirmPasswordData, new BasicInterface() {
                @Override
                public void onSuccess(JsonElement response) {
                    dialog.cancel();
                    // Gson maps the JSON reply onto User, which is stored as the current user.
                    User user = gson.fromJson(response, User.class);
                    mAnimusPreferences.setUser(user);
                    goToLogin();
                }

                @Override
                public void onSuccess() {
                    dialog.cancel();
                    // A success with no body still stores a fresh, empty User.
                    mAnimusPreferences.setUser(new User());
                    goToLogin();
                }

                @Override
                public void onError(String error) {
                    dialog.cancel();
                    registerFailed(error);
                }

            });
        }
    }

    /**
     * Finishing after opening LoginActivity means back from login does not return here.
     */
    private void goToLogin() {
        Toast.makeText(context, R.string.register_success, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The error text is not shown; the alert uses fixed string resources.
     */
    private void registerFailed(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.register_failed);
        builder.setMessage(R.string.register_failed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean validate() {
        String username = userName.getText().toString();
        String emailData = email.getText().toString();
        String passwordData = password.getText().toString();
        String confirmPasswordData = passwordConfirm.getText().toString();
        boolean tosChecked = termsCb.isChecked();

        boolean valid = true;
        // Every check runs even after one fails, so all field errors appear together; the method
        // returns true only if none was set.
        if(!tosChecked) {
            termsCb.setError(getString(R.string.please_accept_term));
            valid = false;
        }
        if (username == null || username.isEmpty()) {
            userName.setError(getString(R.string.user_name_empty));
            valid = false;
        }
        if(emailData == null || emailData.isEmpty()) {
            email.setError(getString(R.string.email_cannot_empty));
            valid = false;
        }
        if(passwordData == null || passwordData.isEmpty()) {
            password.setError(getString(R.string.password_cannot_empty));
            valid = false;
        }
        if(confirmPasswordData == null || confirmPasswordData.isEmpty()) {
            passwordConfirm.setError(getString(R.string.confirm_password_cannot_empty));
            valid = false;
        }
        // Checked only when both passwords are non-empty, so an empty field shows just its own
        // error.
        if(!confirmPasswordData.isEmpty() && !passwordData.isEmpty() && !passwordData.equals(confirmPasswordData)) {
            passwordConfirm.setError(getString(R.string.confirm_password_not_match));
            valid = false;
        }
        // The trimmed email needs one or more letters, digits, plus signs, underscores, dots or
        // dashes, then an at sign, then at least one character: "a.b@c" passes, while "a b@c" and
        // "@c" fail.
        if(!emailData.isEmpty() && !emailData.trim().matches("^[A-Za-z0-9+_.-]+@(.+)$")) {
            email.setError(getString(R.string.email_not_valid));
            valid = false;
        }

        return valid;
    }

    @OnClick(R.id.btn_back)
    public void onBackClick() {
        // Just finishes, returning to the screen that started registration.
        finish();
    }
}
