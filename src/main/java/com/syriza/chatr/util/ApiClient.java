package com.syriza.chatr.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syriza.chatr.listener.RemoteCallback;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Posts to the server with Volley on one request queue. A successful answer's top-level fields are
 * stored as string preferences, which is how the remote config reaches the screens.
 */
public class ApiClient {
    private static RequestQueue requestQueue;

    static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The given fields (none when params is null) plus the device's: user id, Android id, network
     * type and the stored location.
     */
    public static String buildPayload(Context context, JSONObject params) {
        JSONObject payload = new JSONObject();
        try {
            payload = params == null ? new JSONObject() : new JSONObject(params.toString());
            payload.put("userId", AppUtils.getUserId(context));
            payload.put("androidId", AppUtils.getAndroidId(context));
            payload.put("networkType", AppUtils.getNetworkType(context));
            payload.put("latitude", AppUtils.getPreference(context, "latitude", ""));
            payload.put("longitude", AppUtils.getPreference(context, "longitude", ""));
        } catch (Exception e) {
            com.crash.report.CrashReporter.logException(e);
        }
        return payload.toString();
    }

    public static void postJson(String url, JSONObject params, final Context context, final RemoteCallback callback) {
        try {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(buildPayload(context, params)),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Iterator<String> keys = response.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                AppUtils.setPreference(context, key, response.optString(key));
                            }
                            callback.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onError(error, null);
                        }
                    });
            getRequestQueue(context).add(request);
        } catch (Exception e) {
            callback.onError(null, e);
        }
    }

    /** Cancels the queued requests tagged with this timestamp, such as a chat image's upload. */
    public static void cancelRequests(final long timestamp) {
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return Long.valueOf(timestamp).equals(request.getTag());
                }
            });
        }
    }
}
