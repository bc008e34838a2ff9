/*
 * Fills the activity's shimmerViewContainer by finding that id under the given root, which
 * defaults to the window's decor view. unbind clears that field and its own target, and throws
 * IllegalStateException if it is called again.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalreren.heart.R;
import com.facebook.shimmer.ShimmerFrameLayout;

public class SearchHeartActivity_ViewBinding implements Unbinder {
  private SearchHeartActivity target;

  @UiThread
  public SearchHeartActivity_ViewBinding(SearchHeartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchHeartActivity_ViewBinding(SearchHeartActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the view is missing or is not a ShimmerFrameLayout.
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchHeartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shimmerViewContainer = null;
  }
}
