/*
 * Lets the user set a new password using a code passed in the launching Intent's extras. On submit
 * it checks that both fields are filled and shows a progress dialog. It then sends the password,
 * the confirmation and the code through AnimusCloudAPI.updateNewPassword. Either success callback
 * moves to the login screen, and an error shows a dialog whose OK button also goes there. Cancel
 * returns to the landing screen.
 */
package com.jalreren.heart.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalreren.heart.R;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.BasicInterface;
import com.google.gson.JsonElement;

import java.util.Objects;

public class SetNewPasswordActivity extends AppCompatActivity {

    @BindView(R.id.edt_password)
    EditText passwordEditText;

    @BindView(R.id.edt_confirm_password)
    EditText confirmPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        ButterKnife.bind(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @OnClick(R.id.btn_submit)
    public void onSubmitClick () {

        // Both values are sent exactly as typed; validate checks only that each one is non-empty.
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        if (!validate()) return;

        // requireNonNull throws NullPointerException when the Intent has no extras; a missing
        // "code" key gives null, which is passed on as is.
        final String code = Objects.requireNonNull(getIntent().getExtras()).getString("code");

        // Indeterminate progress dialog; each callback below cancels it after acting on the
        // result.
        ProgressDialog dialog = ProgressDialog.show(SetNewPasswordActivity.this, "", getString(R.string.loading_please_wait), true);

        AnimusCloudAPI.updateNewPassword(password, confirmPassword, code, new BasicInterface() {
            @Override
            public void onSuccess() {
                // Both success overloads end the same way, and the response body is ignored.
                SetNewPasswordActivity.this.onSuccess();
                dialog.cancel();
            }

            @Override
            public void onSuccess(JsonElement body) {
                SetNewPasswordActivity.this.onSuccess();
                dialog.cancel();
            }

            @Override
            public void onError(String error) {
                SetNewPasswordActivity.this.onError(error);
                dialog.cancel();
            }
        });
    }

    private boolean validate () {

        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        // There is no early return, so when both fields are empty each one shows its error at
        // once.
        boolean allGood = true;
        if (password == null || password.isEmpty()) {
            passwordEditText.setError(getString(R.string.password_cannot_empty));
            allGood = false;
        }
        if (confirmPassword == null || confirmPassword.isEmpty()) {
            confirmPasswordEditText.setError(getString(R.string.confirm_password_cannot_empty));
            allGood = false;
        }

        return allGood;
    }

    @OnClick(R.id.btn_cancel)
    public void onCancelClick () {

        // Finishes after opening the landing screen so this screen does not stay on the back
        // stack.
        Intent landingIntent = new Intent(this, LandingActivity.class);
        startActivity(landingIntent);
        finish();
    }


    /**
     * Go to the login screen
     */
    private void onSuccess() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void onError (String error) {
        // The error string is not shown; the message is a fixed resource, the dialog can be closed
        // only with OK, and OK takes the same login path as success.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.failed);
        b.setMessage(
                R.string.set_new_password_failed
        ).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onSuccess();
                        dialogInterface.cancel();
                    }
                });
        AlertDialog d = b.create();
        d.show();
    }
}
