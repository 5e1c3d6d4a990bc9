package com.zalrator.vocodelibrary.audio.buffers;

/**
 * Represents a buffer that will be encoded or decoded in PCM.
 * Note we only work with mono for all operations on the sound data for calculation reasons. Multi channel
 * will just play them as mono. Matters of encoding will be left to the player.
 * <p/>
 * The operations on this object are largely memory conscious - creating new double buffers is avoided in favor of copying your own to avoid readonly buffer access.
 * As this is inherently unsafe and could create problems, a "safe" wrapper should be provided.
 */
public class DoubleSoundBuffer extends SoundBuffer {

    enum WindowType {TRIANGLE, HANN, HANN_POISSON}

    /**
     * Samples, normally in [-1, 1]. An array given to the constructor or setBuffer is held as is,
     * not copied, so callers share it.
     */
    double[] buffer;
    /**
     * Only stored and returned; nothing in this class reads it for conversion.
     */
    int bitRate = 16;
    /**
     * Window used when overlap-adding in copyToShorts.
     */
    WindowType windowType = WindowType.HANN;

    public DoubleSoundBuffer(int bufferLength, int samplingRate) {
        super(samplingRate);
        buffer = new double[bufferLength];
    }

    /**
     * Creates instance of DoubleSoundBuffer wrapping the given array.
     *
     * @param b
     */
    public DoubleSoundBuffer(double[] b, int samplingRate) {
        super(samplingRate);
        buffer = b;
    }

    /**
     * Copies this DoubleSoundBuffer onto the given sound buffer
     *
     * @param copy
     */
    public void copyTo(DoubleSoundBuffer copy) {
        copyTo(copy.getBuffer(), 1.0);
    }

    /**
     * Copies this DoubleSoundBuffer onto the given sound buffer
     *
     * @param copy
     */
    public void copyTo(double[] copy, double modifyVolume) {
        // A null target is ignored. Only the shorter length is written, so the rest of copy keeps
        // its old values.
        if (copy != null) {
            int minLen = Math.min(length(), copy.length);
            for (int i = 0; i < minLen; i++)
                copy[i] = buffer[i] * modifyVolume;
        }
    }

    /**
     * Copies this DoubleSoundBuffer onto the given ShortSoundBuffer
     * Only copies up to the shorter of the two lengths, clamping this buffer to [-1, 1] first.
     *
     * @param copy
     */
    public void copyToShort(ShortSoundBuffer copy) {
        // Clamping writes back into this buffer, so the source changes too. Scaling by 32767 maps
        // -1 to -32767, so -32768 is never produced.
        int minLen = Math.min(length(), copy.length());
        short[] copyBuff = copy.getBuffer();

        for (int i = 0; i < minLen; i++) {
            if (buffer[i] > 1)
                buffer[i] = 1.0;
            if (buffer[i] < -1)
                buffer[i] = -1.0;
            //We scale properly to -32767, 32767
            copyBuff[i] = (short) ((buffer[i]) * (32767));
        }
    }

    /**
     * Clamps the buffer
     */
    public void clamp() {
        int len = buffer.length;
        for (int i = 0; i < len; i++) {
            if (buffer[i] > 1)
                buffer[i] = 1.0;
            if (buffer[i] < -1)
                buffer[i] = -1.0;
        }
    }

    /**
     * Overlap Adding on to one previous buffer
     *
     * @param current
     * @param next
     * @param windowOverlap
     */
    public void copyToShorts(ShortSoundBuffer current, ShortSoundBuffer next, int windowOverlap) {
        short[] cBuff = current.getBuffer();
        // Overlap region: blend the tail already in current (pOld) with the start of this window
        // (pNew). For HANN, wt1 and wt2 are sin² and cos² of the same angle, so they always sum to
        // 1; with windowOverlap 4, i = 1 gives wt1 0.25 and wt2 0.75. HANN needs windowOverlap of
        // at least 2, since fullWindow is 0 otherwise. HANN_POISSON has no branch and leaves the
        // overlap samples as they were.
        for (int i = 0; i < windowOverlap; i++) {
            double pOld = cBuff[i];
            double pNew = buffer[i] * 32767;
            if (windowType == WindowType.TRIANGLE) {
                double t = i / (double) windowOverlap;
                cBuff[i] = (short) (t * pNew + (1 - t) * pOld); // linearly interpolate: pOld at t=0, pNew at t=1.
            } else if (windowType == WindowType.HANN) {
                int halfWindow = windowOverlap - 1;
                double fullWindow = 2 * (windowOverlap - 1);
                double wt1 = .5 * (1 - Math.cos(2 * Math.PI * i / fullWindow));
                double wt2 = .5 * (1 - Math.cos(2 * Math.PI * (i + halfWindow) / fullWindow));
                cBuff[i] = (short) (wt1 * pNew + wt2 * pOld);
            }
        }
        // Past the overlap, samples are copied straight and unclamped; buffer must be at least as
        // long as current.
        for (int i = windowOverlap; i < cBuff.length; i++) {
            cBuff[i] = (short) (buffer[i] * 32767);
        }
        if (next != null) {
            cBuff = next.getBuffer();
            // The offset is next's own length, so this expects current and next to be the same
            // size. With both at 512 and buffer at 1024, buffer[512..1023] fills next[0..511].
            for (int i = cBuff.length; i < buffer.length && i - cBuff.length < cBuff.length; i++) {
                cBuff[i - cBuff.length] = (short) (buffer[i] * 32767);
            }
        }
    }

    public void hannWindow() {
    }

    @Override
    public int length() {
        return buffer.length;
    }

    /**
     * Sets the sound buffer's bit rate. Note this does not affect calculation, only used to convert to shortsoundbuffer.
     *
     * @param bitRate
     */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    /**
     * Gets the underlying double buffer
     */
    public double[] getBuffer() {
        return buffer;
    }

    /**
     * Sets the underlying double buffer
     */
    public void setBuffer(double[] buff) {
        this.buffer = buff;
    }

    /**
     * Normalizes the buffer.
     * Fast way to normalize.
     *
     * @param normalizeCeiling
     */
    public void normalize(double normalizeCeiling) {
        int bufL = buffer.length;
        for (int i = 0; i < bufL; i++) {
            // A ceiling of zero turns every sample into infinity or NaN.
            buffer[i] /= normalizeCeiling;
        }
    }

    /**
     * Vocodes the current buffer onto the given carrier.
     *
     * @param carrier        The carrier
     * @param numOfBands     The number of frequency bands to considered.
     * @param overrideVolume Attempts to restore the initial volume level
     */
    public void vocode(DoubleSoundBuffer carrier, int numOfBands, boolean overrideVolume) {
        vocode(this, carrier, numOfBands, overrideVolume);
    }

    /**
     * Vocodes the current buffer onto the given carrier.
     *
     * @param output         Where the result is written
     * @param carrierSB      The carrier
     * @param numOfBands     The number of frequency bands to considered.
     * @param overrideVolume Attempts to restore the initial volume level
     */
    public void vocode(DoubleSoundBuffer output, DoubleSoundBuffer carrierSB, int numOfBands, boolean overrideVolume) {

        // All three buffers are expected in the realForward layout: slot 0 holds the real DC bin,
        // slot 1 the real Nyquist bin, and slots 2k and 2k+1 the real and imaginary parts of bin
        // k. Each band's modulator energy over carrier energy scales the carrier bins of that
        // band.
        double[] outBuff = output.getBuffer();
        double[] modBuff = getBuffer();
        double[] carBuff = carrierSB.getBuffer();

        int fftSize = modBuff.length;

        // Bins per band, with the remainder going to the last band. With fftSize 1024 and 10
        // bands, band_length is 51 and the last band has 512 - 9*51 = 53 bins. numOfBands must be
        // positive.
        int band_length = fftSize / (numOfBands * 2);
        int extra_band_length = fftSize / 2 - (numOfBands - 1) * band_length;

        //TODO: EXTEND edge bands

        int bandSize = band_length;
        for (int currentBandNum = 0; currentBandNum < numOfBands; currentBandNum++) {
            if (currentBandNum == numOfBands - 1)
                bandSize = extra_band_length;

            double modEnergy = 0, carEnergy = 0;

            //index inside of the band, and index in the array
            int idxInBand = 0, bandIdx = currentBandNum * band_length;
            // A band's energy is summed before any of its bins are written, so output may be this
            // same buffer.
            while (idxInBand < bandSize) {
                int ridx = bandIdx * 2, iidx = bandIdx * 2 + 1;
                if (overrideVolume) {
                    if (bandIdx == 0) { // if its the first vocoderFrequency, we only calc for the freq so we don't use 0^2 which will blow up the score
                        carEnergy += carBuff[ridx] * 2;
                    } else if (numOfBands - 1 == currentBandNum && idxInBand == bandSize - 1) { // if its the end edge of the high end, the nyquist counts too
                        carEnergy += carBuff[1] * 2;
                    }
                    if (bandIdx > 0) { // bin 0 holds only DC and nyquist
                        double carDist = 2 * Math.sqrt(carBuff[ridx] * carBuff[ridx] + carBuff[iidx] * carBuff[iidx]);
                        carEnergy += carDist;
                    }
                }
                if (bandIdx == 0) { // if its the first frequency, we need to only do the freq^2 because imaginary is 0^2
                    modEnergy += modBuff[0] * 2;
                } else if (numOfBands - 1 == currentBandNum && idxInBand == bandSize - 1) { // if its the last band, its only the nyquist and it goes at the beginning
                    modEnergy += modBuff[1] * 2;
                }
                if (bandIdx > 0) { // we skip the beginning
                    double modDist = 2 * Math.sqrt(modBuff[ridx] * modBuff[ridx] + modBuff[iidx] * modBuff[iidx]);
                    modEnergy += modDist;
                }
                bandIdx++;
                idxInBand++;
            }

            // Without overrideVolume the divisor is 1, so each carrier bin is scaled by the
            // modulator's band energy alone.
            if (!overrideVolume) carEnergy = 1; // 1 so we don't divide by zero
            double energyScale = carEnergy == 0 ? .0001 : carEnergy; // avoid dividing by zero
            // DC and Nyquist are real-only and stored in slots 0 and 1, so they are scaled
            // separately here.
            if (currentBandNum == 0) {
                outBuff[0] = carBuff[0] * (modEnergy) / energyScale;
            } else if (currentBandNum == numOfBands - 1) {
                outBuff[1] = carBuff[1] * (modEnergy) / energyScale;
            }
            //only skip first one if its the first band
            //drop last one if it is the last band (we'll take care of it individually up above)
            if (currentBandNum == 0)
                idxInBand = 1;
            else
                idxInBand = 0;
            // Band 0 starts writing at bin 1, so its pair loop never overwrites slots 0 and 1.
            if (currentBandNum == 0)
                bandIdx = currentBandNum * band_length + 1;
            else
                bandIdx = currentBandNum * band_length;
            while (idxInBand < bandSize) {
                int ridx = bandIdx * 2, iidx = bandIdx * 2 + 1;
                outBuff[ridx] = carBuff[ridx] * (modEnergy) / energyScale;
                outBuff[iidx] = carBuff[iidx] * (modEnergy) / energyScale;
                bandIdx++;
                idxInBand++;
            }
        }
    }

    /**
     * Deconstructs this buffer into many overlapping double buffers.
     */
    public DoubleSoundBuffer[] window(int windowLength, int overlap) {
        // Windows start every windowLength - overlap samples, so windowLength must exceed overlap.
        // For example, 1000 samples with window 256 and overlap 128 give (1000-128)/128 = 6
        // windows covering 896 samples; the last 104 are dropped.
        int numWindows = (buffer.length - overlap) / (windowLength - overlap);
        DoubleSoundBuffer[] sb = new DoubleSoundBuffer[numWindows];
        for (int i = 0; i < numWindows; i++) {
            sb[i] = new DoubleSoundBuffer(windowLength, getSamplingRate());
        }
        int bufferSize = (windowLength - overlap);
        for (int j = 0; j < numWindows; j++) {
            int pos = j * bufferSize;
            double[] bufferDouble = sb[j].getBuffer();
            for (int i = 0; i < windowLength && pos + i < buffer.length; i++)
                bufferDouble[i] = buffer[pos + i];
        }
        return sb;
    }

    public void scaleByAverages(double originalAverage, double newAverage) {
        // Multiplying by original/new brings the average back to originalAverage. A newAverage of
        // zero gives infinite or NaN samples.
        double ratio = originalAverage / newAverage;
        int buffL = buffer.length;
        for (int i = 0; i < buffL; i++) {
            buffer[i] *= ratio;
        }
    }

    /**
     * Finds the average of the absolute sample values
     */
    public double average() {
        // An empty buffer gives NaN (0/0).
        double value = 0;
        int buffL = buffer.length;
        for (int i = 0; i < buffL; i++) {
            value += Math.abs(buffer[i]);
        }
        value /= buffL;
        return value;
    }

    public double max() {
        // Starts at 0, so an empty buffer reports 0.
        double m = 0;
        int buffL = buffer.length;
        for (int i = 0; i < buffL; i++) {
            m = Math.max(m, Math.abs(buffer[i]));
        }
        return m;
    }

    public void normalizeIfOver() {
        double m = max();
        // Only a peak of 1 or more is scaled down, to exactly 1; quieter buffers are left alone.
        if (m < 1) return;
        int buffL = buffer.length;
        for (int i = 0; i < buffL; i++) {
            buffer[i] /= m;
        }
    }

    public void dynamicRangeCompression(double normalizeCeiling) {
        throw new UnsupportedOperationException();
    }

    /**
     * Interpolates two double buffers together
     *
     * @param outSB
     * @param bufferSB_A
     * @param bufferSB_B
     * @param t
     */
    public static void interpolate(DoubleSoundBuffer outSB, DoubleSoundBuffer bufferSB_A, DoubleSoundBuffer bufferSB_B, double t) {
        double[] out = outSB.buffer;
        double[] bufferA = bufferSB_A.buffer;
        double[] bufferB = bufferSB_B.buffer;
        int len = out.length;
        // t = 0 yields A and t = 1 yields B. A and B must be at least as long as out.
        for (int i = 0; i < len; i++) {
            out[i] = (1 - t) * bufferA[i] + t * bufferB[i];
        }
    }
}
