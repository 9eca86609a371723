/*
 * Shows a blocking screen whose image, title and description come from optional string extras.
 * Each extra is applied only when present and not blank, so otherwise the layout's own defaults
 * stay. The title and description are parsed as HTML, and the image is fetched by URL with
 * Picasso.
 */
package com.syriza.chatr.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.chatr.util.AppUtils;
import com.squareup.picasso.Picasso;
import com.cryztalapps.chatr.R;

public class NotAvailableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_available);
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        TextView desc_tv = (TextView) findViewById(R.id.desc_tv);
        ImageView iv = (ImageView) findViewById(R.id.iv);
        // With no extras at all, nothing below runs and the screen shows only what the layout
        // defines.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String errorImgUrl = extras.getString("error_img_url");
            if(AppUtils.isNotBlank(errorImgUrl)) {
                Picasso.with(this).load(errorImgUrl).into(iv);
                // The image view becomes visible only after a non-blank URL has been handed to
                // Picasso; without one it keeps its layout visibility.
                iv.setVisibility(View.VISIBLE);
            }
            String errorTitle = extras.getString("error_title");
            if(AppUtils.isNotBlank(errorTitle)) {
                // API 24 and later use the two-argument fromHtml with legacy mode, while older
                // releases only offer the one-argument form; the description below uses the same
                // split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    title_tv.setText(Html.fromHtml(errorTitle, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    title_tv.setText(Html.fromHtml(errorTitle));
                }
            }
            String errorDesc = extras.getString("error_desc");
            if(AppUtils.isNotBlank(errorDesc)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    desc_tv.setText(Html.fromHtml(errorDesc, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    desc_tv.setText(Html.fromHtml(errorDesc));
                }
            }
        }

    }
}
