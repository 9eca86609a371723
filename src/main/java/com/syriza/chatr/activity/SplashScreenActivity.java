/*
 * Fetches a remote configuration at launch and routes to the next screen based on stored
 * preferences. fetchConfig checks connectivity first, and when offline or after a failed request
 * it shows a retry view that re-runs fetchConfig with the same arguments. A successful response
 * goes to proceed, which picks the welcome or main screen and bumps the launch count. Unless the
 * "indian_users" preference is "true", proceed shows NotAvailableActivity instead, then finishes
 * the splash screen.
 */
package com.syriza.chatr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syriza.chatr.Strngrz;
import com.syriza.chatr.listener.RemoteCallback;
import com.syriza.chatr.util.ApiClient;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ServerConfig;
import com.android.volley.VolleyError;
import com.cryztalapps.chatr.R;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    private Activity activity;
    private View retryLay;
    private View layoutRetry;
    private View progressLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before the content view is set, which is why this
        // precedes setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Strngrz.getInstance().setContext(getApplicationContext());
        activity = this;
        setContentView(R.layout.activity_splash_screen);
        layoutRetry = findViewById(R.id.layout_retry);
        retryLay = findViewById(R.id.retry_lay);
        progressLay = findViewById(R.id.progress_lay);
        String url = ServerConfig.configUrl;
        // The config request is sent with an empty JSON body.
        JSONObject params = new JSONObject();
        fetchConfig(url, params);
    }

    private void fetchConfig(String url, JSONObject params) {
        if (!AppUtils.isOnline(activity)) {
            retryLay.setVisibility(View.VISIBLE);
            layoutRetry.setVisibility(View.VISIBLE);
            progressLay.setVisibility(View.GONE);
            // Each offline or failed attempt installs a fresh listener that replaces the previous
            // one; a click swaps the retry view for the progress view before trying again.
            retryLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLay.setVisibility(View.GONE);
                    progressLay.setVisibility(View.VISIBLE);
                    fetchConfig(url, params);
                }
            });

        } else {
            layoutRetry.setVisibility(View.GONE);
            ApiClient.postJson(url, params, activity, new RemoteCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    proceed(object);
                }

                @Override
                public void onError(VolleyError error, Exception e) {
                    layoutRetry.setVisibility(View.VISIBLE);
                    retryLay.setVisibility(View.VISIBLE);
                    progressLay.setVisibility(View.GONE);
                    retryLay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryLay.setVisibility(View.GONE);
                            progressLay.setVisibility(View.VISIBLE);
                            fetchConfig(url, params);
                        }
                    });
                }
            });
        }
    }

    private void proceed(JSONObject response) {
        Intent intent;
        // A missing count defaults to "0", which marks a first launch and forces the welcome
        // screen whatever the terms preferences hold.
        long launchCount = Long.parseLong(AppUtils.getPreference(activity, "launch_count", "0"));
        // Returning users who accepted the current terms skip the welcome screen
        if (launchCount != 0 && AppUtils.getPreference(activity, "accepted_terms_version", "true").equals(AppUtils.getPreference(activity, "terms_version", "true"))) {
            // Both terms preferences default to "true", so when neither is stored they match; for
            // example, a count of 3 with no terms values leads here.
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, WelcomeActivity.class);
        }
        // The count is stored as count plus one before the region check, so it advances even when
        // the unavailable screen is shown; a first launch writes "1".
        AppUtils.setPreference(activity, "launch_count", "" + (launchCount + 1));
        if ("true".equalsIgnoreCase(AppUtils.getPreference(activity, "indian_users", "false"))) {
            startActivity(intent);
        } else {
            // The screen chosen above is discarded, and only the error fields present in the
            // config response are copied across as extras.
            intent = new Intent(this, NotAvailableActivity.class);
            if(AppUtils.isNotBlank(response)){
                if(response.has("error_title")){
                    intent.putExtra("error_title", response.optString("error_title"));
                }
                if(response.has("error_desc")){
                    intent.putExtra("error_desc", response.optString("error_desc"));
                }
                if(response.has("error_img_url")){
                    intent.putExtra("error_img_url", response.optString("error_img_url"));
                }
            }
            startActivity(intent);
        }
        // Finishing in both branches keeps the splash screen off the back stack.
        finish();
    }

}
