package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads overlapping windows of shorts at the stream's own rate, fills a windowLength doubleBuffer
 * at the output rate, and runs a forward FFT on it in place.
 */
public abstract class InputStreamBufferProvider implements IBufferProvider {

    private static final String TAG = "InputStreamBufferProvider";

    StreamLoader streamLoader;
    InputStream stream;
    /**
     * buffer that is converted to a double
     */
    ShortSoundBuffer shortBuffer;
    DoubleSoundBuffer doubleBuffer;
    DoubleFFT_1D fft;
    int windowLength;
    int overlap;
    double sampleRateRatio;
    int outSampleRate;
    float overlapPercent;
    double preAverage = 0;
    boolean isVocoded = false;
    /**
     * While we might resample, this holds the number read scaled to the output sample rate.
     */
    int lastNumberRead = 0;
    /**
     * Notes whether or not the stream has been used
     */
    boolean usedStream = true;
    /**
     * Locked to prevent stream changes in the middle of a vocode.
     */
    Object streamLock = new Object();

    public InputStreamBufferProvider(StreamLoader streamLoader) {
        this.streamLoader = streamLoader;
    }

    public InputStreamBufferProvider prepare() throws IOException {
        AppState appState = AppState.getInstance();
        windowLength = appState.getWindowLength();
        outSampleRate = appState.getPlaySampleRate();
        overlapPercent = appState.getOverlapPercent();

        // Any earlier stream is closed first, so calling prepare again restarts from the
        // beginning.
        closeStream();
        stream = streamLoader.loadStream();
        onStreamLoaded(stream);
        int nativeSampleRate = getNativeSampleRate();
        sampleRateRatio = (double) nativeSampleRate / outSampleRate;
        // Window and overlap are sized in file samples, rounded to nearest. For example, native
        // 44100, output 22050, windowLength 1024 and overlap 0.5 give ratio 2, 2048 file samples
        // and an overlap of 1024.
        int fileWindowLength = (int) (windowLength * sampleRateRatio + .5);
        overlap = (int) (fileWindowLength * overlapPercent + .5);

        shortBuffer = new ShortSoundBuffer(fileWindowLength, nativeSampleRate);
        doubleBuffer = new DoubleSoundBuffer(windowLength, outSampleRate);
        fft = new DoubleFFT_1D(windowLength);
        // Cleared so resetBufferIndex skips reloading until a buffer has actually been read.
        usedStream = false;
        return this;
    }

    @Override
    public DoubleSoundBuffer getNextBuffer() throws IOException {
        DoubleSoundBuffer sb = null;
        synchronized (streamLock) {
            if (stream != null) {
                usedStream = true;
                // New data fills only the slots after the overlap, which push carried over from
                // the previous window.
                int numberRead = getNextUnprocessedBuffer(shortBuffer, overlap, shortBuffer.length() - overlap);

                if (numberRead == 0)
                    return null;
                // Scaled to output samples, so 1024 read at ratio 2 reports 512.
                lastNumberRead = (int) ((numberRead / sampleRateRatio) + .1); // add a little something to help with the double/int conversion rounding errors
                shortBuffer.convertToDouble(doubleBuffer, windowLength);
                // The average is taken in the time domain, before the FFT overwrites the buffer.
                preAverage = doubleBuffer.average();
                fft.realForward(doubleBuffer.getBuffer());
                // Runs after conversion, so the next window opens with this one's last overlap
                // samples.
                push(overlap);
                // The same doubleBuffer is returned on every call and is overwritten by the next
                // one.
                sb = doubleBuffer;
            }
        }
        return sb;
    }

    @Override
    public int getLastNumberRead() {
        return lastNumberRead;
    }

    /**
     * Copies the last overlap samples to the front of the short buffer for the next read.
     */
    private void push(int overlap) {
        short[] sBuf = shortBuffer.getBuffer();
        for (int i = 0; i < overlap; i++) {
            sBuf[i] = sBuf[sBuf.length - overlap + i];
        }
    }

    @Override
    public boolean isVocoded() {
        return isVocoded;
    }

    @Override
    public long getLength() throws IOException {
        return streamLoader.length();
    }

    @Override
    public void resetBufferIndex(boolean vocoded) throws IOException {
        // Reloads only if the stream was read since the last prepare; vocoded is not used here.
        if (usedStream)
            prepare();
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onDestroy() {
        closeStream();
    }

    private void closeStream() {
        // Shares streamLock with getNextBuffer, so the stream is never closed partway through a
        // read. A failed close is only logged, and stream is still cleared.
        synchronized (streamLock) {
            if (stream != null) {
                try {
                    streamLoader.closeStream();
                }
                catch (IOException e) {
                    if (Log.isV)
                        Log.v(TAG, "Error closing stream.");
                }
                stream = null;
            }
        }
    }

    /**
     * Returns the next buffer full of unprocessed data from the InputStream
     *
     * @return the number read. Note this might be odd.
     * @throws IOException
     */
    abstract protected int getNextUnprocessedBuffer(ShortSoundBuffer shortSoundBuffer, int offset, int length) throws IOException;

    /**
     * Called from #prepare once the stream has been loaded. Do what you need with the stream.
     */
    abstract protected void onStreamLoaded(InputStream stream);

    /**
     * The native SampleRate of the stream given to this object
     */
    abstract protected int getNativeSampleRate() throws IOException;
}
