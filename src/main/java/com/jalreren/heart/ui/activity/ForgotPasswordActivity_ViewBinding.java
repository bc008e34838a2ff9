/*
 * Connects ForgotPasswordActivity's field and click handlers to views found under a given root.
 * The one-argument constructor uses the window's decor view, and the main constructor looks up
 * edt_email, btn_send and btn_back and installs click listeners that call onSendClick and
 * onBackClick. The two buttons are kept in fields so that unbind can detach their listeners and
 * clear every reference it set.
 */
package com.jalreren.heart.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalreren.heart.R;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
    private ForgotPasswordActivity target;

    private View view7f0a0074;

    private View view7f0a0070;

    public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
        this.target = target;

        View view;
        // The findRequired helpers throw if the id is missing from the root, and the quoted name
        // identifies the field or method in that error.
        target.emailEditText = Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'emailEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_send, "method 'onSendClick'");
        view7f0a0074 = view;
        // ButterKnife's debouncing listener suppresses rapid repeated clicks, so a double tap does
        // not send two reset requests.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSendClick();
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
        ForgotPasswordActivity target = this.target;
        // unbind may run only once: a null target marks the bindings as already cleared, so a
        // second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.emailEditText = null;

        view7f0a0074.setOnClickListener(null);
        view7f0a0074 = null;
        view7f0a0070.setOnClickListener(null);
        view7f0a0070 = null;
    }
}
