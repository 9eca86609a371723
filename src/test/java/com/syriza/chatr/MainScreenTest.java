/*
 * Exercises MainActivity through its views under Robolectric, in most tests starting it fresh with
 * setup and then clicking and reading its state. Preferences written through AppUtils steer the
 * screen: user id, update mode, ad banner, gender, stored password and registration time.
 * Registration tests use deviceWithFix to grant the three permissions, add accounts and give a GPS
 * fix, while other tests call onRequestPermissionsResult directly with request code 123. Tests
 * that need the server's socket run inside a TestServer, and the one without it points at an
 * unreachable endpoint and resets the Strngrz socket itself.
 */
package com.syriza.chatr;

import static com.syriza.chatr.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cryztalapps.chatr.R;
import com.google.android.gms.ads.AdView;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.activity.MainActivity;
import com.syriza.chatr.activity.SplashScreenActivity;
import com.syriza.chatr.activity.WebViewActivity;
import com.syriza.chatr.dialogs.PermissionDialog;
import com.syriza.chatr.dialogs.RateAppDialog;
import com.syriza.chatr.dialogs.UpdateDialog;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: connecting, registration, gender, drawer, dialogs, endpoint and banner. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The permissions the registration path asks for; deviceWithFix grants all of them.
     */
    private static final String[] REGISTRATION_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // setup runs create, start and resume, so dialogs chosen in onCreate are already showing
        // when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Button startButton(MainActivity main) {
        return main.findViewById(R.id.startChatBtn);
    }

    private void waitForText(TextView view, int text) {
        // Waits until the view's text equals the given string resource.
        waitFor(() -> app.getString(text).equals(view.getText().toString()));
    }

    private void deviceWithFix(String... emails) {
        shadowOf(app).grantPermissions(REGISTRATION_PERMISSIONS);
        for (String email : emails) {
            // Each email becomes a "com.google" account; calling with none leaves the device
            // without one.
            shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        }
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6);
        fix.setLongitude(77.2);
        // A fix stamped with the current time, so it counts as fresh; latitude 28.6 is later
        // expected in preferences.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void startButtonTurnsToStartChatOnConnection() throws Exception {
        AppUtils.setPreference(app, "userId", "user-1");
        try (TestServer server = new TestServer()) {
            MainActivity main = start();
            // Once the socket connects, the button reads start chat and the error text stays
            // invisible.
            waitForText(startButton(main), R.string.start_chat);
            assertEquals(View.INVISIBLE, main.findViewById(R.id.error_tv).getVisibility());
        }
    }

    @Test
    public void serverDownShowsNetworkErrorThenServerErrorAfterMaxRetries() {
        AppUtils.setPreference(app, "userId", "user-1");
        // With no server at this endpoint, the first connection fails and the button reads retry
        // beside the network error.
        AppUtils.updateEndpoint("http://127.0.0.1:1");
        try {
            MainActivity main = start();
            TextView error = main.findViewById(R.id.error_tv);
            waitForText(startButton(main), R.string.retry);
            assertEquals(app.getString(R.string.network_error), error.getText().toString());
            // Three retry taps each fail back to retry; the fourth tap turns the button into
            // report bug with the server error, so the limit is three retries.
            for (int retry = 1; retry <= 3; retry++) {
                startButton(main).performClick();
                waitForText(startButton(main), R.string.retry);
            }
            startButton(main).performClick();
            waitForText(startButton(main), R.string.report_bug);
            assertEquals(app.getString(R.string.server_error), error.getText().toString());
        } finally {
            // Needed here since no TestServer close ends the test; the socket would otherwise stay
            // for the next test.
            Strngrz.getInstance().resetSocket();
        }
    }

    @Test
    public void registrationSendsRegisterAndCregisterOpensTheChatAfterTheWarning() throws Exception {
        deviceWithFix("stranger@example.com");
        // warn_first makes the start button show the warning view instead of opening the chat.
        AppUtils.setPreference(app, "warn_first", "true");
        try (TestServer server = new TestServer()) {
            MainActivity main = start();
            waitForText(startButton(main), R.string.start_chat);
            startButton(main).performClick();
            View warning = main.findViewById(R.id.warning_view);
            waitFor(() -> warning.getVisibility() == View.VISIBLE);
            // Registration stored the fix's latitude, and no activity has started while the
            // warning shows.
            assertEquals("28.6", AppUtils.getPreference(app, "latitude", ""));
            assertNull(shadowOf(main).peekNextStartedActivity());
            java.util.ArrayList<View> accept = new java.util.ArrayList<>();
            warning.findViewsWithText(accept, app.getString(R.string.accept), View.FIND_VIEWS_WITH_TEXT);
            accept.stream().filter(view -> view instanceof android.widget.Button).findFirst().get().performClick();
            // Accepting the warning opens ChatActivity and hides the warning.
            assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(View.INVISIBLE, warning.getVisibility());
        }
    }

    @Test
    public void registrationWithoutAnEmailAccountShowsAToast() throws Exception {
        deviceWithFix();
        try (TestServer server = new TestServer()) {
            MainActivity main = start();
            waitForText(startButton(main), R.string.start_chat);
            startButton(main).performClick();
            // Without any account, registration stops with the no-email toast and starts nothing.
            waitFor(() -> app.getString(R.string.error_no_email_found).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(main).peekNextStartedActivity());
        }
    }

    @Test
    public void aDeniedPermissionShowsThePermissionDialogWhoseRequestAgainRestartsRegistration() {
        MainActivity main = start();
        startButton(main).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // No permission was granted, so the click requests them with code 123.
        assertEquals(123, first.requestCode);
        // With a rationale allowed, a denial shows PermissionDialog, and its request-again row
        // must issue a new request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        dialog.findViewById(R.id.requestAgainTV).performClick();
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void aPermissionDeniedForGoodShowsTheSettingsDialog() {
        MainActivity main = start();
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // With no rationale, the denial counts as permanent and an alert titled with the
        // account-permission text appears.
        assertEquals(app.getString(R.string.account_permission_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aRegistrationUnderSixHoursOldSkipsPermissionsButAnOlderOneAsksAgain() {
        // 5 × 3600000 ms is five hours ago, so registration is skipped and the chat opens without
        // a permission request.
        AppUtils.setPreference(app, "REGISTRATION_TIME", "" + (System.currentTimeMillis() - 5 * 3600000L));
        MainActivity recent = start();
        startButton(recent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChatActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(recent).getLastRequestedPermission());

        // Seven hours ago is past the limit, so the click requests permissions again.
        AppUtils.setPreference(app, "REGISTRATION_TIME", "" + (System.currentTimeMillis() - 7 * 3600000L));
        MainActivity old = start();
        startButton(old).performClick();
        assertEquals(123, shadowOf(old).getLastRequestedPermission().requestCode);
    }

    @Test
    public void losingTheNetworkShowsTheNetworkError() {
        MainActivity main = start();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // checks.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_error), ((TextView) main.findViewById(R.id.error_tv)).getText().toString());
        assertEquals(app.getString(R.string.retry), startButton(main).getText().toString());
    }

    @Test
    public void genderTogglesFlipTheirPreferenceAndIconAndTheDisclaimer() {
        MainActivity main = start();
        ImageView male = main.findViewById(R.id.male_iv);
        View disclaimer = main.findViewById(R.id.disclaimer_tv);
        // Each tap flips pref_male and the icon; selected shows the disclaimer, unselected hides
        // it.
        male.performClick();
        assertEquals("true", AppUtils.getPreference(app, "pref_male", ""));
        assertEquals(R.drawable.ic_male_selected, shadowOf(male.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, disclaimer.getVisibility());
        male.performClick();
        assertEquals("false", AppUtils.getPreference(app, "pref_male", ""));
        assertEquals(R.drawable.ic_male_unselected, shadowOf(male.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, disclaimer.getVisibility());
    }

    private View drawerRow(MainActivity main, String title) {
        RecyclerView rows = main.findViewById(R.id.left_nav_rv);
        // Only laid-out children are searched, so the drawer must be open and the looper idle; an
        // unknown title fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowTitle = rows.getChildAt(i).findViewById(R.id.parentTitle);
            if (title.equals(rowTitle.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    @Test
    public void drawerRowsToggleSoundAndNotificationsAndOpenRateAndPrivacy() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.menu_iv).performClick();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        shadowOf(Looper.getMainLooper()).idle();
        // All 7 rows are laid out once the open drawer has been idled.
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.left_nav_rv)).getChildCount());

        View sound = drawerRow(main, "Sound");
        // Sound and Notifications rows each set their preference to "false", and Sound also
        // switches its icon to volume_off.
        sound.performClick();
        assertEquals("false", AppUtils.getPreference(app, "volume", ""));
        assertEquals(R.drawable.volume_off, shadowOf(((ImageView) sound.findViewById(R.id.parentIcon)).getDrawable()).getCreatedFromResId());
        drawerRow(main, "Notifications").performClick();
        assertEquals("false", AppUtils.getPreference(app, "notification", ""));

        drawerRow(main, "Rate us").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateAppDialog);
        drawerRow(main, "Privacy policy").performClick();
        // The privacy row opens WebViewActivity with the privacy link as the url extra.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://example.com/privacy", privacy.getStringExtra("url"));

        // Back with the drawer open closes the drawer and does not finish the activity.
        main.onBackPressed();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(main.isFinishing());
    }

    @Test
    public void rateDialogOffersFeedbackForLowRatingsAndRateNowForHighOnes() {
        MainActivity main = start();
        RateAppDialog dialog = new RateAppDialog(main);
        dialog.show();
        Button rate = dialog.findViewById(R.id.rateBtn);
        // The rate button stays hidden until a star is chosen.
        assertEquals(View.INVISIBLE, rate.getVisibility());
        dialog.findViewById(R.id.star_3).performClick();
        // Three stars give Feedback, which starts a chooser wrapping an ACTION_SENDTO intent; four
        // stars give rate now, whose link ends in the package id.
        assertEquals("Feedback", rate.getText().toString());
        rate.performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        dialog.findViewById(R.id.star_4).performClick();
        assertEquals(app.getString(R.string.rate_now), rate.getText().toString());
        rate.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void updateDialogShowsWhenSetAndAHardUpdateCannotBeClosed() {
        // update decides the dialog at start: soft keeps the close icon visible.
        AppUtils.setPreference(app, "update", "soft_update");
        start();
        Dialog soft = ShadowDialog.getLatestDialog();
        assertTrue(soft instanceof UpdateDialog);
        assertEquals(View.VISIBLE, soft.findViewById(R.id.close_iv).getVisibility());

        AppUtils.setPreference(app, "update", "hard_update");
        start();
        Dialog hard = ShadowDialog.getLatestDialog();
        assertNotSame(soft, hard);
        // A hard update hides the close icon and back does not dismiss the dialog.
        assertEquals(View.GONE, hard.findViewById(R.id.close_iv).getVisibility());
        hard.onBackPressed();
        assertTrue(hard.isShowing());
    }

    @Test
    public void noUpdateDialogWhenUpdateIsNone() {
        AppUtils.setPreference(app, "update", "none");
        start();
        // With update set to none, no dialog of any kind is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changingTheEndpointNeedsTheRightPassword() {
        AppUtils.updateEndpoint("http://localhost:3000");
        AppUtils.setPreference(app, "password", "secret");
        MainActivity main = start();
        // A long click reveals the URL and password fields.
        main.findViewById(R.id.change_url_lay).performLongClick();
        EditText url = main.findViewById(R.id.url_et);
        EditText password = main.findViewById(R.id.password_et);
        assertEquals(View.VISIBLE, url.getVisibility());
        url.setText("http://10.0.2.2:4000");
        password.setText("wrong");
        // A wrong password leaves baseUrl unchanged and starts nothing.
        main.findViewById(R.id.done_btn).performClick();
        assertEquals("http://localhost:3000", ServerConfig.baseUrl);
        assertNull(shadowOf(main).peekNextStartedActivity());

        password.setText("secret");
        main.findViewById(R.id.done_btn).performClick();
        assertEquals("http://10.0.2.2:4000", ServerConfig.baseUrl);
        // The right password sets baseUrl, derives configUrl as baseUrl plus "/config", restarts
        // the splash screen and finishes.
        assertEquals("http://10.0.2.2:4000/config", ServerConfig.configUrl);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Restores the endpoint, which is static and would otherwise carry into later tests.
        AppUtils.updateEndpoint("http://localhost:3000");
    }

    @Test
    public void bottomBannerSitsAboveTheBottomLayout() {
        AppUtils.setPreference(app, "ads_main_activity_bottom_banner", "true");
        MainActivity main = start();
        View banner = main.findViewById(111111);
        assertTrue(banner instanceof AdView);
        // The banner is added straight into root_lay, and bottom_lay is moved above it by id with
        // its parent-bottom rule cleared to 0.
        assertTrue(banner.getParent() == main.findViewById(R.id.root_lay));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.findViewById(R.id.bottom_lay).getLayoutParams();
        assertEquals(111111, params.getRule(RelativeLayout.ABOVE));
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }
}
