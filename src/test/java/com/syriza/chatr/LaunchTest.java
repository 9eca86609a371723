/*
 * Checks where the splash screen routes and what the screens it routes to show, with a TestServer
 * answering the config request in most tests. Each routing test builds SplashScreenActivity, waits
 * until it starts another activity and reads the intent's target class. Preferences written by the
 * app or by the test decide the route: the server's terms version is stored on launch, and only a
 * matching accepted version sends the user to MainActivity.
 */
package com.syriza.chatr;

import static com.syriza.chatr.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cryztalapps.chatr.R;
import com.syriza.chatr.activity.MainActivity;
import com.syriza.chatr.activity.NotAvailableActivity;
import com.syriza.chatr.activity.SplashScreenActivity;
import com.syriza.chatr.activity.WebViewActivity;
import com.syriza.chatr.activity.WelcomeActivity;
import com.syriza.chatr.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch routing, the not-available, welcome and web screens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The application context, which AppUtils reads and writes preferences through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent routeFromSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The route follows the asynchronous config answer, so the started intent appears later;
        // peek only looks, while getNext also removes it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchGoesToWelcomeThenReturningUserWithAcceptedTermsToMain() throws Exception {
        try (TestServer server = new TestServer()) {
            // The first launch stores the server's terms version "2" and goes to the welcome
            // screen.
            assertEquals(WelcomeActivity.class.getName(), routeFromSplash().getComponent().getClassName());
            assertEquals("2", AppUtils.getPreference(context, "terms_version", ""));
            // Still routed to welcome, since nothing has been accepted yet.
            assertEquals(WelcomeActivity.class.getName(), routeFromSplash().getComponent().getClassName());
            AppUtils.setPreference(context, "accepted_terms_version", "2");
            // Once the accepted version matches the stored one, the route is MainActivity.
            assertEquals(MainActivity.class.getName(), routeFromSplash().getComponent().getClassName());
        }
    }

    @Test
    public void usersOutsideTheRegionGetNotAvailableWithTheServersTexts() throws Exception {
        // Extra key, value pairs override the config the server answers with.
        try (TestServer server = new TestServer("indian_users", "false", "error_title", "Sorry",
                "error_desc", "Not here", "error_img_url", "http://127.0.0.1:1/x.png")) {
            Intent intent = routeFromSplash();
            assertEquals(NotAvailableActivity.class.getName(), intent.getComponent().getClassName());
            // The server's error texts travel as intent extras and are shown in the title and
            // description views.
            assertEquals("Not here", intent.getStringExtra("error_desc"));
            NotAvailableActivity screen = Robolectric.buildActivity(NotAvailableActivity.class, intent).setup().get();
            assertEquals("Sorry", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
            assertEquals("Not here", ((TextView) screen.findViewById(R.id.desc_tv)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.iv).getVisibility());
        }
    }

    @Test
    public void offlineShowsRetryAndATapRetriesOnceOnline() throws Exception {
        try (TestServer server = new TestServer()) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Keeps the working network so it can be restored before the retry tap.
            android.net.NetworkInfo online = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            View retry = splash.findViewById(R.id.retry_lay);
            // With no active network the retry layout is shown at once, without waiting for any
            // request.
            assertEquals(View.VISIBLE, retry.getVisibility());
            shadowOf(cm).setActiveNetworkInfo(online);
            retry.performClick();
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            // After the network returns, a retry tap repeats the config request and routes to
            // welcome.
            assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void serverDownShowsRetryAndATapRetries() throws Exception {
        // No TestServer is started, so the config request to this endpoint fails.
        AppUtils.updateEndpoint("http://127.0.0.1:1");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View retry = splash.findViewById(R.id.retry_lay);
        // The failure hides the progress layout and shows the retry one.
        waitFor(() -> splash.findViewById(R.id.layout_retry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.progress_lay).getVisibility());
        retry.performClick();
        // A tap shows the progress at once; the repeated failure brings retry back and hides
        // progress again.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progress_lay).getVisibility());
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.progress_lay).getVisibility());
    }

    @Test
    public void welcomeOpensTermsAndAcceptStoresTheVersion() {
        // Welcome reads the terms link and version from preferences, set here without a server.
        AppUtils.setPreference(context, "terms_url", "https://example.com/terms");
        AppUtils.setPreference(context, "terms_version", "7");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.termsTextView).performClick();
        Intent terms = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("https://example.com/terms", terms.getStringExtra("url"));
        java.util.ArrayList<View> accept = new java.util.ArrayList<>();
        // Found by its text and filtered to a Button, since other views can carry the same text.
        welcome.getWindow().getDecorView().findViewsWithText(accept, welcome.getString(R.string.accept), View.FIND_VIEWS_WITH_TEXT);
        accept.stream().filter(view -> view instanceof android.widget.Button).findFirst().get().performClick();
        // Accepting copies terms_version "7" into accepted_terms_version and opens MainActivity.
        assertEquals("7", AppUtils.getPreference(context, "accepted_terms_version", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webViewLoadsTheGivenUrl() {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", "https://example.com/page");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        android.webkit.WebView webView = controller.get().findViewById(R.id.webView);
        assertNotNull(webView);
        // The url extra must be the page the WebView loads.
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
    }
}
