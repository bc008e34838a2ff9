/*
 * Shows the IP of a discovered heart, which arrives as a ConnectionSettings extra under
 * FOUND_HEART, together with an enter button. Enter checks the IP with UrlUtil.isHeartIPv4. If it
 * passes, the settings are stored through Helper and LocalAccessActivity opens with a slide
 * transition. Otherwise a dialog asks the user to unplug the heart, and its OK button goes back to
 * SearchHeartActivity; both routes finish this activity.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalreren.heart.R;
import com.jalreren.heart.utils.connection.ConnectionSettings;
import com.jalreren.heart.utils.helper.Helper;
import com.jalreren.heart.utils.helper.UrlUtil;

public class FoundHeartActivity extends AppCompatActivity {
    private final String TAG = "FoundHeartActivity";
    private TextView ipText;
    private Button enterButton;
    /**
     * Extra key under which the launching intent must put the ConnectionSettings.
     */
    public static final String FOUND_HEART = "FOUND_HEART";
    private ConnectionSettings mCs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_found);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Precondition: the launching intent carries a ConnectionSettings under FOUND_HEART,
        // because the cast and the getIp calls below depend on it.
        mCs = (ConnectionSettings) getIntent().getExtras().get(FOUND_HEART);
        ipText = (TextView) findViewById(R.id.heart_found_ip);
        enterButton = (Button) findViewById(R.id.heart_found_enter);

        ipText.setText("IP: " + mCs.getIp());
        Log.d(TAG, "onCreate, ip: " + mCs.getIp());

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(): ENTER");
                // The IP is checked on click rather than in onCreate, so an address that will be
                // rejected is still displayed first.
                if (UrlUtil.isHeartIPv4(mCs.getIp())) {
                    Helper.storeConnectionSettings(mCs);

                    Intent intent = new Intent(FoundHeartActivity.this, LocalAccessActivity.class);
                    startActivity(intent);
                    finish();
                    // Called right after finish so that the slide animation applies to the switch
                    // into LocalAccessActivity.
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    new MaterialDialog.Builder(FoundHeartActivity.this)
                            .title(R.string.heart_error)
                            .content(R.string.unplug_heart)
                            .positiveText(R.string.ok_btn)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Finishing here means that returning from the search screen
                                    // does not come back to this result.
                                    Intent intent = new Intent(FoundHeartActivity.this, SearchHeartActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
        Helper.adjustTopImage(this);
    }

}
