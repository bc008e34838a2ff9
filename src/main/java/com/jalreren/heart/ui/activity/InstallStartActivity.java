/*
 * Starts an update of the latest saved heart. onCreate reads that heart from AnimusPreferences,
 * builds a HeartAPI for it and animates the screen in, and the start button calls
 * triggerAutoUpdateAsync. On the no-argument success the heart is saved as the updating heart with
 * the remote flag false, and InstallProcessActivity replaces this screen and reads those
 * preferences. On error a non-cancelable alert closes the activity when its OK button is pressed.
 */
package com.jalreren.heart.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.api.BasicInterface;
import com.jalreren.heart.service.api.HeartAPI;
import com.jalreren.heart.utils.AnimusPreferences;
import com.google.gson.JsonElement;

public class InstallStartActivity extends AppCompatActivity {

    private AnimusPreferences mAnimusPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_start);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Button buttonStart = (Button) findViewById(R.id.button_start);
        mAnimusPreferences = new AnimusPreferences(this);
        // The heart is read once here; the API keeps targeting it for every click.
        final Heart heart = mAnimusPreferences.getLatestHeart();
        final HeartAPI api = new HeartAPI(heart);

        animateInstallStart();

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.triggerAutoUpdateAsync(new BasicInterface() {
                    @Override
                    public void onSuccess() {
                        startInstall();
                    }

                    // This variant does nothing, so only the no-argument success leads to
                    // startInstall.
                    @Override
                    public void onSuccess(JsonElement element) {
                    }

                    @Override
                    public void onError(String error) {
                        errorStarting();
                    }
                });
            }
        });
    }

    private void startInstall() {
        // Reads the latest heart from preferences again. The false flag makes
        // InstallProcessActivity poll the heart's local address instead of the remote URL.
        mAnimusPreferences.setUpdatingHeart(mAnimusPreferences.getLatestHeart(), false);
        Intent installProcessIntent = new Intent(this, InstallProcessActivity.class);
        startActivity(installProcessIntent);
        finish();
    }

    private void errorStarting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Failed starting");
        builder.setMessage("Could not start the update process. Please check your connection and try again.")
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Cancelling the alert and then finishing returns the user to the previous
                    // screen on the back stack.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void animateInstallStart(){
        LinearLayout llLivingEasier = findViewById(R.id.living_easier_container);
        TextView copyrightText = findViewById(R.id.copyright_text_0);
        Button btnStart = findViewById(R.id.button_start);

        Animation shortAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_scale);
        Animation delayedAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_upwards);

        llLivingEasier.startAnimation(shortAnimation);
        copyrightText.startAnimation(shortAnimation);
        delayedAnimation.setStartOffset(500);
        btnStart.startAnimation(delayedAnimation);

    }

}
