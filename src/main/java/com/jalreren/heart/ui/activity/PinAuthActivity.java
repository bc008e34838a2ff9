/*
 * Runs a PIN check for the Heart last saved in preferences before local access is allowed. Opening
 * the screen at once asks the server to send a PIN to the admin, and the resend button repeats
 * that request. On submit, the code goes to the server with the stored user sessions. A returned
 * token is written onto the shared heart object, which is saved as both a known Heart and the
 * latest one before LocalAccessActivity replaces this screen. One progress dialog serves both
 * requests and is closed by the callback that answers, with failures shown through onFailedVerify.
 */
package com.jalreren.heart.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.User;
import com.jalreren.heart.service.api.AuthInterface;
import com.jalreren.heart.service.api.HeartAPI;
import com.jalreren.heart.service.api.HeartInterface;
import com.jalreren.heart.service.api.UserInfoInterface;
import com.jalreren.heart.utils.AnimusPreferences;

public class PinAuthActivity extends AppCompatActivity {
    private static final String TAG = "PinAuthActivity";
    private AnimusPreferences mAnimusPreferences;
    /**
     * Read from preferences in onCreate; the PIN callbacks change this same object and then
     * persist it.
     */
    private Heart heart;
    private HeartAPI api;

    @BindView(R.id.edt_code)
    EditText codeEditText;
    /**
     * Shared and non-cancelable, so the user cannot close it; the callbacks dismiss it, directly
     * or through onFailedVerify.
     */
    ProgressDialog dialog;
    @BindView(R.id.masked_email)
    TextView email_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_auth);
        ButterKnife.bind(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // When portrait_only is false the screen is forced to landscape, not left free to
            // rotate.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Stays blank until resendToken's success callback fills in the admin's email.
        email_container.setText("");

        mAnimusPreferences = new AnimusPreferences(this);
        heart = mAnimusPreferences.getLatestHeart();
        this.api = new HeartAPI(heart);

        // The dialog has to exist before resendToken below, which shows it straight away.
        dialog = new ProgressDialog(this);
        dialog.setTitle("");
        dialog.setMessage(getString(R.string.loading_please_wait));
        dialog.setCancelable(false);
        resendToken();
    }

    @OnClick(R.id.btn_submit)
    public void submitToken() {
        String tokenEntered = codeEditText.getText().toString();
        // An empty field stops here with an error on the input, and no request is sent.
        if (tokenEntered == null || tokenEntered.isEmpty()) {
            codeEditText.setError(getString(R.string.code_cannot_empty));
            return;
        }
        dialog.show();
        api.authenticateWithPinAsync(mAnimusPreferences.getUserSessions(),
                tokenEntered, new AuthInterface() {
                    @Override
                    public void onSuccess(Token token) {
                        dialog.dismiss();

                        // Token and expiry are copied onto the stored heart, and it is marked not
                        // LITE and locally reachable.
                        heart.setLocalAuthToken(token.token);
                        heart.setExpiryDate(token.expire);

                        heart.setIsLITE(false);
                        heart.setLocalReachable(true);

                        // With no fingerprint saved yet, one more request fetches the Heart's
                        // info, and only its fingerprint is kept. The heart is saved only after
                        // that reply, so if this request fails nothing from this sign-in reaches
                        // preferences.
                        if (null == heart.getFingerprint()) {
                            api.getHeartInfoAsync(new HeartInterface() {
                                @Override
                                public void onSuccess(Heart heartInfo) {
                                    heart.setFingerprint(heartInfo.getFingerprint());
                                    // setLatestHeart makes this the record that onCreate reads
                                    // back the next time the screen opens.
                                    mAnimusPreferences.addOrUpdateHeart(heart);
                                    mAnimusPreferences.setLatestHeart(heart);
                                    Intent intent = new Intent(PinAuthActivity.this, LocalAccessActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onError(String s, Throwable throwable) {
                                    onFailedVerify("Failed", "Could not open Heart. " + s);
                                }

                            }, 10);
                        }
                        else {
                            mAnimusPreferences.addOrUpdateHeart(heart);
                            mAnimusPreferences.setLatestHeart(heart);
                            Intent intent = new Intent(PinAuthActivity.this, LocalAccessActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }

                    @Override
                    public void onUnAuthorized() {
                        // A rejected code leaves the user on this screen so they can try again.
                        onFailedVerify("Sorry", "The PIN code you entered was incorrect. Please check your code again.");
                    }

                    @Override
                    public void onError(String error) {
                        // The server's error text goes only to the debug log; the user sees a
                        // fixed message.
                        Log.d(TAG, "Failed to verify pin. " + error);
                        onFailedVerify("Failed", "Could not verify the PIN. Try again.");
                    }
                });
    }

    public void onSuccess() {
        Intent intent = new Intent(this, LocalAccessActivity.class);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.resend_pin_btn)
    public void resendToken() {
        dialog.show();

        api.sendPinToAdminAsync(mAnimusPreferences.getUserSessions(),
                mAnimusPreferences.getUser(), new UserInfoInterface() {
                    @Override
                    public void onSuccess(User admin) {

                        // The reply can arrive after the activity is destroyed; returning here
                        // avoids touching its views or showing dialogs for it.
                        if (isDestroyed()) {
                            return;
                        }

                        if (dialog != null && dialog.isShowing()) dialog.dismiss();

                        email_container.setText(admin.getEmail());
                        Toast.makeText(PinAuthActivity.this, "PIN was sent to admin", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        if (isDestroyed()) {
                            return;
                        }

                        if (null != dialog && dialog.isShowing()) dialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(PinAuthActivity.this);
                        builder.setTitle("Failed!");
                        builder.setMessage("Could not send the PIN to admin. Try again and if it doesn't succeed contact admin.")
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
    }


    /**
     * Closes the progress dialog if it is showing, then shows a non-cancelable alert whose OK
     * button only closes it, so the user stays on this screen.
     */
    private void onFailedVerify(String title, String message) {
        if(null != dialog && dialog.isShowing()) dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(PinAuthActivity.this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @OnClick(R.id.btn_back)
    public void onBackClick() {
        // Opens MyHomeActivity explicitly and finishes, instead of relying on the back stack.
        Intent intent = new Intent(this, MyHomeActivity.class);
        startActivity(intent);
        finish();
    }
}
