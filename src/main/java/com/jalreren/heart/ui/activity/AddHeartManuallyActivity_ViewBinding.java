/*
 * Wires AddHeartManuallyActivity's fields and click handlers to views found by id under a root
 * view, and undoes this in unbind. Each field lookup is required and typed, so a missing view or a
 * view of another class makes binding fail at construction. The four clickable views are kept in
 * fields so that unbind can remove their listeners after clearing the target's view fields. unbind
 * may run once only.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class AddHeartManuallyActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private AddHeartManuallyActivity target;

  /**
   * Holds the search button so unbind can detach its listener; the next three fields do the same
   * for the enter button, the help text and the back button.
   */
  private View view2131361907;

  private View view2131361906;

  private View view2131364414;

  private View view2131361904;

  public AddHeartManuallyActivity_ViewBinding(AddHeartManuallyActivity target) {
    // Without an explicit root, lookups search the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AddHeartManuallyActivity_ViewBinding(final AddHeartManuallyActivity target, View source) {
    this.target = target;

    View view;
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.header_subtitle, "field 'subtitleTextView'", TextView.class);
    target.layoutInputIp = Utils.findRequiredViewAsType(source, R.id.layout_input_ip, "field 'layoutInputIp'", LinearLayout.class);
    target.layoutFoundIp = Utils.findRequiredViewAsType(source, R.id.layout_found_ip, "field 'layoutFoundIp'", LinearLayout.class);
    // For the search and enter buttons one lookup serves both the field and the listener; the
    // description string names both for the failure message.
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'onSearchClick'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    view2131361907 = view;
    // DebouncingOnClickListener ignores further clicks until its posted re-enable runs, so a fast
    // double tap calls onSearchClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_enter, "field 'btnEnter' and method 'onEnterClick'");
    target.btnEnter = Utils.castView(view, R.id.btn_enter, "field 'btnEnter'", Button.class);
    view2131361906 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnterClick();
      }
    });
    target.ipEditText = Utils.findRequiredViewAsType(source, R.id.edt_ip, "field 'ipEditText'", EditText.class);
    target.hearthIpTextView = Utils.findRequiredViewAsType(source, R.id.heart_ip_textview, "field 'hearthIpTextView'", TextView.class);
    target.heartNameTextView = Utils.findRequiredViewAsType(source, R.id.heart_name_textview, "field 'heartNameTextView'", TextView.class);
    // The help text and the back button are bound only for clicks; the activity keeps no field for
    // them.
    view = Utils.findRequiredView(source, R.id.where_can_find_text_view, "method 'onIPClickLink'");
    view2131364414 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIPClickLink();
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
    AddHeartManuallyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before anything else, so a repeated call hits the exception above.
    this.target = null;

    target.subtitleTextView = null;
    target.layoutInputIp = null;
    target.layoutFoundIp = null;
    target.btnSearch = null;
    target.btnEnter = null;
    target.ipEditText = null;
    target.hearthIpTextView = null;
    target.heartNameTextView = null;

    view2131361907.setOnClickListener(null);
    view2131361907 = null;
    view2131361906.setOnClickListener(null);
    view2131361906 = null;
    view2131364414.setOnClickListener(null);
    view2131364414 = null;
    view2131361904.setOnClickListener(null);
    view2131361904 = null;
  }
}
