/*
 * ButterKnife binding for PinAuthActivity. The constructor finds the code field and the email text
 * view and assigns them to the activity's fields, then wires the submit, resend and back buttons
 * to submitToken, resendToken and onBackClick. The three view fields keep those buttons so unbind
 * can detach their listeners.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class PinAuthActivity_ViewBinding implements Unbinder {
  private PinAuthActivity target;

  private View view2131361909;

  private View view2131363916;

  private View view2131361904;

  public PinAuthActivity_ViewBinding(PinAuthActivity target) {
    // With only the activity given, views are looked up from its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public PinAuthActivity_ViewBinding(final PinAuthActivity target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException naming the field if the layout lacks the id, so a renamed id
    // fails at bind time.
    target.codeEditText = Utils.findRequiredViewAsType(source, R.id.edt_code, "field 'codeEditText'", EditText.class);
    target.email_container = Utils.findRequiredViewAsType(source, R.id.masked_email, "field 'email_container'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_submit, "method 'submitToken'");
    view2131361909 = view;
    // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so a
    // fast double tap submits once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitToken();
      }
    });
    view = Utils.findRequiredView(source, R.id.resend_pin_btn, "method 'resendToken'");
    view2131363916 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendToken();
      }
    });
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
    PinAuthActivity target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.codeEditText = null;
    target.email_container = null;

    view2131361909.setOnClickListener(null);
    view2131361909 = null;
    view2131363916.setOnClickListener(null);
    view2131363916 = null;
    view2131361904.setOnClickListener(null);
    view2131361904 = null;
  }
}
