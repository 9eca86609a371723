package com.syriza.chatr.listeners;

public interface ChatActionListener {
    /** requestCode is 102 for photos, 103 for the camera. */
    void onMediaSourceSelected(int requestCode);
}
