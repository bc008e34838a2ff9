/*
 * Portrait screen offering two ways forward: one button opens SearchHeartActivity, the other
 * RemoteAccessActivity, each stacked on top of this screen. As an AnimusActivity it overrides the
 * heart availability hooks. Once a heart becomes available it moves on to LocalAccessActivity and
 * finishes itself, so Back does not return here.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalreren.heart.R;
import com.jalreren.heart.ui.activity.base.AnimusActivity;

public class AccessTypeActivity extends AnimusActivity {

    /**
     * Returned by getTag for the base class.
     */
    final private String TAG = AccessTypeActivity.class.getSimpleName();

    private Button remoteAccessButton;
    private Button findAnotherButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_access_type);

        // References must be resolved before setupButtons, which attaches listeners to them.
        getReferences();
        setupButtons();

    }

    private void setupButtons() {

        findAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button finishes this activity, so Back from the next screen returns
                // here.
                Intent i = new Intent(AccessTypeActivity.this, SearchHeartActivity.class);
                startActivity(i);
            }
        });

        remoteAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AccessTypeActivity.this, RemoteAccessActivity.class);
                startActivity(i);
            }
        });
    }

    private void getReferences() {
        remoteAccessButton = (Button) findViewById(R.id.remote_access_button);
        findAnotherButton = (Button) findViewById(R.id.find_another_button);
    }

    @Override
    protected void onHeartBecameAvailable() {
        // Calling finish after startActivity removes this chooser from the back stack once local
        // access is possible.
        Intent i = new Intent(this, LocalAccessActivity.class);
        startActivity(i);
        finish();

    }

    @Override
    protected void onHeartBecameUnavailable() {

    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
