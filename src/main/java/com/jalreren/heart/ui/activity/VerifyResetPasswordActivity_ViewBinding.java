/*
 * Connects a VerifyResetPasswordActivity to its layout. The constructor finds the code input and
 * the submit and back buttons, stores the input on the activity, and attaches debounced click
 * listeners that call submitToken and onBackClick. unbind undoes all of this and can succeed only
 * once.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class VerifyResetPasswordActivity_ViewBinding implements Unbinder {
  private VerifyResetPasswordActivity target;

  private View view7f0a0075;

  private View view7f0a0070;

  public VerifyResetPasswordActivity_ViewBinding(VerifyResetPasswordActivity target) {
    // Searches from the window's decor view, so the activity's layout must already be inflated or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public VerifyResetPasswordActivity_ViewBinding(final VerifyResetPasswordActivity target,
      View source) {
    this.target = target;

    View view;
    target.codeEditText = Utils.findRequiredViewAsType(source, R.id.edt_code, "field 'codeEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_submit, "method 'submitToken'");
    // Each button is kept in a field so unbind can remove its listener later.
    view7f0a0075 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitToken();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClick'");
    view7f0a0070 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    VerifyResetPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the field on the activity lets the view be released after unbinding.
    target.codeEditText = null;

    view7f0a0075.setOnClickListener(null);
    view7f0a0075 = null;
    view7f0a0070.setOnClickListener(null);
    view7f0a0070 = null;
  }
}
