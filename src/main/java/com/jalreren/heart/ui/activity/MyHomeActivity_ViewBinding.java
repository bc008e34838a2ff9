/*
 * Connects MyHomeActivity's annotated fields and click handlers to its views: the constructor
 * looks up the required views by id and attaches debouncing click listeners. unbind reverses this
 * and can run only once.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class MyHomeActivity_ViewBinding implements Unbinder {
  private MyHomeActivity target;

  private View view7f0a040d;

  private View view7f0a03f9;

  public MyHomeActivity_ViewBinding(MyHomeActivity target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  public MyHomeActivity_ViewBinding(final MyHomeActivity target, View source) {
    this.target = target;

    View view;
    // Fails if the view is missing, and the description string names the field in the error.
    target.heartRecyclerView = Utils.findRequiredViewAsType(source, R.id.heart_recycler_view, "field 'heartRecyclerView'", RecyclerView.class);
    target.noHomesText = Utils.findRequiredViewAsType(source, R.id.homes_subtext, "field 'noHomesText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.log_out_textview, "method 'onLogoutClick'");
    // The view is kept so that unbind can detach its listener.
    view7f0a040d = view;
    // The debouncing listener drops rapid repeat clicks, so one burst of taps triggers logout
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLogoutClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.li_new_home, "method 'onNewHomeClick'");
    view7f0a03f9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewHomeClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MyHomeActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.heartRecyclerView = null;
    target.noHomesText = null;

    view7f0a040d.setOnClickListener(null);
    view7f0a040d = null;
    view7f0a03f9.setOnClickListener(null);
    view7f0a03f9 = null;
  }
}
