/*
 * Parses a RIFF/WAVE header as soon as the stream is loaded and records the sample rate, the
 * channel count and how many data bytes remain. The data chunk is then decoded in blocks of
 * frames, and each frame's channels are averaged into one 16-bit sample. A header failure is not
 * thrown from onStreamLoaded; it is stored and rethrown from getNativeSampleRate. hasNextBuffer
 * only reports whether data bytes remain.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit PCM WAV streams, any rate, channels mixed to mono.
 */
public class WavBufferProvider extends InputStreamBufferProvider {
    DataInputStream in;
    int sampleRate;
    int channels;
    /** Bytes of the data chunk not read yet. */
    long dataRemaining;
    /** Why the header was refused; prepare fails with it. */
    IOException headerError;
    byte[] bytes = new byte[0];

    public WavBufferProvider(StreamLoader streamLoader) {
        super(streamLoader);
    }

    @Override
    protected void onStreamLoaded(InputStream stream) {
        in = new DataInputStream(stream);
        headerError = null;
        try {
            readHeader();
        } catch (IOException e) {
            headerError = e;
        }
    }

    /**
     * Reads up to the start of the data chunk.
     */
    private void readHeader() throws IOException {
        // Tags are compared as little-endian ints, so the four tag bytes match in file order.
        if (readIntLE() != 0x46464952 /* RIFF */) throw new IOException("No RIFF header");
        // The RIFF size is ignored, because the data chunk's own size bounds the reading.
        readIntLE();
        if (readIntLE() != 0x45564157 /* WAVE */) throw new IOException("No WAVE file");
        boolean hasFormat = false;
        while (true) {
            int tag = readIntLE();
            // The size is masked into a long so that sizes of 2^31 or more stay positive:
            // 0xFFFFFFFF becomes 4294967295.
            long size = readIntLE() & 0xFFFFFFFFL;
            if (tag == 0x61746164 /* data */) {
                if (!hasFormat) throw new IOException("Data before format");
                dataRemaining = size;
                return;
            }
            if (tag == 0x20746D66 /* fmt  */) {
                int format = readShortLE();
                channels = readShortLE();
                sampleRate = readIntLE();
                // The byte rate and block align are read past, because the frame size is
                // recomputed from channels.
                readIntLE();
                readShortLE();
                int bits = readShortLE();
                if (format != 1 || bits != 16 || channels < 1 || sampleRate <= 0) {
                    throw new IOException("Not 16-bit PCM");
                }
                hasFormat = true;
                // The 16 fmt bytes just read are subtracted, so an 18-byte fmt chunk leaves 2
                // extension bytes for the skip below.
                size -= 16;
            }
            // Chunks are word aligned.
            skip(size + (size & 1));
        }
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            // skipBytes may skip fewer bytes than asked, so this loops; a result of zero means the
            // stream ended and raises EOFException. Each request is capped at 1 MiB, which keeps
            // the int cast in range.
            int skipped = in.skipBytes((int) Math.min(count, 1 << 20));
            if (skipped == 0) throw new EOFException();
            count -= skipped;
        }
    }

    private int readIntLE() throws IOException {
        // DataInputStream reads big-endian, so reversing the bytes gives the WAV's little-endian
        // value.
        return Integer.reverseBytes(in.readInt());
    }

    private int readShortLE() throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    @Override
    protected int getNativeSampleRate() throws IOException {
        if (headerError != null) throw headerError;
        return sampleRate;
    }

    @Override
    public boolean hasNextBuffer() {
        return dataRemaining > 0;
    }

    @Override
    protected int getNextUnprocessedBuffer(ShortSoundBuffer shortSoundBuffer, int offset, int length) throws IOException {
        // A stereo frame is 4 bytes, a mono frame 2.
        int frameSize = 2 * channels;
        // Never asks for more than the data chunk has left: for 512 stereo frames, wanted is 2048
        // bytes unless fewer remain.
        int wanted = (int) Math.min((long) length * frameSize, dataRemaining);
        if (bytes.length < wanted) bytes = new byte[wanted];
        int got = 0;
        // read can return fewer bytes than asked, so it loops until wanted is reached or the
        // stream ends.
        for (int n; got < wanted && (n = in.read(bytes, got, wanted - got)) > 0; ) {
            got += n;
        }
        dataRemaining -= got;
        // A trailing partial frame is dropped, although its bytes were already taken off
        // dataRemaining.
        int frames = got / frameSize;
        short[] out = shortSoundBuffer.getBuffer();
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                int at = i * frameSize + 2 * c;
                // The low byte is masked unsigned and the high byte keeps its sign, which yields a
                // signed 16-bit sample.
                sum += (short) ((bytes[at] & 0xFF) | (bytes[at + 1] << 8));
            }
            // Integer average: channels of -1000 and 1001 sum to 1, which gives 0.
            out[offset + i] = (short) (sum / channels);
        }
        // The rest of the requested block is zeroed, so a short read leaves silence rather than
        // stale samples.
        for (int i = frames; i < length; i++) {
            out[offset + i] = 0;
        }
        // The result can be smaller than length once the data runs out.
        return frames;
    }
}
