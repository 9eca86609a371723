/*
 * Shows a full-screen prompt to update the app, with its text read from the "notificationText"
 * preference. The update button opens the app's store page. When the "update" preference equals
 * "hard_update", the close icon is hidden and Back is ignored, so the user cannot dismiss the
 * prompt. Otherwise the close icon or Back dismisses it.
 */
package com.syriza.chatr.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.syriza.chatr.util.AppUtils;
import com.cryztalapps.chatr.R;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {

    private Context context = null;

    public UpdateDialog() {
        super(null);
    }

    public UpdateDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_update);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The localized R.string.update_app text is shown when no "notificationText" preference is
        // stored.
        String notificationText = AppUtils.getPreference(context, "notificationText", context.getResources().getString(R.string.update_app));
        ((TextView) findViewById(R.id.notification_tv)).setText(notificationText);

        findViewById(R.id.close_iv).setOnClickListener(this);
        // In hard-update mode the close listener is still attached, but its view is gone, so the
        // user cannot tap it.
        if ("hard_update".equals(AppUtils.getPreference(context, "update", ""))) {
            findViewById(R.id.close_iv).setVisibility(View.GONE);
        }

        findViewById(R.id.startChatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = context.getPackageName();
                try {
                    // A market: link opens the store app directly. If no activity handles that
                    // scheme, the catch opens the same page at its web address instead. The dialog
                    // stays open in both cases.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_iv:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back reaches the default cancel only when the mode is not "hard_update". In hard-update
        // mode the press is swallowed.
        if (!"hard_update".equals(AppUtils.getPreference(context, "update", ""))) {
            super.onBackPressed();
        }
    }

}
