/*
 * Slides up a permission sheet with a close icon and a "request again" action. The close icon and
 * Back both play a slide-out and then dismiss. "Request again" starts the same slide-out and also
 * calls the RetryCallback. The dismissing flag makes sure the slide-out runs only once, however
 * many times close is triggered.
 */
package com.syriza.chatr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.syriza.chatr.listeners.RetryCallback;
import com.syriza.chatr.util.AppUtils;
import com.cryztalapps.chatr.R;

public class PermissionDialog extends Dialog {

    private RelativeLayout mediaLayout = null;
    private Activity activity;
    private PermissionDialog self = null;
    /**
     * Becomes true on the first closeWithAnimation call and never resets, so this instance can be
     * closed only once.
     */
    private boolean dismissing = false;
    private final RetryCallback listener;

    public PermissionDialog(Activity activity, RetryCallback listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        self = this;
        dismissing = false;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_permission);
        self = this;
        // Every key is consumed here. Back is turned into the animated close rather than the
        // dialog's built-in cancel.
        self.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeWithAnimation();
                }
                return true;
            }
        });

        mediaLayout = (RelativeLayout) findViewById(R.id.media_lay);
        mediaLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.dialogCloseIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionDialog.this.closeWithAnimation();
            }
        });

        findViewById(R.id.requestAgainTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionDialog.this.closeWithAnimation();
                // The callback fires at once, while the slide-out is still running, not after the
                // dialog has gone. It runs only when AppUtils.isNotBlank accepts the listener.
                if (AppUtils.isNotBlank(listener)) {
                    listener.onRetryRequested();
                }
            }
        });

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
        mediaLayout.startAnimation(anim);
    }

    private void closeWithAnimation() {
        // Later calls do nothing, so a double tap or a tap followed by Back cannot start a second
        // animation.
        if (!dismissing) {
            dismissing = true;
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Dismiss waits for the end of the slide-out, so the sheet visibly leaves
                    // before the window closes.
                    dismiss();
                }
            });
            mediaLayout.startAnimation(anim);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
