package com.syriza.chatr.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syriza.chatr.util.AppUtils;

/**
 * Tells the listener of each connectivity change: 1 when online, -1 when not.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final DialogResultListener listener;

    public ConnectivityReceiver(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onDialogResult(AppUtils.isOnline(context) ? 1 : -1);
    }
}
