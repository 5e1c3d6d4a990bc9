package com.zalrator.vocodelibrary.utilities;

import android.app.Activity;
import android.os.Handler;

import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;

/**
 * Toasts through the fragment's handler (MSG_TOAST), so they are shown on its thread.
 */
public class Toaster {
    public static void toast(Activity activity, Handler handler, int resId, int duration) {
        handler.obtainMessage(RecordAndVocodeFragment.MSG_TOAST, resId, duration).sendToTarget();
    }
}
