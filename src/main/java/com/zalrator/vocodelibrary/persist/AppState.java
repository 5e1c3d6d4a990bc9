package com.zalrator.vocodelibrary.persist;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.Toast;

import com.zalrator.vocodelibrary.R;

/**
 * Settings shared by the screen, the service and the audio engine.
 */
public class AppState {
    private static final AppState appState = new AppState();

    private volatile float speedFactor = 1.0f;
    /** String resource of the last error, 0 when there is none. */
    private volatile int lastError;

    public static AppState getInstance() {
        return appState;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    /**
     * @param speedFactor playback speed, from 0.5 to 2.0
     */
    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    /** FFT window, in output samples. */
    public int getWindowLength() {
        return 1024;
    }

    public float getOverlapPercent() {
        return 0.5f;
    }

    /** The rate used for recording, vocoding and playback. */
    public int getPlaySampleRate() {
        return 22050;
    }

    public void setLastError(int resId) {
        lastError = resId;
    }

    public void showLastError(Activity activity) {
        if (lastError != 0) {
            Toast.makeText(activity, lastError, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isAdFree(Resources resources) {
        return resources.getBoolean(R.bool.ad_free);
    }
}
