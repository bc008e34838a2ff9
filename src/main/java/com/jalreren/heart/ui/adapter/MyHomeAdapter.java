/*
 * Shows a list of hearts in a RecyclerView, with one item_home row per heart. The ViewHolder fills
 * in each row's name, status text, background and cloud icon. A click records the heart as the
 * latest heart and opens OpenAHeartActivity. A long click reveals the remove icon for three
 * seconds, and the remove icon asks for confirmation before deleting the heart locally and
 * unlinking it through AnimusCloudAPI. The adapter and its inner holders share one list and one
 * AnimusPreferences, and a removal changes both.
 */
package com.jalreren.heart.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.BasicInterface;
import com.jalreren.heart.ui.activity.OpenAHeartActivity;
import com.jalreren.heart.utils.AnimusPreferences;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Home custom view adapter.
 */

public class MyHomeAdapter extends RecyclerView.Adapter<MyHomeAdapter.ViewHolder> {

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    /**
     * This is the same list object the caller passed in, not a copy, so removeHeart below also
     * shrinks the caller's list.
     */
    private ArrayList<Heart> mHeartArrayList;

    /**
     * Opened on the activity; the holders use it to store the chosen latest heart, delete a heart
     * and read the sessions for the unlink call.
     */
    public AnimusPreferences mAnimusPreferences;

    public MyHomeAdapter(Activity activity, ArrayList<Heart> list) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mHeartArrayList = list;
        mAnimusPreferences = new AnimusPreferences(mActivity);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the row's layout params.
        View view = mInflater.inflate(R.layout.item_home, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Heart heartAt = mHeartArrayList.get(position);
        // A null entry is skipped, so the holder keeps whatever it showed before.
        if (heartAt != null) {
            holder.bindView(heartAt, position);

        }
    }


    @Override
    public int getItemCount() {
        return mHeartArrayList.size();
    }

    /**
     * Non-static, so it can reach mActivity, mAnimusPreferences and mHeartArrayList and call the
     * adapter's notifyDataSetChanged.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.li_home)
        ConstraintLayout homeView;
        @BindView(R.id.li_home_name)
        TextView homeName;
        @BindView(R.id.li_home_icon)
        ImageView homeIcon;
        @BindView(R.id.icon_cloud)
        ImageView cloudIcon;
        @BindView(R.id.text_updating)
        TextView textUpdating;
        @BindView(R.id.icon_remove)
        ImageView removeIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields, which stay null until this runs, so it must come before
            // any bindView call.
            ButterKnife.bind(this, itemView);
        }

        /**
         * Every view state is set again on each bind because holders are recycled, which also
         * hides a remove icon left showing by an earlier long click.
         */
        public void bindView(Heart heart, int position) {

            homeName.setText(heart.getHeartName());
            removeIcon.setVisibility(View.GONE);

            // When isLITE is true the label shows the fixed text "Installing..."; when false the
            // label is hidden.
            if (!heart.isLITE()) {
                textUpdating.setVisibility(View.GONE);
            } else {
                textUpdating.setText("Installing...");
                textUpdating.setVisibility(View.VISIBLE);
            }

            //Default to local
            homeView.setBackgroundResource(R.drawable.gradient_home_local);

            // Online gives the rounded gradient and the cloud-on icon. Offline but locally
            // reachable gives the rounded gradient and cloud-off. Offline and unreachable keeps
            // the local gradient and cloud-off.
            if (heart.isOnline()) {
                homeView.setBackgroundResource(R.drawable.gradient_rounded);
                cloudIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_cloud_on));
            } else {
                cloudIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_cloud_off));
                if(heart.isLocalReachable()){
                    homeView.setBackgroundResource(R.drawable.gradient_rounded);
                }
            }

            // Returning true consumes the long press, so the click listener does not fire for it
            // as well.
            homeView.setOnLongClickListener(view -> {
                onHomeLongClick();
                return true;
            });

            // The lambda captures this bind's heart, and a later bind replaces the listener, so a
            // recycled holder acts on its newest heart.
            homeView.setOnClickListener(view -> onHomeClick(heart));

            removeIcon.setOnClickListener(view -> {
                Context context = view.getContext();
                onRemoveClick(context, heart);

            });
        }

        /**
         * The intent carries no extras; the chosen heart travels only as the stored latest heart,
         * and the current activity is finished after starting the new one.
         */
        private void onHomeClick(Heart heart) {
            mAnimusPreferences.setLatestHeart(heart);
            Intent intent = new Intent(mActivity, OpenAHeartActivity.class);
            mActivity.startActivity(intent);
            mActivity.finish();
        }

        private void onHomeLongClick() {

            homeView.setAlpha(0.5f);
            removeIcon.setVisibility(View.VISIBLE);

            // The no-argument Handler uses the calling thread's looper, here the main thread that
            // delivered the long click, so the restore runs on the UI thread 3000 ms later.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    //Restore the item after 3 seconds.
                    homeView.setAlpha(1);
                    removeIcon.setVisibility(View.GONE);
                }
            }, 3000);


        }

        private void onRemoveClick(Context context, Heart heart) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.remove_this_home);
            // The heart name is put into the string resource first and the result is parsed as
            // HTML. Because the dialog is not cancelable, only Yes or No closes it.
            builder.setMessage(Html.fromHtml(String.format(context.getString(R.string.remove_home_message), heart.getHeartName())))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeHeart(heart);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * The local removal runs first and without conditions: the heart is dropped from
         * preferences by id and from the shared list, and the rows refresh before the server call.
         * An unlinkHeart error only shows a toast and does not put the heart back.
         */
        private void removeHeart(Heart heart) {
            mAnimusPreferences.removeHeart(heart);
            mHeartArrayList.remove(heart);
            notifyDataSetChanged();
            // An indeterminate dialog with an empty title; each of the three callbacks below
            // cancels it.
            ProgressDialog dialog = ProgressDialog.show(
                    mActivity,
                    "",
                    mActivity.getString(R.string.loading_please_wait), true
            );
            AnimusCloudAPI.unlinkHeart(mAnimusPreferences.getUserSessions(), heart, new BasicInterface() {
                @Override
                public void onSuccess() {

                    dialog.cancel();
                    notifyDataSetChanged();
                    // Going through runOnUiThread shows the toast on the UI thread, whichever
                    // thread the callback runs on.
                    mActivity.runOnUiThread(new Runnable() {

                        public void run() {
                              Toast.makeText(mActivity, String.format(mActivity.getString(R.string.heart_removed), heart.getHeartName()), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(JsonElement json) {
                    // This overload only closes the dialog, with no toast and no refresh.
                    dialog.cancel();
                }

                @Override
                public void onError(String error) {
                    dialog.cancel();
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mActivity, String.format(mActivity.getString(R.string.heart_remove_error), heart.getHeartName()), Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            });
        }
    }
}
