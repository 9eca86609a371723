// Stand-in for the crash reporting service (not served by any registry): writes to the log.
package com.crash.report;

import android.util.Log;

public class CrashReporter {

    public static void logException(Throwable throwable) {
        Log.e("CrashReporter", "logged exception", throwable);
    }
}
