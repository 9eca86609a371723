/*
 * Runs the app's start screen, which takes the user from a socket connection through registration
 * to the chat screen. onResume connects the shared socket from Strngrz, and the start button's
 * text and click handler change with each socket event: connecting, ready, network error or server
 * error. Registration goes from startRegistration through permissions and the location settings
 * check to the first location fix, then emits the device's account emails; the server's
 * "Cregister" reply opens ChatActivity. The in-memory registered flag and the stored
 * REGISTRATION_TIME decide whether a later tap skips registration, and the stored latitude and
 * longitude are reused for ad requests.
 */
package com.syriza.chatr.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syriza.chatr.Strngrz;
import com.syriza.chatr.adapter.LeftNavAdapter;
import com.syriza.chatr.dialogs.PermissionDialog;
import com.syriza.chatr.dialogs.UpdateDialog;
import com.syriza.chatr.messages.TypefaceCache;
import com.syriza.chatr.listeners.ConnectivityReceiver;
import com.syriza.chatr.listeners.DialogResultListener;
import com.syriza.chatr.listeners.RetryCallback;
import com.syriza.chatr.util.ApiClient;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ImageHelper;
import com.syriza.chatr.util.ServerConfig;
import com.crash.report.CrashReporter;
import com.cryztalapps.chatr.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.syriza.chatr.util.AppUtils.getPreference;
import static com.syriza.chatr.util.AppUtils.isAppInstalled;
import static com.syriza.chatr.util.AppUtils.isNotBlank;
import static com.syriza.chatr.util.AppUtils.isOnline;
import static com.syriza.chatr.util.AppUtils.logEvent;
import static com.syriza.chatr.util.AppUtils.rateApp;
import static com.syriza.chatr.util.AppUtils.setPreference;
import static com.syriza.chatr.util.AppUtils.setViewBackground;
import static com.syriza.chatr.util.AppUtils.shareApp;
import static com.syriza.chatr.util.AppUtils.showToast;
import static com.syriza.chatr.util.AppUtils.updateEndpoint;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, DialogResultListener
        , RetryCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the optional ad banner, which initLocationAndAds adds as a child.
     */
    private RelativeLayout rootLayout;
    private Button startChatButton;
    private TextView errorText;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver leaks.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Always this activity; it lets anonymous listeners and dialogs reach the activity without
     * writing MainActivity.this.
     */
    private Activity activity;
    private DrawerLayout drawerLayout;
    /**
     * Request code passed to startResolutionForResult; onActivityResult only restarts location
     * updates when this code comes back with RESULT_OK.
     */
    private final int locationResolutionCode = 1000;
    /**
     * Filled from the stored latitude and longitude, if both are present, and used only to target
     * the banner ad request.
     */
    private Location lastLocation;
    /**
     * Raised once per tap on the Retry button and cleared by resetStartButton.
     * connectErrorListener switches to the bug-report state once it exceeds maxRetries, which is
     * on the fourth retry with a limit of 3.
     */
    private int retryCount = 0;
    private int maxRetries = 3;
    /**
     * Gender codes for selectGender; defaultGender means no toggle and only redraws both icons
     * from the stored preferences.
     */
    private int genderMale = 1;
    private int genderFemale = 2;
    private int defaultGender = 3;
    /**
     * Rebuilt on every registerWithAccountEmails call, so it holds only the most recent scan of
     * account emails.
     */
    private JSONArray emailList = new JSONArray();
    /**
     * Set only by the server's registration reply and held only in memory, so a new instance
     * starts false; the stored REGISTRATION_TIME carries registration across instances.
     */
    private boolean registered = false;
    /**
     * Shared between checkLocationSettings, which creates it, and onActivityResult, which reuses
     * it after the user resolves the settings dialog.
     */
    private LocationRequest locationRequest;

    /**
     * Fires on the socket's "onConnection" event, which arrives off the UI thread; the button
     * reset is posted to the UI thread because it touches views.
     */
    private Emitter.Listener onConnectedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetStartButton();
                }
            });
        }
    };

    /**
     * Handles the server's "Cregister" reply. It marks this instance registered, moves on to the
     * warning or chat screen, and stores the current epoch milliseconds that startRegistration
     * compares against its six-hour window.
     */
    private Emitter.Listener registerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            registered = true;
            showWarningOrAccept();
            setPreference(activity, "REGISTRATION_TIME", "" + new Date().getTime());
        }
    };

    /**
     * Shared by the "connect_error" and "connect_timeout" events. It greys out the button and
     * shows the error text, then picks one of two states. While online with retries past the
     * limit, the button becomes a bug-report chooser; otherwise it becomes the Retry button from
     * showNetworkError.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startChatButton.setBackgroundResource(R.drawable.start_chat_button_disabled);
                    errorText.setVisibility(View.VISIBLE);
                    // Both conditions are needed for the server-error state; offline, or with
                    // retries left, the network-error path runs instead.
                    if (isOnline(activity) && retryCount > maxRetries) {
                        errorText.setText(activity.getResources().getString(R.string.server_error));
                        startChatButton.setText(getString(R.string.report_bug));
                        try {
                            // Logging the outage is wrapped so that a failure inside the crash
                            // reporter cannot stop the button from being rewired.
                            CrashReporter.logException(new Throwable("Server Down"));
                        }catch (Exception e){
                            e.printStackTrace();
                        }catch (Error error){
                            error.printStackTrace();
                        }
                        startChatButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds a chooser from several intents. The first intent in the
                                // list becomes the chooser's main target, and the rest are offered
                                // through EXTRA_INITIAL_INTENTS. Any failure, such as no activity
                                // to handle the chooser, is swallowed, so the tap does nothing.
                                try {
                                    List<Intent> targetedShareIntents = new ArrayList<Intent>();
                                    String fb_url = "";
                                    // The message URL is chosen from two string resources,
                                    // depending on whether that package is installed.
                                    if (isAppInstalled(activity, "com.facebook.orca")) {
                                        fb_url = getResources().getString(R.string.fb_message_all_url);
                                    } else {
                                        fb_url = getResources().getString(R.string.fb_message_url);
                                    }
                                    targetedShareIntents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(fb_url)));
                                    // The email compose intent targets a fixed activity class, so
                                    // it is added only when its package is installed.
                                    if (isAppInstalled(activity, "com.google.android.gm")) {
                                        Intent gmailShareIntent = new Intent(Intent.ACTION_VIEW);
                                        gmailShareIntent.setType("plain/text");
                                        gmailShareIntent.setData(Uri.parse(getResources().getString(R.string.gmail_id)));
                                        gmailShareIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                                        gmailShareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.gmail_id)});
                                        gmailShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report - Server Connectivity Issue, version 5.4.3(43)");
                                        targetedShareIntents.add(gmailShareIntent);
                                    }
                                    targetedShareIntents.add(createFacebookIntent(fb_url));
                                    targetedShareIntents.add(createFacebookIntent(getResources().getString(R.string.fb_message_url)));
                                    // remove(0) takes the plain view-URL intent out of the list,
                                    // so it is not repeated among the initial intents.
                                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Send message using Gmail or Facebook...");
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
                                    startActivity(chooserIntent);
                                }catch (Exception e){}catch (Error e){}
                            }
                        });
                    } else {
                        showNetworkError();
                    }
                }
            });
        }
    };

    /**
     * Sets up the screen in a fixed order: the Strngrz context comes before any socket lookup, and
     * the button and error views are found before onResume first calls connectSocket, which uses
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Strngrz.getInstance().setContext(getApplicationContext());
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        findViewById(R.id.change_url_lay).setOnLongClickListener(this);
        activity = this;
        rootLayout = (RelativeLayout) findViewById(R.id.root_lay);
        findViewById(R.id.menu_iv).setOnClickListener(this);
        TextView strngrzToolbarTextView = (TextView) findViewById(R.id.strngrz_toolbar_tv);
        // The "feature_preference" flag, "true" by default, picks between the gender-preference
        // layout and the plain title layout; only the first wires the gender icons.
        if ("true".equals(getPreference(activity, "feature_preference", "true"))) {
            findViewById(R.id.female_iv).setOnClickListener(this);
            findViewById(R.id.male_iv).setOnClickListener(this);
            // Passing defaultGender only redraws both icons from the stored preferences without
            // toggling anything, so the null view is never used.
            selectGender(defaultGender, null);
            findViewById(R.id.preference_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.strngrz_lay).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.mainStrngrzTextView)).setTypeface(TypefaceCache.getTypeface(this, "Playball-Regular"));
            findViewById(R.id.preference_lay).setVisibility(View.GONE);
            findViewById(R.id.strngrz_lay).setVisibility(View.VISIBLE);
            strngrzToolbarTextView.setVisibility(View.GONE);
        }
        // A white oval drawable gives the profile picture a round background.
        GradientDrawable profileDrawable = new GradientDrawable();
        profileDrawable.setShape(GradientDrawable.OVAL);
        profileDrawable.setColor(Color.WHITE);
        setViewBackground(findViewById(R.id.profilePic), profileDrawable);
        findViewById(R.id.bottom_lay).setOnClickListener(this);
        ((TextView) findViewById(R.id.love_tv)).setText("v5.4.3 " + getResources().getString(R.string.made_with) + " ");
        ((TextView) findViewById(R.id.mainLoveTextView)).setText("\ud83d\udc9d");
        startChatButton = (Button) findViewById(R.id.startChatBtn);
        errorText = (TextView) findViewById(R.id.error_tv);
        // Runs after rootLayout is set, because the optional ad banner is added to it.
        initLocationAndAds();
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // An update dialog appears only when the stored "update" value is neither blank nor
        // "none".
        if (isNotBlank(getPreference(activity, "update", "")) && !"none".equals(getPreference(activity, "update", ""))) {
            new UpdateDialog(activity).show();
        }
        setupDrawer();
        logEvent("source", "market_place", "opera");

    }

    /**
     * Restores the saved location and, when the "ads_main_activity_bottom_banner" preference is
     * exactly "true", adds a bottom banner. The bottom layout is then moved above the banner.
     */
    private void initLocationAndAds() {
        if (isNotBlank(getPreference(activity, "latitude", ""))
                && isNotBlank(getPreference(activity, "longitude", ""))) {
            // Both stored values must be non-blank before parsing. Each was written by
            // startLocationUpdates as a number concatenated to an empty string, so
            // Double.parseDouble reads it back.
            lastLocation = new Location("CURRENT");
            lastLocation.setLatitude(Double.parseDouble(getPreference(activity, "latitude", "")));
            lastLocation.setLongitude(Double.parseDouble(getPreference(activity, "longitude", "")));
        }
        if ("true".equals(getPreference(activity, "ads_main_activity_bottom_banner", ""))) {
            AdView adView = new AdView(activity);
            // A fixed id is needed so the bottom layout's ABOVE rule can point at this view.
            adView.setId(111111);
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            adView.setAdSize(AdSize.SMART_BANNER);
            // ServerConfig.testAds switches both the ad unit id and the test-device registration
            // below.
            if (ServerConfig.testAds) {
                adView.setAdUnitId(getResources().getString(R.string.ads_banner_test_id));
            } else {
                adView.setAdUnitId(getResources().getString(R.string.ads_MainActivityBottomBanner_id));
            }
            rootLayout.addView(adView, adParams);
            AdRequest.Builder builder = new AdRequest.Builder();
            if (AppUtils.isNotBlank(lastLocation)) {
                builder.setLocation(lastLocation);
            }
            if (ServerConfig.testAds) {
                builder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
                builder.addTestDevice(AppUtils.getAndroidId(activity));
            }
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
            // RelativeLayout.LayoutParams.removeRule exists only from API 17, so on older versions
            // the bottom layout keeps its parent-bottom rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                LinearLayout bottomLay = (LinearLayout) findViewById(R.id.bottom_lay);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLay.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ABOVE, adView.getId());
                bottomLay.setLayoutParams(params);
            }
        }
    }

    /**
     * Reconnects on every return to the screen; connectSocket itself returns early when the socket
     * is already connected and ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        connectSocket();
    }

    /**
     * Does nothing once this instance is registered. A REGISTRATION_TIME less than 21,600,000 ms
     * old (6 × 3,600,000, six hours) counts as still valid and goes straight to the warning or
     * chat screen. Otherwise the full path runs: permissions, location settings, a location fix,
     * then the email registration.
     */
    public void startRegistration() {
        if (!registered) {
            // For example, a registration stored at T ms is reused until T + 21,600,000; one tap
            // after that starts the full path.
            if (isNotBlank(getPreference(activity, "REGISTRATION_TIME", "")) && (Long.parseLong(getPreference(activity, "REGISTRATION_TIME", "")) + 21600000 > new Date().getTime())) {
                showWarningOrAccept();
            } else {
                // Only the permissions not yet granted are requested, so a later attempt asks just
                // for the ones still missing.
                List<String> requiredPermission = new ArrayList<String>();
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    requiredPermission.add(android.Manifest.permission.GET_ACCOUNTS);
                }
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requiredPermission.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requiredPermission.add(android.Manifest.permission.READ_PHONE_STATE);
                }
                if (requiredPermission.size() > 0) {
                    // Request code 123 must match the check in onRequestPermissionsResult, which
                    // continues the flow.
                    ActivityCompat.requestPermissions(activity,
                            requiredPermission.toArray(new String[requiredPermission.size()]), 123);
                }
                else{
                    // With all three permissions already granted, the permission prompt is
                    // skipped.
                    checkLocationSettings();
                }
            }
        }
    }

    /**
     * Handles the 123 request. The loop stops at the first denied permission: it shows a
     * PermissionDialog when a rationale is allowed, and otherwise a dialog that can open the app's
     * system settings. Only when no denial is seen does it go on to checkLocationSettings. An
     * empty result array leaves allowed true, so location settings are checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        activity = this;
        // [START handle permission response]
        boolean allowed = false;
        if (requestCode == 123) {
            allowed = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allowed = true;
                } else {
                    allowed = false;
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permissions[i]);
                    if (showRationale) {
                        new PermissionDialog(activity, MainActivity.this).show();
                    } else {
                        // No rationale for a denied permission is taken to mean it cannot be asked
                        // for again from here, so the dialog offers the app's settings page
                        // instead.
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.account_permission_required))
                                .setMessage(getString(R.string.permission_reason))
                                .setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (isNotBlank(activity)) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // FLAG_ACTIVITY_NEW_TASK opens the system settings
                                            // page in its own task.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                            intent.setData(uri);
                                            activity.startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.i_am_bot, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showToast(activity, getString(R.string.bots_not_allowed));
                                    }
                                }).create().show();
                    }
                    break;
                }

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Other request codes leave allowed false after the super call, so they never reach the
        // location check.
        if(allowed){
            checkLocationSettings();
        }
        // [END handle permission response]
    }

    /**
     * Sends the "register" event with the payload from ApiClient.buildPayload plus an "emails"
     * field. That field is the JSON array of account names that match the email pattern,
     * serialized as one string, not as a nested array. With no matching account it shows a toast
     * and registration stops there. Any Exception or Error is logged to CrashReporter instead of
     * being thrown.
     */
    private void registerWithAccountEmails() {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Reading accounts depends on the GET_ACCOUNTS permission asked for in
            // startRegistration.
            Account[] accounts = AccountManager.get(activity).getAccounts();
            emailList = new JSONArray();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailList.put(account.name);
                }
            }
            if (emailList.length() > 0) {
                JSONObject jsonObject = new JSONObject(ApiClient.buildPayload(activity, null));
                jsonObject.put("emails", emailList.toString());
                Strngrz.getInstance().obtainSocket(activity).emit("register", jsonObject);
            } else {
                AppUtils.showToast(activity, getString(R.string.error_no_email_found));
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * The socket is disconnected before the receiver is unregistered. disconnectSocket swallows
     * its own exceptions, so the unregister always runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectSocket();
        if (AppUtils.isNotBlank(connectivityReceiver)) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Detaches the three listeners that connectSocket attaches for connection state, then
     * disconnects. connectErrorListener is removed from both error events it serves.
     */
    private void disconnectSocket() {
        try {
            Strngrz.getInstance().obtainSocket(activity).off("onConnection", onConnectedListener);
            Strngrz.getInstance().obtainSocket(activity).off("connect_error", connectErrorListener);
            Strngrz.getInstance().obtainSocket(activity).off("connect_timeout", connectErrorListener);
            Strngrz.getInstance().obtainSocket(activity).disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the button's text as connection state. If there is no socket and no stored user id, it
     * only makes the button start registration. Otherwise a connected socket showing "start chat"
     * is left alone, and one still showing "connecting" is moved to ready. Any other state tears
     * down the old listeners and connects again. Any exception during this falls back to
     * showNetworkError.
     */
    public void connectSocket() {
        try {
            if (Strngrz.getInstance().obtainSocket(activity) == null && !AppUtils.isNotBlank(AppUtils.getUserId(activity))) {
                startChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRegistration();
                    }
                });
            } else {
                if (Strngrz.getInstance().obtainSocket(activity).connected()) {
                    // Comparing against the localized strings with equalsIgnoreCase ties this
                    // check to the current text of those resources.
                    if (getString(R.string.start_chat).equalsIgnoreCase(startChatButton.getText().toString())) {
                        return;
                    } else if (getString(R.string.connecting).equalsIgnoreCase(startChatButton.getText().toString())) {
                        resetStartButton();
                        return;
                    }
                }
                // Old listeners are removed before new ones are attached so each event handler is
                // registered once per connect.
                disconnectSocket();
                startChatButton.setText(getString(R.string.connecting));
                startChatButton.setBackgroundResource(R.drawable.start_chat_button_disabled);
                errorText.setVisibility(View.INVISIBLE);
                Strngrz.getInstance().obtainSocket(activity).on("connect_error", connectErrorListener);
                Strngrz.getInstance().obtainSocket(activity).on("connect_timeout", connectErrorListener);
                Strngrz.getInstance().obtainSocket(activity).on("onConnection", onConnectedListener);
                Strngrz.getInstance().obtainSocket(activity).on("Cregister", registerListener);
                Strngrz.getInstance().obtainSocket(activity).connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showNetworkError();
        }
    }

    /**
     * Puts the button into its ready state and clears retryCount, so the retry limit counts again
     * from zero after any successful connection. The click asks for the warning or chat screen
     * only when this instance is registered and a REGISTRATION_TIME exists; every other case goes
     * to startRegistration.
     */
    private void resetStartButton() {
        retryCount = 0;
        startChatButton.setText(getString(R.string.start_chat));
        startChatButton.setBackgroundResource(R.drawable.start_chat_button);
        startChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotBlank(getPreference(activity, "REGISTRATION_TIME", ""))) {
                    if (registered) {
                        showWarningOrAccept();
                    } else {
                        startRegistration();
                    }
                } else {
                    startRegistration();
                }
            }
        });
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Posted to the UI thread because registerListener calls it from a socket callback. The
     * "warn_first" preference, "false" by default, decides between showing the warning view and
     * going straight to chat.
     */
    private void showWarningOrAccept() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("true".equals(getPreference(MainActivity.this, "warn_first", "false"))) {
                    findViewById(R.id.warning_view).setVisibility(View.VISIBLE);
                } else {
                    acceptBtnClick(null);
                }
            }
        });
    }

    /**
     * The view argument is unused, so showWarningOrAccept calls this with null. Image files under
     * the app's files directory are deleted before ChatActivity opens, and the warning view is
     * hidden so it is gone on return.
     */
    public void acceptBtnClick(View view) {
        ImageHelper.getInstance().deleteFiles(getFilesDir().getPath());
        startActivity(new Intent(activity, ChatActivity.class));
        findViewById(R.id.warning_view).setVisibility(View.INVISIBLE);
    }

    /**
     * Turns the button into Retry. Each tap raises retryCount before reconnecting, which is how
     * connectErrorListener decides when to switch to the server-error state.
     */
    private void showNetworkError() {
        try {
            errorText.setText(activity.getResources().getString(R.string.network_error));
            startChatButton.setText(getString(R.string.retry));
            startChatButton.setBackgroundResource(R.drawable.start_chat_button_disabled);
            errorText.setVisibility(View.VISIBLE);
            startChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryCount++;
                    connectSocket();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Intent createFacebookIntent(String url) {
        Uri fburi = Uri.parse(url);
        try {
            ApplicationInfo fb = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (fb.enabled) {
                fburi = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (Exception ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, fburi);
    }

    /**
     * Result 1 reconnects the socket and -1 shows the network error; any other code is ignored.
     */
    @Override
    public void onDialogResult(int resultCode) {
        if (resultCode == 1) {
            connectSocket();
        } else if (resultCode == -1) {
            showNetworkError();
        }
    }

    /**
     * A long press on change_url_lay reveals URL and password fields. Done saves the URL under the
     * "https" preference and applies it with updateEndpoint, but only when the password equals the
     * stored "password" preference. It then restarts at SplashScreenActivity and finishes this
     * screen. Returning false reports the long press as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.change_url_lay:
                final EditText urlText = (EditText) findViewById(R.id.url_et);
                urlText.setVisibility(View.VISIBLE);
                final EditText passwordText = (EditText) findViewById(R.id.password_et);
                passwordText.setVisibility(View.VISIBLE);
                Button doneBtn = (Button) findViewById(R.id.done_btn);
                doneBtn.setVisibility(View.VISIBLE);
                doneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (getPreference(activity, "password", "PASSWORD_PLACEHOLDER").equals(passwordText.getText().toString())) {
                                setPreference(activity, "https", urlText.getText().toString());
                                updateEndpoint(urlText.getText().toString());
                                Intent intent = new Intent(activity, SplashScreenActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                break;
        }
        return false;
    }

    /**
     * Fills the left navigation list. A failure here is only logged, which leaves drawerLayout as
     * it was.
     */
    private void setupDrawer() {
        try {

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.left_nav_rv);
            // setHasFixedSize tells the RecyclerView that content changes won't alter its own
            // size, so it can skip relayout.
            mRecyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(new LeftNavAdapter(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_iv:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.female_iv:
                selectGender(genderFemale, v);
                break;
            case R.id.male_iv:
                selectGender(genderMale, v);
                break;
            // The "share_preference" value, "rate" by default, chooses between rating and sharing
            // the app.
            case R.id.bottom_lay:
                if ("rate".equals(getPreference(activity, "share_preference", "rate"))) {
                    rateApp(getPackageName(), this, MainActivity.class.getSimpleName(), "", "", "");
                } else {
                    shareApp(activity, MainActivity.class.getSimpleName(), "", "", "");
                }
                break;
        }
    }

    /**
     * An open left drawer is closed first, so Back only leaves the screen when the drawer is shut.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Flips the stored "pref_male" or "pref_female" value for the tapped gender and redraws that
     * icon. Any other code only redraws both icons from storage. The disclaimer is visible
     * whenever at least one is selected. For example, with male "true" and female "false", tapping
     * male stores "false", shows the unselected icon and hides the disclaimer.
     */
    private void selectGender(int gender, View v) {
        boolean fChecked = "true".equals(getPreference(activity, "pref_female", "false"));
        boolean mChecked = "true".equals(getPreference(activity, "pref_male", "false"));
        if (gender == genderMale) {
            if (mChecked) {
                setPreference(activity, "pref_male", "false");
                mChecked = false;
            } else {
                setPreference(activity, "pref_male", "true");
                mChecked = true;
            }
            updateGenderIcon(genderMale, v, mChecked);

        } else if (gender == genderFemale) {
            if (fChecked) {
                setPreference(activity, "pref_female", "false");
                fChecked = false;
            } else {
                setPreference(activity, "pref_female", "true");
                fChecked = true;
            }
            updateGenderIcon(genderFemale, v, fChecked);
        } else {
            updateGenderIcon(genderMale, findViewById(R.id.male_iv), mChecked);
            updateGenderIcon(genderFemale, findViewById(R.id.female_iv), fChecked);
        }
        if (!fChecked && !mChecked) {
            findViewById(R.id.disclaimer_tv).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.disclaimer_tv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any code other than genderMale gets the female drawables, so defaultGender is never passed
     * here.
     */
    private void updateGenderIcon(int gender, View genderIV, boolean selected) {
        ImageView genderView = (ImageView) genderIV;
        if (gender == genderMale) {
            if (selected) {
                genderView.setImageDrawable(getResources().getDrawable(R.drawable.ic_male_selected));
            } else {
                genderView.setImageDrawable(getResources().getDrawable(R.drawable.ic_male_unselected));
            }
        } else {
            if (selected) {
                genderView.setImageDrawable(getResources().getDrawable(R.drawable.ic_female_selected));
            } else {
                genderView.setImageDrawable(getResources().getDrawable(R.drawable.ic_female_unselected));
            }
        }
    }

    /**
     * Restarts the whole registration path, including the six-hour check and the permission
     * requests.
     */
    @Override
    public void onRetryRequested() {
        startRegistration();
    }

    /**
     * Builds a high-accuracy request with a 10-second interval and a 5-second fastest interval,
     * then asks the settings API whether the device can satisfy it. SUCCESS starts location
     * updates, and RESOLUTION_REQUIRED shows the system dialog whose result arrives in
     * onActivityResult. With SETTINGS_CHANGE_UNAVAILABLE, registration does not continue from
     * here.
     */
    protected void checkLocationSettings() {
        // The request is kept in a field so onActivityResult can reuse it after the resolution
        // dialog.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A new client is built and connected on each call; its callbacks only log.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        // You can initialize location requests here.
                        startLocationUpdates(locationRequest);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        // But could be fixed by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            // Ask to turn on GPS automatically
                            status.startResolutionForResult(MainActivity.this,
                                    locationResolutionCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied.
                        // However, we have no way
                        // to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * Only the first fix is used. It stores latitude and longitude as strings for
     * initLocationAndAds, dismisses the spinner, removes the callback and then registers with the
     * account emails. The non-cancelable spinner blocks the screen until that fix arrives.
     * Looper.myLooper() delivers callbacks on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates(LocationRequest locationRequest) {
        final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                setPreference(MainActivity.this, "latitude", ""+location.getLatitude());
                setPreference(MainActivity.this, "longitude", ""+location.getLongitude());
                progressDialog.dismiss();
                // Removing this callback right away makes each call to this method trigger
                // registerWithAccountEmails once.
                fusedLocationClient.removeLocationUpdates(this);
                registerWithAccountEmails();
            }
        },Looper.myLooper());
    }

    /**
     * onConnected, onConnectionSuspended and onConnectionFailed only log; the settings check does
     * not wait on them.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.e("onConnected", bundle==null? "" : bundle.toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("onConnectionSuspended", ""+i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("onConnectionFailed", "" + connectionResult.getErrorMessage());
    }

    /**
     * Only an accepted location-settings dialog continues to location updates; a declined one
     * leaves registration stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        if(resultCode == RESULT_OK && requestCode == locationResolutionCode){
            startLocationUpdates(locationRequest);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
