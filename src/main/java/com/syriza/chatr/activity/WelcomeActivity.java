/*
 * Shows the terms acceptance screen. The title uses a cached Playball font, part of the terms
 * sentence is tinted with the accent color, and tapping that sentence opens the stored terms URL
 * in WebViewActivity. acceptBtnClick records the accepted terms version, which the splash screen
 * later compares with "terms_version", and then moves on to MainActivity.
 */
package com.syriza.chatr.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syriza.chatr.messages.TypefaceCache;
import com.syriza.chatr.util.AppUtils;
import com.cryztalapps.chatr.R;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_welcome);
        activity = this;
        TextView mainStrngrzTextView = (TextView) findViewById(R.id.mainStrngrzTextView);
        Typeface title_font = TypefaceCache.getTypeface(this,
                "Playball-Regular");
        mainStrngrzTextView.setTypeface(title_font);
        TextView termsTextView = (TextView) findViewById(R.id.termsTextView);
        String text = getString(R.string.agree_privacy_policy);
        Spannable mSpannable = new SpannableString(text);
        // The tint runs from the first "Terms" up to, but not including, ".\nYou"; the string
        // resource must contain both in that order or setSpan rejects the range.
        mSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                text.indexOf("Terms"), text.indexOf(".\nYou"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(mSpannable);
        termsTextView.setOnClickListener(this);
    }

    public void acceptBtnClick(View view) {
        // Copies the current terms version (default "true") into accepted_terms_version, so the
        // two match on the next launch and the splash screen skips this screen.
        AppUtils.setPreference(activity, "accepted_terms_version", AppUtils.getPreference(activity, "terms_version", "true"));
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing keeps the welcome screen off the back stack.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.termsTextView:
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", AppUtils.getPreference(activity, "terms_url", ""));
                activity.startActivity(intent);
                break;
        }
    }
}
