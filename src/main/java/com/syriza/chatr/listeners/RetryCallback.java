package com.syriza.chatr.listeners;

public interface RetryCallback {
    void onRetryRequested();
}
