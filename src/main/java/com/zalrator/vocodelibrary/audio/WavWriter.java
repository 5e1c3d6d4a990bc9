package com.zalrator.vocodelibrary.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes mono 16-bit PCM, as WAV files and as the bytes an AudioTrack plays.
 */
public class WavWriter {

    /**
     * Little-endian bytes of samples[0..count), the last sample first when reverse is set.
     */
    public static byte[] toBytes(short[] samples, int count, boolean reverse) {
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            bytes.putShort(samples[reverse ? count - 1 - i : i]);
        }
        return bytes.array();
    }

    public static void write(File file, short[] samples, int count, int sampleRate, boolean reverse) throws IOException {
        byte[] data = toBytes(samples, count, reverse);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x46464952).putInt(36 + data.length).putInt(0x45564157) // RIFF, size, WAVE
                .putInt(0x20746D66).putInt(16).putShort((short) 1).putShort((short) 1) // fmt, PCM, mono
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(data.length); // data
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data);
        }
    }
}
