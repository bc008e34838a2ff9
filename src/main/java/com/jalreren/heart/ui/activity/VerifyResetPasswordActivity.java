/*
 * Second step of a password reset. The user enters a code, which is sent to AnimusCloudAPI for
 * checking while a progress dialog shows. On success the code is passed to SetNewPasswordActivity
 * and this screen closes; on error an alert says the code was wrong. ButterKnife binds the field
 * and click handlers in onCreate.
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

public class VerifyResetPasswordActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate, and null before that call.
     */
    @BindView(R.id.edt_code)
    EditText codeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_reset_password);
        ButterKnife.bind(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @OnClick(R.id.btn_submit)
    public void submitToken() {
        String code = codeEditText.getText().toString();

        // An empty code sets an inline error on the field and sends no request.
        if (code == null || code.isEmpty()) {
            codeEditText.setError(getString(R.string.code_cannot_empty));
            return;
        }

        // An indeterminate dialog with no title; each of the three callbacks cancels it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_please_wait), true);

        AnimusCloudAPI.verifyResetPasswordToken(code, new BasicInterface() {
            @Override
            public void onSuccess() {
                // Only the no-argument onSuccess moves on; onSuccess with a result just closes the
                // dialog.
                VerifyResetPasswordActivity.this.onSuccess();
                progressDialog.cancel();
            }

            @Override
            public void onSuccess(JsonElement result) {
                progressDialog.cancel();
            }

            @Override
            public void onError(String errorMsg) {
                VerifyResetPasswordActivity.this.onError(errorMsg);
                progressDialog.cancel();
            }
        });
    }

    /**
     * Reads the field again and passes its current text as the "code" extra. finish removes this
     * screen from the back stack.
     */
    private void onSuccess() {
        String code = codeEditText.getText().toString();

        Intent intent = new Intent(VerifyResetPasswordActivity.this, SetNewPasswordActivity.class);
        intent.putExtra("code", code);
        startActivity(intent);
        finish();
    }

    /**
     * Shows fixed strings; errorMsg is not displayed. The alert can only be closed with its OK
     * button.
     */
    private void onError(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.code_was_incorrect);
        builder.setMessage(R.string.code_incorrect_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens ForgotPasswordActivity and finishes this screen, instead of returning to whatever
     * started it.
     */
    @OnClick(R.id.btn_back)
    public void onBackClick() {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
        finish();
    }
}
