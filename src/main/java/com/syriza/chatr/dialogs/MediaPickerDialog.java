/*
 * Slides a media-source sheet up from the bottom and reports which source the user picked to the
 * ChatActionListener as an int code. Tapping the dim area outside the sheet, or pressing Back,
 * plays a slide-out animation and dismisses the dialog without calling the listener. Picking a
 * source calls the listener first and then dismisses right away, with no slide-out. The closing
 * flag makes sure the slide-out runs only once.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cryztalapps.chatr.R;

public class MediaPickerDialog extends Dialog implements View.OnClickListener {

    /**
     * These codes are what onMediaSourceSelected receives: photosCode for the gallery row and
     * cameraCode for the camera row.
     */
    private int photosCode = 102, cameraCode = 103;
    private LinearLayout mediaLayout = null;
    private LinearLayout mediaMainLayout;
    private Activity activity;
    private MediaPickerDialog self = null;
    /**
     * Set by the first closeWithAnimation call. Any Back press or outside tap after that is
     * ignored while the slide-out plays.
     */
    private boolean closing = false;

    private com.syriza.chatr.listeners.ChatActionListener listener;

    public MediaPickerDialog(Activity activity, com.syriza.chatr.listeners.ChatActionListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        self = this;
        this.listener = listener;
        closing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_media);
        self = this;
        // The key listener returns true for every key, so no key reaches the dialog's default
        // handling. Back runs the animated close instead of an instant dismiss.
        self.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeWithAnimation();
                }
                return true;
            }
        });
        mediaMainLayout = (LinearLayout) findViewById(R.id.media_main_lay);
        // The full-screen outer layout acts as the outside area, and onClick treats a tap on it as
        // a cancel.
        mediaMainLayout.setOnClickListener(this);
        mediaLayout = (LinearLayout) findViewById(R.id.media_lay);
        mediaLayout.setVisibility(View.VISIBLE);
        // The sheet is made visible before its slide-in starts, so the animation plays on a view
        // that is shown.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
        mediaLayout.startAnimation(anim);

        RelativeLayout photosLayout = (RelativeLayout) findViewById(R.id.photos_relLay);
        photosLayout.setOnClickListener(this);

        RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.camera_relLay);
        cameraLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.media_main_lay:
                closeWithAnimation();
                break;
            case R.id.camera_relLay:
                // The choice goes to the listener before dismiss. The references to the layout and
                // the activity are then cleared, so the dialog stops holding them once it closes.
                listener.onMediaSourceSelected(cameraCode);
                mediaLayout = null;
                activity = null;
                dismiss();
                self = null;
                break;
            case R.id.photos_relLay:
                listener.onMediaSourceSelected(photosCode);
                mediaLayout = null;
                activity = null;
                dismiss();
                self = null;
                break;
            default:
                break;
        }
    }

    private void closeWithAnimation() {
        // The guard stops a second tap or Back press from starting another slide-out and queuing a
        // second dismiss.
        if (!closing) {
            closing = true;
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
                    // Dismissing only when the animation ends lets the user see the sheet leave
                    // the screen before the window goes away.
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
