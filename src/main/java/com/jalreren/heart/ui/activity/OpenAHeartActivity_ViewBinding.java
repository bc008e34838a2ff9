/*
 * ButterKnife view binding for OpenAHeartActivity. The constructors look up progressBarContent in
 * the decor view, or in the given view, and assign it to pb; the lookup fails if the view is
 * missing or has the wrong type. unbind clears pb and throws if it is called a second time.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class OpenAHeartActivity_ViewBinding implements Unbinder {
  private OpenAHeartActivity target;

  public OpenAHeartActivity_ViewBinding(OpenAHeartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public OpenAHeartActivity_ViewBinding(OpenAHeartActivity target, View source) {
    this.target = target;

    target.pb = Utils.findRequiredViewAsType(source, R.id.progressBarContent, "field 'pb'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    OpenAHeartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pb = null;
  }
}
