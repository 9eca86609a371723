/*
 * Shows a bitmap full-screen in a translucent, title-less dialog. FLAG_SECURE on the window keeps
 * the image out of screenshots and non-secure displays. A tap on the image or Back closes the
 * dialog.
 */
package com.syriza.chatr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syriza.chatr.layout.TouchImageView;
import com.cryztalapps.chatr.R;

public class ImagePreviewDialog extends Dialog {
    private final Context context;
    private final Bitmap image;

    public ImagePreviewDialog(Context context, Bitmap image) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.image = image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_image);
        // Runs after setContentView so that the window fills the screen instead of shrinking to
        // the layout's own size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TouchImageView imageView = (TouchImageView) findViewById(R.id.iv);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole image is the close target, so one tap anywhere on it dismisses the
                // preview.
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
