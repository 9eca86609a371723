package com.syriza.chatr;

import android.content.Context;

import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ServerConfig;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Keeps the application context and the app's one socket to the chat server.
 */
public class Strngrz {
    private static final Strngrz instance = new Strngrz();
    private Context applicationContext;
    private Socket socket;

    public static Strngrz getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        applicationContext = context;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Builds the socket on first need, identified by the user id; gives null while that id is
     * blank.
     */
    public synchronized Socket obtainSocket(Context context) {
        if (socket == null) {
            String userId = AppUtils.getUserId(context);
            if (!AppUtils.isNotBlank(userId)) {
                return null;
            }
            try {
                IO.Options options = new IO.Options();
                options.forceNew = true;
                options.query = "userId=" + userId;
                socket = IO.socket(ServerConfig.baseUrl, options);
            } catch (Exception e) {
                com.crash.report.CrashReporter.logException(e);
            }
        }
        return socket;
    }

    public synchronized void resetSocket() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }
}
