/*
 * Builds a modal progress dialog entirely in code: a centered vertical layout holding a
 * frame-animation image above a white bold caption. The animation is started by the show listener
 * and stopped by the dismiss listener, so it runs only while the dialog is visible. setMessage can
 * change the caption at any time.
 */
package com.tc.cm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCUtil;

/**
 * CM 专用的进度对话框，带帧动画和自定义背景
 */
public class CMProgressDialog extends Dialog {
    private LinearLayout linearLayout;
    private ImageView progress;
    private AnimationDrawable cmProgressAnimation;
    private TextView textView;

    public CMProgressDialog(Context context) {
        super(context, R.style.tc_bg_dim_disable_dialog);
        linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundResource(R.drawable.cm_progress_dialog_bg);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        progress = new ImageView(context);
        // The cast requires this resource to be an animation-list drawable; any other drawable
        // type throws ClassCastException here.
        cmProgressAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.cm_progress_animation);
        progress.setImageDrawable(cmProgressAnimation);
        linearLayout.addView(progress);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xffffffff);
        textView.getPaint().setFakeBoldText(true);
        // The margin is set after addView because the LinearLayout assigns the text view its
        // LayoutParams when it is added.
        linearLayout.addView(textView);
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(0, TCUtil.dp2px(context, 10.0), 0, 0);

        setContentView(linearLayout);

        // Back presses cannot close the dialog, so the caller must dismiss it itself.
        setCancelable(false);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                cmProgressAnimation.start();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cmProgressAnimation.stop();
            }
        });
    }

    public void setMessage(String string) {
        // A null or empty string clears the caption.
        textView.setText(TextUtils.isEmpty(string) ? "" : string);
    }
}
