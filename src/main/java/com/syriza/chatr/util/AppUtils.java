/*
 * Static helpers shared across the app for toasts, time formatting, string preferences, network
 * state, notifications, permissions, share, feedback and rate flows, user id derivation and
 * analytics events. Many methods catch failures and print or report them through CrashReporter, so
 * callers get an empty, null or default result instead of an exception. State is shared through
 * the lazily created timeFormat field and the default SharedPreferences, which getPreference and
 * setPreference handle as strings and which showNotification, getUserId and showRateDialog read.
 * The share, feedback and rate flows end by calling logEventDetailed, which builds and sends a
 * CustomEvent.
 */
package com.syriza.chatr.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;
import com.syriza.chatr.Strngrz;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.dialogs.RateAppDialog;
import com.cryztalapps.chatr.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Created on the first formatTime call with a positive timestamp and reused afterwards; "hh:mm
     * aa" gives 12-hour time with an AM/PM marker, so a moment at 14:05 local time formats as
     * "02:05 PM" in an English locale.
     */
    private static SimpleDateFormat timeFormat = null;

    /**
     * Shows a short toast anchored to the top of the screen, pushed 200 pixels down, instead of
     * the default bottom position.
     */
    public static void showToast(Context context, String message) {
        Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.TOP, 0, 200);
        t.show();
    }

    /**
     * Null is blank, and so is a String or other CharSequence that is empty after trimming; any
     * other non-null object counts as not blank. For example "  " gives false, "a" gives true and
     * an Integer 0 gives true.
     */
    public static boolean isNotBlank(Object data) {
        boolean result = true;
        if (data == null) {
            result = false;
        } else if (data instanceof String) {
            result = ((String) data).trim().isEmpty() ? false : true;
        } else if (data instanceof CharSequence) {
            result = (((CharSequence) data).toString().trim().isEmpty()) ? false : true;
        }
        return result;
    }

    /**
     * Zero or negative timestamps return "" without touching the formatter; otherwise the epoch
     * milliseconds are formatted in the default time zone, and any exception is reported and also
     * yields "".
     */
    public static String formatTime(long timestamp) {
        String formattedTime = "";
        try {
            if (timestamp <= 0) {
                formattedTime = "";
            } else {
                // isNotBlank acts as a plain null check here, because a SimpleDateFormat is not a
                // CharSequence and is therefore "not blank" whenever it exists.
                if (!isNotBlank(timeFormat)) {
                    timeFormat = new SimpleDateFormat("hh:mm aa");
                }
                Date date = new Date(timestamp);
                formattedTime = timeFormat.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.report.CrashReporter.logException(e);
        }
        return formattedTime;
    }

    /**
     * toggleSoftInput shows the soft keyboard if it is hidden and hides it if it is shown; Errors
     * are caught as well as Exceptions, so a failure never reaches the caller.
     */
    public static void toggleKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.report.CrashReporter.logException(e);
        } catch (Error er) {
            er.printStackTrace();
            com.crash.report.CrashReporter.logException(er);
        }
    }

    /**
     * The notification is skipped only when the "notification" preference is exactly "false", so a
     * missing key shows it. Sound and max priority are added only when "volume" is exactly "true",
     * which is also its default. Every call posts under id 0, so a new notification replaces the
     * previous one.
     */
    public static void showNotification(Activity activity, String text) {
        if (!"false".equals(AppUtils.getPreference(activity, "notification", "true"))) {
            Intent intent = new Intent(activity, ChatActivity.class);
            // The chained setters return the parent builder type, so the result is cast back to
            // the v7 builder held in mNotifyBuilder.
            NotificationCompat.Builder mNotifyBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(activity)
                    .setSmallIcon(R.drawable.strngrz_logo)
                    .setContentTitle(activity.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentText(text);

            if ("true".equals(AppUtils.getPreference(activity, "volume", "true"))) {
                try {
                    long[] pattern = new long[]{};

                    // With volume enabled the notification is raised to max priority, marked as a
                    // message and given the device's default notification sound.
                    mNotifyBuilder
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVibrate(pattern);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crash.report.CrashReporter.logException(e);
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call,
            // replacing its extras rather than creating a new one; tapping it opens ChatActivity.
            PendingIntent notifyPIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    mNotifyBuilder.setSmallIcon(R.drawable.strngrz_logo);
                } else {
                    mNotifyBuilder.setSmallIcon(R.drawable.strngrz_logo);
                }

                // The large icon is decoded from the same drawable only on API levels above
                // KITKAT, that is 20 and up.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.strngrz_logo));
                }
            } catch (Exception e) {
                com.crash.report.CrashReporter.logException(e);
            }
            mNotifyBuilder.setContentIntent(notifyPIntent);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, mNotifyBuilder.build());
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * returns false.
     */
    public static final boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns "-" with no connection, "WIFI" for Wi-Fi, "2G", "3G" or "4G" for known mobile
     * subtypes and "/" for other mobile subtypes. Any other connection type, or a caught failure,
     * falls through to "?". For example an HSPA mobile connection gives "3G".
     */
    public static final String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                return "-";
            } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    default:
                        return "/";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
        return "?";
    }

    /**
     * Reads from the default SharedPreferences; getString throws ClassCastException if the key
     * holds a non-string value, which this method does not catch.
     */
    public static String getPreference(Context context, String key, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defValue);
    }

    public static void setPreference(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
        editor.apply();
    }

    /**
     * The float result of applyDimension is truncated toward zero by the int cast: 10dp at density
     * 1.5 gives 15, while 1dp at density 1.5 gives 1.
     */
    public static int dpToPx(float dp, Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one batch with request
     * code 123, which the activity's permission result callback receives; when all three are
     * granted no request is made.
     */
    public static void requestPermissions(Activity activity) {
        List<String> param = new ArrayList<>();
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            param.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            param.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            param.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (param.size() > 0) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, param.toArray(new String[param.size()]), 123);
        }

    }

    /**
     * setBackground is used from API 16 on, and setBackgroundDrawable is kept for older levels;
     * exceptions are reported rather than thrown.
     */
    @SuppressWarnings("deprecation")
    public static void setViewBackground(View v, Drawable d) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(d);
            } else {
                v.setBackgroundDrawable(d);
            }
        } catch (Exception e) {
            com.crash.report.CrashReporter.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one text/plain ACTION_SEND intent carrying share_string for each listed package that
     * is installed. The first becomes the chooser's base intent and the rest go in
     * EXTRA_INITIAL_INTENTS, so the chooser offers only those apps. If none is installed,
     * remove(0) throws, the catch reports it, and neither chooser nor event happens. The four
     * string arguments only feed the "feedback" event.
     */
    public static void shareApp(Activity activity, String df_type, String df_type1, String do_type, String do_val) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            String[] packages = {"com.google.android.apps.plus", "com.whatsapp", "kik.android", "com.facebook.katana", "com.facebook.orca", "com.facebook.lite", "com.bsb.hike", "com.google.android.talk", "com.google.android.gm"};
            String share_string = activity.getResources().getString(R.string.share_string);
            for (String curPackage : packages) {
                if (isAppInstalled(activity, curPackage)) {
                    Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, share_string);
                    targetedShareIntent.setPackage(curPackage);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }

            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share ...");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            activity.startActivity(chooserIntent);
            logEventDetailed("feedback", df_type, df_type1, do_type, do_val);
        } catch (Exception e) {
            com.crash.report.CrashReporter.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * The parameter holds a package name; getApplicationInfo throwing NameNotFoundException is
     * what marks the package as absent.
     */
    public static boolean isAppInstalled(Activity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * A blank endpoint leaves everything unchanged. The replace on configUrl must run before
     * baseUrl is overwritten, because it searches for the old value: with baseUrl A and configUrl
     * A + "/config", endpoint B gives B + "/config". Only after both fields are updated is the
     * socket reset, and exceptions are just printed.
     */
    public static void updateEndpoint(String endpoint) {
        try {
            if (AppUtils.isNotBlank(endpoint)) {
                // Swap the old base URL inside the config URL for the new one
                ServerConfig.configUrl = ServerConfig.configUrl.replace(ServerConfig.baseUrl, endpoint);
                ServerConfig.baseUrl = endpoint;
                Strngrz.getInstance().resetSocket();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored "userId" preference wins; otherwise an id is derived, but this method does not save
     * it. Without GET_ACCOUNTS the result is "". With no e-mail account, getAccountEmail returns
     * "" and the hash of the empty string is still used.
     */
    public static String getUserId(Context context) {
        String userId = AppUtils.getPreference(context, "userId", "");
        if (!AppUtils.isNotBlank(userId)) {
            int hasPermission = android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                userId = "";
            } else {
                // Hash of the first e-mail account joined with the Android id
                userId = sha256(getAccountEmail(context)) + "_" + getAndroidId(context);
            }
        }
        return userId;
    }

    /**
     * Returns the digest as 64 lowercase hex characters. The 0xff mask turns a negative byte such
     * as -1 into "ff", and a single-digit result gets a leading zero, so byte 0x0a becomes "0a".
     * Any failure is reported and returns "".
     */
    private static String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            com.crash.report.CrashReporter.logException(ex);
            return "";
        }
    }

    /**
     * Returns the name of the first account, in the order AccountManager lists them, that matches
     * the e-mail pattern; no match or any caught failure returns "".
     */
    private static String getAccountEmail(Context context) {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.report.CrashReporter.logException(e);
        } catch (Error er) {
            er.printStackTrace();
            com.crash.report.CrashReporter.logException(er);
        }
        return "";
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps, addressed to the gmail_id
     * resource with a preset subject. The "feedback" event is logged only if startActivity did not
     * throw; exceptions are only printed.
     */
    public static void sendFeedback(Context context, String df_type, String df_type1, String do_type, String do_val) {
        try {
            Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getResources().getString(R.string.gmail_id)));
            Email.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_subject));
            context.startActivity(Intent.createChooser(Email, context.getResources().getString(R.string.feedback_title)));
            logEventDetailed("feedback", df_type, df_type1, do_type, do_val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The market URI scheme is used when the store app package is installed; otherwise
     * NameNotFoundException switches to the web details URL. startActivity is outside any try, so
     * a missing handler throws to the caller.
     */
    public static void rateApp(String appPackageName, Context context, String df_type, String df_type1, String do_type, String do_val) {
        String marketUri = "market://details?id=";
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            marketUri = "https://play.google.com/store/apps/details?id=";
        }

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri + appPackageName)));
        logEventDetailed("rate", df_type, df_type1, do_type, do_val);
    }

    /**
     * Nothing is shown unless probability is at least 100, launch_count is at least 2 and six
     * hours have passed since "rate_app_shown". For example launch_count 4 with the last showing 7
     * hours ago shows RateAppDialog, and 5 shows the help dialog. Non-numeric stored values make
     * parseLong throw uncaught; neither preference is updated here.
     */
    public static boolean showRateDialog(final Activity activity, int probability) {
        boolean rateDialogShown = false;
        if (probability >= 100) {
            final Long launchCount = Long.parseLong(getPreference(activity, "launch_count", "1"));
            if (launchCount >= 2) {
                long lastRateDialogTime = Long.parseLong(getPreference(activity, "rate_app_shown", "0"));
                long currentTime = new Date().getTime();
                // 6 * 60 * 60 * 1000 is 21,600,000 ms; the l suffix makes the product a long.
                long MILLISECONDS_BETWEEN_RATE_DIALOGS = 6 * 60 * 60 * 1000l;
                if (currentTime - lastRateDialogTime >= MILLISECONDS_BETWEEN_RATE_DIALOGS) {
                    // Even launch counts get the rate dialog, odd ones the help dialog
                    if (launchCount % 2 == 0) {
                        new RateAppDialog(activity).show();
                    } else {
                        // The help dialog uses a translucent, title-less theme, and its close_iv
                        // view dismisses it.
                        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                        dialog.setContentView(R.layout.help_us);
                        dialog.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                    // Set for either dialog, so callers learn that something was shown but not
                    // which one.
                    rateDialogShown = true;
                }
            }
        }
        return rateDialogShown;
    }

    /**
     * Picks uniformly from seven entries; the first is an empty string, so about one call in seven
     * returns "", and the last three append a non-ASCII character to a greeting.
     */
    public static String randomGreeting() {
        ArrayList<String> list = new ArrayList<>();
        list.add("");
        list.add("Hi");
        list.add("Hey");
        list.add("Hello");
        list.add("Hi \ud83d\ude42");
        list.add("Hey \ud83d\ude42");
        list.add("Hello \ud83d\ude42");
        Random rand = new Random();
        int randomNum = rand.nextInt(list.size());
        return list.get(randomNum);
    }

    /**
     * Passes empty df_type1 and do_val, which logEventDetailed treats as blank and leaves out of
     * the event.
     */
    public static void logEvent(Object event, String df_type, String do_type) {
        logEventDetailed(event, df_type, do_type, "", "");
    }

    /**
     * A String event becomes a new CustomEvent of that name. Each of the four attributes is added
     * only when not blank, and "ts" is always added as epoch milliseconds. A null event passes the
     * cast and then fails with a NullPointerException at the first putCustomAttribute, which the
     * catch reports.
     */
    public static void logEventDetailed(Object event, String df_type, String df_type1, String do_type, String do_val) {
        try {
            CustomEvent customEvent = null;
            if (event instanceof String) {
                customEvent = new CustomEvent((String) event);
            } else {
                // Any non-String event must already be a CustomEvent; anything else fails the cast and goes
                // to the catch, so the event is dropped.
                customEvent = (CustomEvent) event;
            }
            if (isNotBlank(df_type)) {
                customEvent.putCustomAttribute("df_type", df_type);
            }
            if (isNotBlank(df_type1)) {
                customEvent.putCustomAttribute("df_type1", df_type1);
            }
            if (isNotBlank(do_type)) {
                customEvent.putCustomAttribute("do_type", do_type);
            }
            if (isNotBlank(do_val)) {
                customEvent.putCustomAttribute("do_val", do_val);
            }
            customEvent.putCustomAttribute("ts", "" + new Date().getTime());
            com.crashlytics.android.answers.Answers.getInstance().logCustom(customEvent);
        } catch (Exception e) {
            com.crash.report.CrashReporter.logException(e);
        } catch (Error er) {
            com.crash.report.CrashReporter.logException(er);
        }
    }

    /**
     * Looks up the MediaStore DATA column for the URI through managedQuery, which ties the cursor
     * to the activity, so it is not closed here. A null cursor, a missing column or an empty
     * result throws inside the try and returns null.
     */
    public static String getRealPathFromUri(Uri contentUri, Activity activity) {
        String result = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.report.CrashReporter.logException(e);
        }
        return result;
    }
}
