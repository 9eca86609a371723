package com.syriza.chatr.listeners;

public interface DialogResultListener {
    void onDialogResult(int resultCode);
}
