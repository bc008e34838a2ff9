/*
 * Single-field screen for adding a heart by IP address. The add button and the keyboard's done
 * action both call tryFindHeart. That method shows a searching icon with a beat animation, hides
 * the keyboard and probes the typed IP on port 80 through FindByIpHelper. Both outcomes are
 * handled on the UI thread. Failure shows a toast and error texts on this same screen, leaving the
 * input ready for another try. A help link opens an external web page.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.callback.FindByIpCallback;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.findByIp.FindByIpHelper;
import com.jalreren.heart.utils.helper.Helper;

/**
 * Another manual-entry screen. It probes the typed IP and, on success, stores the heart as the
 * latest one and restarts the task at local access.
 */
public class AddManuallyActivity extends AppCompatActivity {

    final private String TAG = "AddManuallyActivity";

    private EditText mIpInput;
    private TextView mFindIpButton;
    private Button mAddIpButton;
    private ImageView mTopIcon;
    /**
     * mTextView and mTitleView are looked up in tryFindHeart, not onCreate, and stay null until
     * the first search; the failure callback relies on that lookup having run.
     */
    private TextView mTextView;
    private TextView mTitleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_manually);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // get references
        mIpInput = (EditText) findViewById(R.id.add_manually_input);
        mAddIpButton = (Button) findViewById(R.id.add_manually_add_button);
        mTopIcon = (ImageView) findViewById(R.id.add_manually_top_icon);

        // Input takes half of the screen width
        int scaledWidth = (int) (Helper.getScreenWidth(this) * 0.5);
        // If getScreenWidth reports 1080 pixels, the input is set to 540 pixels wide; this happens
        // before the first layout pass, so the new width is used.
        mIpInput.getLayoutParams().width = scaledWidth;


        mAddIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick()");
                tryFindHeart();
            }
        });


        mIpInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keycode, KeyEvent event) {
                Log.d(TAG, "onKey, keycode: " + keycode + ", DoneKey: " + EditorInfo.IME_ACTION_DONE);
                // keycode receives the editor action id; only the done action starts a search, and
                // returning false leaves other actions to default handling.
                if(keycode == EditorInfo.IME_ACTION_DONE) {
                    tryFindHeart();
                    return true;
                }
                return false;
            }
        });


        mFindIpButton = (TextView) findViewById(R.id.add_manually_where_can_i_find_text);
        mFindIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick()");

                // ACTION_VIEW hands the help page to an outside browser app rather than an in-app
                // web view.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/wiki/display/AHK/Find+IP"));
                startActivity(i);
            }
        });

        Helper.adjustTopImage(this);
    }

    private void tryFindHeart() {
        // Icon, animation and keyboard change before the probe starts, so the screen shows the
        // search state while it waits.
        mTopIcon.setImageDrawable(getDrawable(R.drawable.icon_searchmanually));
        mTextView = (TextView) findViewById(R.id.add_manually_instruction_text);
        mTitleView = (TextView) findViewById(R.id.add_manually_title);
        animateTopIcon();

        hideSoftKeyboard();
        // An empty field sends an empty string to the helper; no format check is done here.
        String ip = "" + mIpInput.getText();

        Log.d(TAG, "tryFindHeart(), ip: " + ip);

        int port = 80;

        FindByIpHelper.findByIp(ip, port, new FindByIpCallback() {
            @Override
            public void foundService(final Heart heartSettings) {
                AddManuallyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The heart is stored and marked latest before LocalAccessActivity starts,
                        // so it is already saved when the next screen opens.
                        AnimusPreferences preferences = new AnimusPreferences(AddManuallyActivity.this);
                        preferences.addOrUpdateHeart(heartSettings);
                        preferences.setLatestHeart(heartSettings);
                        Intent i = new Intent(getApplicationContext(), LocalAccessActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every earlier activity of the task, so
                        // Back from local access does not come back to this entry flow.
                        i.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                        // The transition is set right after finish so it replaces the default exit
                        // animation.
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }
                });
            }

            @Override
            public void didNotFindService() {
                AddManuallyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AddManuallyActivity.this, "Could not find any heart on the IP you specified.", Toast.LENGTH_LONG).show();
                        // The input is left as typed, so the user can correct it and search again.
                        mTopIcon.setImageDrawable(getDrawable(R.drawable.ic_x));
                        mTextView.setText(R.string.check_your_ip_again);
                        mTitleView.setText(getString(R.string.could_not_find_any_heart));
                    }
                });

            }
        }, this);
    }


    private void animateTopIcon() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.heart_beat);
        mTopIcon.startAnimation(anim);
    }


    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mIpInput.getWindowToken(), 0);
    }
}
