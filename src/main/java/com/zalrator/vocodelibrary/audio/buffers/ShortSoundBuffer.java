package com.zalrator.vocodelibrary.audio.buffers;

/**
 * 16-bit PCM samples.
 */
public class ShortSoundBuffer extends SoundBuffer {
    short[] buffer;

    public ShortSoundBuffer(int length, int samplingRate) {
        super(samplingRate);
        buffer = new short[length];
    }

    public short[] getBuffer() {
        return buffer;
    }

    @Override
    public int length() {
        return buffer.length;
    }

    /**
     * Fills the first length samples of out, scaled to [-1, 1] and resampled by linear
     * interpolation from this buffer's rate to out's rate.
     */
    public void convertToDouble(DoubleSoundBuffer out, int length) {
        double[] outBuff = out.getBuffer();
        double step = (double) getSamplingRate() / out.getSamplingRate();
        int last = buffer.length - 1;
        for (int i = 0; i < length; i++) {
            double position = i * step;
            int index = Math.min((int) position, last);
            double fraction = position - index;
            double sample = buffer[index] + (buffer[Math.min(index + 1, last)] - buffer[index]) * fraction;
            outBuff[i] = sample / 32768.0;
        }
    }
}
