/*
 * Wraps the given list in an ArrayAdapter. Each row is inflated from the layout id passed in,
 * which must contain TextViews li_found_heart_name and li_found_heart_ip, or the casts below fail.
 */
package com.jalreren.heart.utils.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;

import java.util.List;

/**
 * Rows of found Hearts, each with its name and IP.
 */
public class HeartListAdapter extends ArrayAdapter<Heart> {

    private final int resource;

    public HeartListAdapter(Context context, int resource, List<Heart> hearts) {
        super(context, resource, hearts);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one. attachToRoot is false because the
        // list adds the row itself.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Heart heart = getItem(position);
        ((TextView) row.findViewById(R.id.li_found_heart_name)).setText(heart.getHeartName());
        ((TextView) row.findViewById(R.id.li_found_heart_ip)).setText(heart.getHeartIp());
        return row;
    }
}
