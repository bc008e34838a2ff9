/*
 * Binds each view field of MyHomeAdapter.ViewHolder to its child view in a row by resource id, and
 * clears those fields again on unbind. The constructor looks up all six views with
 * Utils.findRequiredViewAsType, which throws if an id is missing from the row or its view has
 * another type. unbind nulls the same six fields and may run only once per binding.
 */
package com.jalreren.heart.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class MyHomeAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value marks the binding as already
   * cleared.
   */
  private MyHomeAdapter.ViewHolder target;

  public MyHomeAdapter$ViewHolder_ViewBinding(MyHomeAdapter.ViewHolder target, View source) {
    this.target = target;

    target.homeView = Utils.findRequiredViewAsType(source, R.id.li_home, "field 'homeView'", ConstraintLayout.class);
    target.homeName = Utils.findRequiredViewAsType(source, R.id.li_home_name, "field 'homeName'", TextView.class);
    target.homeIcon = Utils.findRequiredViewAsType(source, R.id.li_home_icon, "field 'homeIcon'", ImageView.class);
    target.cloudIcon = Utils.findRequiredViewAsType(source, R.id.icon_cloud, "field 'cloudIcon'", ImageView.class);
    target.textUpdating = Utils.findRequiredViewAsType(source, R.id.text_updating, "field 'textUpdating'", TextView.class);
    target.removeIcon = Utils.findRequiredViewAsType(source, R.id.icon_remove, "field 'removeIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    MyHomeAdapter.ViewHolder target = this.target;
    // A second unbind call ends here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.homeView = null;
    target.homeName = null;
    target.homeIcon = null;
    target.cloudIcon = null;
    target.textUpdating = null;
    target.removeIcon = null;
  }
}
