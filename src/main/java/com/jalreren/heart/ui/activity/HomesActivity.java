/*
 * Shows a list of homes behind a fade-in. initUI fills the list from four hardcoded names through
 * an ArrayAdapter that uses li_home rows, adds an li_home_new footer and attaches the click
 * handlers. A home row click and the logout button only show toasts. The footer's inner
 * li_new_home layout opens SearchHeartActivity without finishing this screen. The subtext is
 * hidden and the list gets a top margin when the list has any row.
 */
package com.jalreren.heart.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalreren.heart.R;
import com.jalreren.heart.utils.helper.Helper;

import java.util.ArrayList;
import java.util.List;

public class HomesActivity extends AppCompatActivity {
    /**
     * Assigned during construction; this is valid because the activity is itself the Context used
     * later for the animation, the adapter and the toasts.
     */
    private Context context = this;

    private List<String> homeNames;

    private TextView header, subText;
    private ConstraintLayout homeRoot, liHome, liNewHome;
    private ListView homesList;
    private View liHomeLayout, liNewHomeLayout;
    private TextView homeName;
    private Button logoutButton;
    private Animation fadeIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homes);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        initUI();
    }

    private void initUI() {
        homeRoot = (ConstraintLayout) findViewById(R.id.home_root);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        homeRoot.startAnimation(fadeIn);

        // The list content is fixed in code, so every launch shows the same four homes in this
        // order.
        homeNames = new ArrayList<>();
        homeNames.add("City Apartment");
        homeNames.add("Lake House");
        homeNames.add("Summer Cabin");
        homeNames.add("Garden");

        header = (TextView) findViewById(R.id.homes_header);
        subText = (TextView) findViewById(R.id.homes_subtext);
        homesList = (ListView) findViewById(R.id.homes_list);
        logoutButton = (Button) findViewById(R.id.homes_logout);

        // These are inflated without a parent. The visible rows come from the adapter, which
        // inflates li_home on its own; the new-home row is added below the list.
        liHomeLayout = getLayoutInflater().inflate(R.layout.li_home, null);
        liNewHomeLayout = getLayoutInflater().inflate(R.layout.li_home_new, null);
        liHome = (ConstraintLayout) liHomeLayout.findViewById(R.id.li_home);
        liNewHome = (ConstraintLayout) liNewHomeLayout.findViewById(R.id.li_new_home);
        homeName = (TextView) liHomeLayout.findViewById(R.id.li_home_name);

        // The adapter inflates li_home for each row and writes each name into its li_home_name
        // TextView.
        ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.li_home, R.id.li_home_name, homeNames);
        // ListView wraps the adapter so that the footer row is appended after the adapter's rows.
        homesList.addFooterView(liNewHomeLayout);
        homesList.setAdapter(adapter);

        // getCount includes the footer row, so here it is 4 names plus 1 footer, which gives 5,
        // and this branch is taken.
        if (homesList.getCount() != 0) {
            subText.setVisibility(View.GONE);
            Helper.setMargins(homesList, 0, 30, 0, 0);
        }

        homesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Toast.makeText(context, "Entering Home", Toast.LENGTH_SHORT).show();
            }
        });

        // The listener sits on the inner li_new_home layout of the footer, so taps on that layout
        // open the search screen; the activity stays on the back stack.
        liNewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomesActivity.this, SearchHeartActivity.class);
                startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Logging out", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
