/*
 * Connects SetNewPasswordActivity to its layout by searching the root view for the two password
 * fields and assigning them to the activity. It also finds the submit and cancel buttons and gives
 * them debounced click listeners that call onSubmitClick and onCancelClick. The button views are
 * kept in fields so that unbind can detach their listeners. unbind also clears the field
 * references and can run only once.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class SetNewPasswordActivity_ViewBinding implements Unbinder {
  private SetNewPasswordActivity target;

  private View view7f0a0075;

  private View view7f0a0071;

  @UiThread
  public SetNewPasswordActivity_ViewBinding(SetNewPasswordActivity target) {
    // The root defaults to the window's decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetNewPasswordActivity_ViewBinding(final SetNewPasswordActivity target, View source) {
    this.target = target;

    View view;
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.edt_password, "field 'passwordEditText'", EditText.class);
    target.confirmPasswordEditText = Utils.findRequiredViewAsType(source, R.id.edt_confirm_password, "field 'confirmPasswordEditText'", EditText.class);
    // findRequiredView throws when the id is missing, and names the bound method in its message.
    view = Utils.findRequiredView(source, R.id.btn_submit, "method 'onSubmitClick'");
    view7f0a0075 = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a double tap
    // does not submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view7f0a0071 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SetNewPasswordActivity target = this.target;
    // A second call throws, because target is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.passwordEditText = null;
    target.confirmPasswordEditText = null;

    view7f0a0075.setOnClickListener(null);
    view7f0a0075 = null;
    view7f0a0071.setOnClickListener(null);
    view7f0a0071 = null;
  }
}
