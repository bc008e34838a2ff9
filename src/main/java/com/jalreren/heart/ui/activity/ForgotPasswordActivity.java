/*
 * Lets a user ask for a password reset by email. onCreate picks an orientation from a resource
 * flag and binds the views through ButterKnife. The send click validates the typed address, shows
 * a blocking progress dialog and calls AnimusCloudAPI.forgotPassword. The no-argument success
 * callback opens VerifyResetPasswordActivity and finishes, and the error callback shows a fixed
 * failure alert. Each of the three callbacks cancels the progress dialog, and the back click
 * returns to LoginActivity.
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

public class ForgotPasswordActivity extends AppCompatActivity {
    @BindView(R.id.edt_email)
    EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Must run after setContentView so that edt_email, btn_send and btn_back exist in the
        // inflated layout; it fills emailEditText and attaches the @OnClick methods.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_send)
    public void onSendClick() {
        String email = emailEditText.getText().toString();
        // validate reads the field again and sets the error text on it itself, so this branch only
        // has to stop the request.
        if (!validate()) {
            return;
        }

        // The dialog is indeterminate and has an empty title; it stays up until one of the
        // callbacks below cancels it.
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                getString(R.string.loading_please_wait), true);

        AnimusCloudAPI.forgotPassword(email, new BasicInterface() {
            @Override
            public void onSuccess() {
                onSubmitSuccess();
                dialog.cancel();
            }

            // The success that carries a JsonElement only closes the dialog; only the no-argument
            // onSuccess moves on to the verification screen.
            @Override
            public void onSuccess(JsonElement element) {
                dialog.cancel();
            }

            @Override
            public void onError(String error) {
                onSubmitError(error);
                dialog.cancel();
            }
        });
    }

    private void onSubmitSuccess() {
        final Intent forgotPasswordIntent = new Intent(this, VerifyResetPasswordActivity.class);
        startActivity(forgotPasswordIntent);
        finish();
    }

    /**
     * The alert cannot be dismissed by tapping outside it, so its OK button is the only way out,
     * and its title and message come from fixed string resources.
     */
    private void onSubmitError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.failed);
        builder.setMessage(R.string.reset_password_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts a fresh LoginActivity and finishes this one, rather than relying on the back stack.
     */
    @OnClick(R.id.btn_back)
    public void onBackClick() {
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    private boolean validate() {
        boolean valid = true;

        String email = emailEditText.getText().toString();

        if (email == null || email.isEmpty()) {
            valid = false;
            emailEditText.setError(getString(R.string.email_cannot_empty));
        }

        // The isEmpty guard keeps an empty field from also getting the format error, so it shows
        // only the "cannot be empty" message.
        if (!email.isEmpty() &&
                !email.trim().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
            valid = false;
            emailEditText.setError(getString(R.string.email_not_valid));
        }

        return valid;
    }
}
