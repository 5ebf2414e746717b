package com.minevel.aiqua.sdk;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

class FocusShowKeyboardListener implements View.OnFocusChangeListener {
    final QuickReplyActivity activity;

    FocusShowKeyboardListener(QuickReplyActivity activity) {
        this.activity = activity;
    }

    /**
     * When the view gains focus, requests the soft keyboard to be shown.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Forces the keyboard visible now, then posts ShowKeyboardRunnable on the main thread
            // 100 ms later, after focus has settled.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            final Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(new ShowKeyboardRunnable(this), 100L/* delay in milliseconds */);
        }
    }

}
