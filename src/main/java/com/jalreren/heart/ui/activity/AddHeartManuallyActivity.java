/*
 * Lets the user type a heart's IP address, probe it and save it. An input filter keeps the text a
 * partial dotted quad whose numbers stay at or below 255. The search button probes that IP on port
 * 80 one second later through FindByIpHelper, and the callback switches the screen between the
 * input layout and the found layout. A found heart is held in foundHeartSettings until the enter
 * button stores it in AnimusPreferences and opens OpenAHeartActivity. Each new search clears that
 * field first, so enter and back act on the latest result only.
 */
package com.jalreren.heart.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.callback.FindByIpCallback;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.findByIp.FindByIpHelper;

public class AddHeartManuallyActivity extends AppCompatActivity {

    @BindView(R.id.header_subtitle)
    TextView subtitleTextView;

    @BindView(R.id.layout_input_ip)
    LinearLayout layoutInputIp;

    @BindView(R.id.layout_found_ip)
    LinearLayout layoutFoundIp;

    @BindView(R.id.btn_search)
    Button btnSearch;

    @BindView(R.id.btn_enter)
    Button btnEnter;

    @BindView(R.id.edt_ip)
    EditText ipEditText;

    @BindView(R.id.heart_ip_textview)
    TextView hearthIpTextView;

    @BindView(R.id.heart_name_textview)
    TextView heartNameTextView;

    private AnimusPreferences mAnimusPreferences;
    /**
     * Null until a search succeeds; enter acts only when it is set, back only when it is not.
     */
    private Heart foundHeartSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_heart_manually);
        ButterKnife.bind(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mAnimusPreferences = new AnimusPreferences(this);
        filterIpEditText(ipEditText);
    }

    @OnClick(R.id.where_can_find_text_view)
    public void onIPClickLink() {
        Intent i = new Intent(this,ForeignAccessActivity.class);

        i.putExtra(ForeignAccessActivity.URL_KEY, "https://docs.example/wiki/display/AHK/Find+IP");
        startActivity(i);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @OnClick(R.id.btn_search)
    public void onSearchClick() {
        final String ip = ipEditText.getText() + "";
        foundHeartSettings = null;

        subtitleTextView.setText(R.string.searching);
        // Disabling the button blocks a second probe while one is pending; only the not-found
        // branch re-enables it.
        btnSearch.setClickable(false);
        btnSearch.setBackground(ContextCompat.getDrawable(this, R.drawable.button_disabled));

        final FindByIpCallback ipCallback = new FindByIpCallback() {
            @Override
            public void foundService(final Heart heartSettings) {
                // Both branches post their view changes with runOnUiThread, so views are touched
                // on the UI thread whichever thread the helper reports from.
                runOnUiThread(() -> {
                    subtitleTextView.setText(R.string.found_heart);
                    layoutInputIp.setVisibility(View.GONE);
                    layoutFoundIp.setVisibility(View.VISIBLE);
                    hearthIpTextView.setText(heartSettings.getHeartIp());
                    heartNameTextView.setText(heartSettings.getHeartName());
                    subtitleTextView.setTextColor(ContextCompat.getColor(AddHeartManuallyActivity.this,R.color.text_grey));
                    btnEnter.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.GONE);
                    btnSearch.setBackground(ContextCompat.getDrawable(AddHeartManuallyActivity.this, R.drawable.button_disabled));
                    foundHeartSettings = heartSettings;
                });
            }

            @Override
            public void didNotFindService() {
                runOnUiThread(() -> {
                    subtitleTextView.setText(R.string.no_heart_found);
                    subtitleTextView.setTextColor(ContextCompat.getColor(AddHeartManuallyActivity.this,R.color.text_red));
                    layoutInputIp.setVisibility(View.VISIBLE);
                    layoutFoundIp.setVisibility(View.GONE);
                    btnEnter.setVisibility(View.GONE);
                    btnSearch.setVisibility(View.VISIBLE);
                    btnSearch.setClickable(true);
                    btnSearch.setBackground(ContextCompat.getDrawable(AddHeartManuallyActivity.this, R.drawable.button_big_blue));
                });
            }
        };

        final int port = 80;

        // Handler() binds to the looper of this click's thread, so findByIp is called on the UI
        // thread after 1000 ms while the searching subtitle is shown.
        new Handler().postDelayed(() -> {
            FindByIpHelper.findByIp(ip, port, ipCallback, AddHeartManuallyActivity.this);
        }, 1000);
    }

    @OnClick(R.id.btn_enter)
    public void onEnterClick() {
        if (foundHeartSettings != null) {
            // The heart is saved, then marked as latest, before OpenAHeartActivity starts and this
            // screen finishes.
            mAnimusPreferences.addOrUpdateHeart(foundHeartSettings);
            mAnimusPreferences.setLatestHeart(foundHeartSettings);
            startActivity(new Intent(this, OpenAHeartActivity.class));
            finish();
        }
    }

    @OnClick(R.id.btn_back)
    public void onBackClick() {
        // Back closes the screen only while no heart has been found; after a success it is
        // ignored.
        if (foundHeartSettings == null) {
            this.finish();
        }
    }

    private EditText filterIpEditText(EditText editText) {
        // An InputFilter returns null to accept the edit as typed and an empty string to reject
        // it.
        InputFilter ipFilter = (source, start, end, dest, dstart, dend) -> {
            // Deletions insert nothing, so they are accepted without checking the resulting text.
            if(end <= start)
                return null;
            String sourceContent = dest.toString();
            // Rebuilds the text as it would read after the edit: typing 2 at the end of 192.168.1.
            // gives 192.168.1.2.
            String newContent = sourceContent.substring(0, dstart) + source.subSequence(start, end) + sourceContent.substring(dend);

            // The pattern allows one to four groups of one to three digits separated by dots, with
            // an optional trailing dot, so 10. is accepted mid-typing but a fifth group or 1234 is
            // not.
            if(newContent.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                // Groups are checked numerically: 192.300 passes the pattern, but 300 is above
                // 255, so the edit is rejected. split drops a trailing empty group, so 10. parses
                // without error.
                String[] split = newContent.split("\\.");
                for(int i = 0; i < split.length; i++) {
                    int val = Integer.valueOf(split[i]);
                    if (val > 255)
                        return "";
                }
                return null;
            } else {
                return "";
            }

        };
        editText.setFilters(new InputFilter[]{ipFilter});
        return editText;
    }
}
