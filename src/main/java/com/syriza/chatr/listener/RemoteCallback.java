package com.syriza.chatr.listener;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface RemoteCallback {
    void onSuccess(JSONObject response);

    void onError(VolleyError error, Exception e);
}
