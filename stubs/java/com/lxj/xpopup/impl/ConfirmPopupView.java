// Small replacement for XPopup (com.lxj.xpopup), which no Maven registry serves. The dialog is built
// in code, so it needs no resources.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.util.XPopupUtils;

/** Title, message and cancel/confirm buttons; each button runs its listener, then dismisses if autoDismiss. */
public class ConfirmPopupView extends CenterPopupView {
    private final CharSequence title;
    private final CharSequence content;
    private final CharSequence cancelBtnText;
    private final CharSequence confirmBtnText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean isHideCancel;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, CharSequence cancelBtnText,
                            CharSequence confirmBtnText, OnConfirmListener confirmListener,
                            OnCancelListener cancelListener, boolean isHideCancel) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelBtnText = cancelBtnText;
        this.confirmBtnText = confirmBtnText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.isHideCancel = isHideCancel;
    }

    @Override
    protected void addInnerContent() {
        Context context = getContext();
        int padding = XPopupUtils.dp2px(context, 20);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(padding, padding, padding, padding / 2);
        box.setMinimumWidth(XPopupUtils.dp2px(context, 280));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(XPopupUtils.dp2px(context, 10));
        box.setBackground(background);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(0xFF222222);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setPadding(0, 0, 0, padding / 2);
            box.addView(titleView);
        }
        // The message view is shown even when content is empty, unlike XPopup, which hides an
        // empty message.
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(0xFF444444);
        contentView.setTextSize(15);
        box.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, padding / 2, 0, 0);
        Button cancel = new Button(context);
        // An empty or null label leaves this button blank in this stub, whereas XPopup keeps its
        // own default cancel and confirm labels when the given text is empty.
        cancel.setText(cancelBtnText);
        cancel.setVisibility(isHideCancel ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            if (popupInfo.autoDismiss) {
                dismiss();
            }
        });
        Button confirm = new Button(context);
        confirm.setText(confirmBtnText);
        confirm.setOnClickListener(v -> {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            if (popupInfo.autoDismiss) {
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        box.addView(buttons);

        centerPopupContainer.addView(box);
    }
}
