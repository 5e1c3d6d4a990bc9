package com.zalrator.vocodelibrary.audio.buffers;

/**
 * Mono samples at a known sampling rate.
 */
public abstract class SoundBuffer {
    private final int samplingRate;

    public SoundBuffer(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public abstract int length();
}
