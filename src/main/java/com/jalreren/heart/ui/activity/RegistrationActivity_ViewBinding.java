/*
 * ButterKnife binding for RegistrationActivity that wires only the back button to onBackClick and
 * keeps that view so unbind can remove its listener.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class RegistrationActivity_ViewBinding implements Unbinder {
  private RegistrationActivity target;

  private View view2131361904;

  public RegistrationActivity_ViewBinding(RegistrationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RegistrationActivity_ViewBinding(final RegistrationActivity target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException at bind time if the layout has no btn_back.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClick'");
    view2131361904 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    RegistrationActivity target = this.target;
    // A second unbind throws; the first clears the target and the back button's listener.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;


    view2131361904.setOnClickListener(null);
    view2131361904 = null;
  }
}
