/*
 * Loads the URL passed as the "url" extra in a WebView with JavaScript enabled and keeps
 * navigation inside the view. The circular loader is hidden once a page finishes, an error is
 * reported or back is pressed. FLAG_SECURE blocks screenshots and hides the window content in the
 * recent-apps view.
 */
package com.syriza.chatr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syriza.chatr.layout.CircularProgressView;
import com.syriza.chatr.util.AppUtils;
import com.cryztalapps.chatr.R;

public class WebViewActivity extends AppCompatActivity {

    CircularProgressView loader;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_web_view);
        activity = this;
        loader = (CircularProgressView) findViewById(R.id.loader);
        WebView webView = (WebView) findViewById(R.id.webView);
        Bundle extras = getIntent().getExtras();
        // The activity must be started with extras carrying "url", since getExtras() is used here
        // without a null check.
        String url = extras.getString("url");
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    private void hideLoader() {
        // hideLoader is reached from web callbacks and from back presses, so it checks the loader
        // before hiding it.
        if (AppUtils.isNotBlank(loader)) {
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        hideLoader();
        super.onBackPressed();
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            hideLoader();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoader();
        }
    }

}
