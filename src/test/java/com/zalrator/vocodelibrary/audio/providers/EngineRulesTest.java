/*
 * Plain JUnit tests, without an Android runtime, of the engine's building blocks: short-to-double
 * conversion with resampling, WAV parsing through WavBufferProvider over an in-memory
 * StreamLoader, per-band vocoding in DoubleSoundBuffer.vocode, and overlap-add in copyToShorts.
 * Each builds small inputs whose expected outputs can be computed by hand and compares them
 * exactly.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.*;

/**
 * The rules that vocoding rests on: resampling, WAV reading, band vocoding, overlap-add.
 */
public class EngineRulesTest {

    @Test
    public void convertToDoubleScalesAndResamples() {
        ShortSoundBuffer fast = new ShortSoundBuffer(8, 44100);
        ShortSoundBuffer slow = new ShortSoundBuffer(4, 11025);
        for (int i = 0; i < 8; i++) fast.getBuffer()[i] = (short) (i * 4096);
        for (int i = 0; i < 4; i++) slow.getBuffer()[i] = (short) (i * 8192);
        DoubleSoundBuffer out = new DoubleSoundBuffer(8, 22050);

        // Halving 44100 to 22050 keeps every second sample, scaled by 1/32768: out[1] = 8192 /
        // 32768 = .25; only 4 values are written and the rest stay 0.
        fast.convertToDouble(out, 4);
        assertArrayEquals(new double[]{0, .25, .5, .75, 0, 0, 0, 0}, out.getBuffer(), 1e-9);
        // Doubling 11025 to 22050 puts the midpoint between neighbours: out[1] = (0 + .25) / 2 =
        // .125; the last value repeats .75 because no later sample exists.
        slow.convertToDouble(out, 8);
        assertArrayEquals(new double[]{0, .125, .25, .375, .5, .625, .75, .75}, out.getBuffer(), 1e-9);
    }

    static WavBufferProvider wav(byte[] bytes) {
        // Each loadStream opens a fresh stream over the same bytes, and closeStream closes the
        // latest one.
        return new WavBufferProvider(new StreamLoader() {
            InputStream stream;

            public InputStream loadStream() {
                return stream = new ByteArrayInputStream(bytes);
            }

            public void closeStream() throws IOException {
                stream.close();
            }

            public long length() {
                return bytes.length;
            }
        });
    }

    /**
     * 56 bytes: the 12-byte RIFF head, a 24-byte fmt chunk, a LIST chunk whose size of 3 is padded
     * to 4 bytes (12 in all) and the 8-byte data chunk head; the RIFF size is 56 - 8 + dataBytes.
     */
    static byte[] header(int format, int channels, int bits, int dataBytes) {
        return ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(48 + dataBytes).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels)
                .putInt(16000).putInt(16000 * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits)
                // An odd chunk before the data, padded to a word.
                .put("LIST".getBytes()).putInt(3).put(new byte[4])
                .put("data".getBytes()).putInt(dataBytes).array();
    }

    @Test
    public void wavProviderReadsPcmAndRefusesTheRest() throws IOException {
        ByteBuffer file = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN).put(header(1, 2, 16, 12));
        // Three stereo frames: (100, 300), (-200, -400) and (32767, 32767).
        file.putShort((short) 100).putShort((short) 300).putShort((short) -200).putShort((short) -400)
                .putShort((short) 32767).putShort((short) 32767);
        WavBufferProvider stereo = wav(file.array());
        stereo.prepare();
        assertEquals(16000, stereo.getNativeSampleRate());
        ShortSoundBuffer buffer = new ShortSoundBuffer(6, 16000);
        java.util.Arrays.fill(buffer.getBuffer(), (short) 9);
        assertEquals(3, stereo.getNextUnprocessedBuffer(buffer, 1, 5));
        // Frames are averaged to mono from index 1: 200, -300 and 32767; index 0 keeps its 9 and
        // the rest of the requested range is zero-filled, so the call returns 3.
        assertArrayEquals(new short[]{9, 200, -300, 32767, 0, 0}, buffer.getBuffer());
        assertEquals(0, stereo.getNextUnprocessedBuffer(buffer, 1, 5));

        // Refused inputs: 8-bit PCM, format code 3 (IEEE float in the WAV standard), a file
        // without a fmt chunk, and a 3-byte file.
        for (byte[] refused : new byte[][]{header(1, 1, 8, 0), header(3, 1, 16, 0), "RIFF....WAVE no format".getBytes(), new byte[3]}) {
            try {
                wav(refused).prepare();
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void vocodeGivesEachBandTheModulatorsEnergyOverTheCarriers() {
        // 16 bands of 32 bins; the modulator sounds only in bin 70, in band 2.
        double[] modulator = new double[1024];
        // Slots hold pairs per bin, so slot 140 is the first value of bin 70.
        modulator[140] = 3;
        double[] carrier = new double[1024];
        java.util.Arrays.fill(carrier, 1);
        DoubleSoundBuffer output = new DoubleSoundBuffer(1024, 22050);
        new DoubleSoundBuffer(modulator, 22050).vocode(output, new DoubleSoundBuffer(carrier, 22050), 16, true);

        double[] out = output.getBuffer();
        // 2 * 3 / (32 * 2 * sqrt 2), about 0.0663, is expected in every slot of band 2 (bins 64 to
        // 95) and 0 everywhere else.
        double bandScale = 2 * 3 / (32 * 2 * Math.sqrt(2));
        for (int slot = 0; slot < 1024; slot++) {
            int bin = slot / 2;
            boolean inBand = slot > 1 && bin >= 64 && bin < 96;
            assertEquals("slot " + slot, inBand ? bandScale : 0, out[slot], 1e-9);
        }

        // The last band's carrier energy counts its last bin as well as the Nyquist value.
        modulator = new double[1024];
        modulator[1022] = 3;
        carrier = new double[1024];
        carrier[1022] = 4;
        new DoubleSoundBuffer(modulator, 22050).vocode(output, new DoubleSoundBuffer(carrier, 22050), 16, true);
        // With only slot 1022 non-zero in both, the output takes the modulator's 3, whatever the
        // carrier's 4.
        assertEquals(3, output.getBuffer()[1022], 1e-9);
    }

    @Test
    public void copyToShortsOverlapAddsWindowsSmoothly() {
        double[] window = new double[1024];
        java.util.Arrays.fill(window, 0.5);
        DoubleSoundBuffer windowed = new DoubleSoundBuffer(window, 22050);
        ShortSoundBuffer first = new ShortSoundBuffer(512, 22050), second = new ShortSoundBuffer(512, 22050);

        // Filled with a constant 0.5, the window gives first[0] = 0 and second[511] = 16383 after
        // the first call.
        windowed.copyToShorts(first, second, 512);
        assertEquals(0, first.getBuffer()[0]);
        assertEquals(16383, second.getBuffer()[511]);
        // Swapping the buffers for a second call leaves every sample of both at 16383 (0.5 of the
        // 16-bit range), second's within one step.
        windowed.copyToShorts(second, first, 512);
        for (short sample : second.getBuffer()) assertEquals(16383, sample, 1);
        for (short sample : first.getBuffer()) assertEquals(16383, sample);
    }
}
