/*
 * Shows the install-success screen and plays entrance animations on its text and finish button.
 * Tapping finish opens either the remote-access screen or the open-a-heart screen, depending on a
 * flag stored in preferences, and always closes this screen. The screen orientation is locked to
 * portrait or landscape according to the portrait_only boolean resource.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalreren.heart.R;
import com.jalreren.heart.utils.AnimusPreferences;

public class InstallSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_success);
        // portrait_only comes from a resource, so each device configuration picks its own value; a
        // false value locks the screen to landscape.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Button finishBtn = findViewById(R.id.upd_finish_btn);

        // Declared final so the click listener can capture it; the flag is read when the button is
        // tapped, not when the screen is created.
        final AnimusPreferences animusPreferences = new AnimusPreferences(this);

        animateInstallSuccess();
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true flag leads to RemoteAccessActivity and a false one to OpenAHeartActivity;
                // finish() in both branches keeps Back from returning to this screen.
                if (animusPreferences.getUpdateFromRemote()) {
                    Intent intent = new Intent(InstallSuccessActivity.this, RemoteAccessActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(InstallSuccessActivity.this, OpenAHeartActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

    }

    /**
     * Looks the views up again rather than sharing onCreate's locals. A single fadeInScale
     * instance drives both text views, so they animate together.
     */
    public void animateInstallSuccess() {
        TextView installSuccessTV = findViewById(R.id.update_success);
        Button finishBtn = findViewById(R.id.upd_finish_btn);
        TextView copyrigth2TV = findViewById(R.id.copyright_text_2);

        Animation fadeInScale = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in_scale);
        Animation fadeInUpwards = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in_upwards);
        installSuccessTV.startAnimation(fadeInScale);
        copyrigth2TV.startAnimation(fadeInScale);
        // The 500 ms offset makes the finish button rise in half a second after the texts start
        // fading in.
        fadeInUpwards.setStartOffset(500);
        finishBtn.startAnimation(fadeInUpwards);
    }
}
