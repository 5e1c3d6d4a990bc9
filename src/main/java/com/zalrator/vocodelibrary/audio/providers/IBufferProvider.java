package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;

import java.io.IOException;

/**
 * Supplies the engine with successive DoubleSoundBuffers until getNextBuffer returns null.
 * onPause, onResume and onDestroy let an implementation hold or free its source in step with the
 * host.
 */
public interface IBufferProvider {

    /**
     * Provide the engine with the next buffer
     * @return the DoubleSoundBuffer or null when complete
     * @throws java.io.IOException
     */
    public DoubleSoundBuffer getNextBuffer() throws IOException;

    /**
     * Check if the file has a next buffer
     * @return true if has a next buffer, false otherwise
     */
    public boolean hasNextBuffer();

    /**
     * Length of an input stream
     * @return length
     * @throws IOException
     */
    public long getLength() throws IOException;

    /**
     * Get the last number read as in the audio
     */
    public int getLastNumberRead();

    /**
     * If the class had to operate on the given stream, it does everything to reset it to the beginning of the stream
     * This method shouldn't be called during any sort of vocoding or playback operations.
     */
    public void resetBufferIndex(boolean vocoded) throws Exception;

    public boolean isVocoded();

    public void onPause();

    public void onResume();

    public void onDestroy();
}
