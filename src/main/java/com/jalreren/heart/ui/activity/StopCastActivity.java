/*
 * Stops casting and goes back to local access. It ends any current cast session, cancels
 * notification 99, then opens LocalAccessActivity and finishes without showing a layout of its
 * own.
 */
package com.jalreren.heart.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

public class StopCastActivity extends AppCompatActivity {

    private static final String TAG = "CastActivity";

    private final int NOTIF_ID = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate: " + getIntent().getStringExtra("started_from"));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        SessionManager mSessionManager = CastContext.getSharedInstance(this).getSessionManager();


        if (mSessionManager.getCurrentSession() != null) {
            // Passing true also stops casting on the receiver, not just this device's connection
            // to it.
            mSessionManager.endCurrentSession(true);
        }

        if (notificationManager != null) {
            // Only notification 99 is cancelled; this activity posts no notification itself.
            notificationManager.cancel(NOTIF_ID);
        }
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(StopCastActivity.this, LocalAccessActivity.class);
        startActivity(intent);
        finish();
    }
}
