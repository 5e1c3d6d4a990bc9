package com.zalrator.vocodelibrary.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavWriter;
import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.AssetStreamLoader;
import com.zalrator.vocodelibrary.audio.loaders.ContentResolverStreamLoader;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;
import com.zalrator.vocodelibrary.audio.providers.IBufferProvider;
import com.zalrator.vocodelibrary.audio.providers.WavBufferProvider;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.views.AudioImageAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import static com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment.*;

/**
 * Records the voice, vocodes it with the chosen carrier, and plays or saves the result. Work runs
 * on worker threads; results and errors reach the screen as messages to the error handler.
 */
public class VocodeService extends Service {
    /** Recording stops by itself at this length. */
    public static final int MAX_RECORD_SECONDS = 30;
    /** Frequency bands of the vocoder. */
    public static final int NUM_BANDS = 16;
    /** Samples asked of AudioRecord at a time. */
    static final int READ_SIZE = 1024;
    /** Windows between two progress messages of a save. */
    static final int PROGRESS_STEP = 16;

    private final VocodeBinder binder = new VocodeBinder();
    private volatile Handler handler;
    /** The running recording or playback; cleared to stop it. */
    private volatile Thread recordThread, playThread;
    private volatile boolean reversePlayback;
    private volatile String carrierName;
    private volatile int recordedSamples;
    private File recordingFile;

    @Override
    public void onCreate() {
        super.onCreate();
        recordingFile = new File(getCacheDir(), "recording.wav");
        carrierName = new AudioImageAdapter(this).getItem(0).fileId + ".wav";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        binder.stopRecording();
        binder.stopPlaying();
        super.onDestroy();
    }

    public class VocodeBinder extends Binder {
        public void setErrorHandler(Handler errorHandler) {
            handler = errorHandler;
        }

        /**
         * @return false, with the error reported, when the microphone cannot be opened
         */
        public boolean startRecording() {
            if (recordThread != null) return true;
            final int rate = AppState.getInstance().getPlaySampleRate();
            int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, READ_SIZE * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                error(R.string.error_record);
                return false;
            }
            recordThread = new Thread() {
                @Override
                public void run() {
                    record(this, record, rate);
                }
            };
            recordThread.start();
            return true;
        }

        /** Waits until the recording is kept. */
        public void stopRecording() {
            Thread thread = recordThread;
            recordThread = null;
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * @return false, with the error reported, when nothing has been recorded
         */
        public boolean startPlaying() {
            if (recordedSamples == 0) {
                error(R.string.error_nothing_recorded);
                return false;
            }
            playThread = new Thread() {
                @Override
                public void run() {
                    play(this);
                }
            };
            playThread.start();
            return true;
        }

        /** Ends playback early, without MSG_PLAYBACK_FINISHED. */
        public void stopPlaying() {
            playThread = null;
        }

        public void setReversePlayback(boolean reverse) {
            reversePlayback = reverse;
        }

        /**
         * @param name a content: or file: URI, or the name of a carrier in the assets
         */
        public void loadCarrier(String name) {
            try {
                openWav(name).onDestroy();
                carrierName = name;
            } catch (IOException e) {
                error(R.string.error_carrier);
            }
        }

        /**
         * Writes what play would play into the external music folder, sending
         * MSG_PROGRESS_UPDATE as it goes and MSG_SAVING_FINISHED with the file.
         *
         * @return false, with the error reported, when nothing has been recorded
         */
        public boolean save() {
            if (recordedSamples == 0) {
                error(R.string.error_nothing_recorded);
                return false;
            }
            new Thread() {
                @Override
                public void run() {
                    saveVocoded();
                }
            }.start();
            return true;
        }
    }

    private void record(Thread self, AudioRecord record, int rate) {
        short[] samples = new short[rate * MAX_RECORD_SECONDS];
        int count = 0;
        record.startRecording();
        while (recordThread == self && count < samples.length) {
            int read = record.read(samples, count, Math.min(READ_SIZE, samples.length - count));
            if (read < 0) break;
            count += read;
        }
        record.stop();
        record.release();
        if (recordThread == self) recordThread = null;
        try {
            WavWriter.write(recordingFile, samples, count, rate, false);
            recordedSamples = count;
        } catch (IOException e) {
            error(R.string.error_record);
        }
        send(MSG_RECORD_FINISHED, count == samples.length ? 1 : 0, 0, null);
    }

    private void play(Thread self) {
        try {
            short[] samples = render(false);
            int rate = speedRate();
            byte[] bytes = WavWriter.toBytes(samples, samples.length, reversePlayback);
            int chunk = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, chunk, AudioTrack.MODE_STREAM);
            try {
                track.play();
                // write's count is not waited on: a blocking write returns once the chunk is queued.
                for (int at = 0; at < bytes.length && playThread == self; at += chunk) {
                    track.write(bytes, at, Math.min(chunk, bytes.length - at));
                }
                track.stop();
            } finally {
                track.release();
            }
        } catch (IOException | IllegalStateException e) {
            error(R.string.error_playback);
        }
        if (playThread == self) {
            playThread = null;
            send(MSG_PLAYBACK_FINISHED, 0, 0, null);
        }
    }

    private void saveVocoded() {
        try {
            short[] samples = render(true);
            File folder = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (folder == null) throw new IOException("No external storage");
            folder.mkdirs();
            File file = new File(folder, "vocoded_" + System.currentTimeMillis() + ".wav");
            WavWriter.write(file, samples, samples.length, speedRate(), reversePlayback);
            send(MSG_SAVING_FINISHED, 0, 0, file);
        } catch (IOException e) {
            error(R.string.error_save);
        }
    }

    /** The play rate times the speed factor: speed is played and saved as the rate. */
    private int speedRate() {
        AppState state = AppState.getInstance();
        return (int) (state.getPlaySampleRate() * state.getSpeedFactor());
    }

    /** Opens a content: or file: URI, or an asset, as a prepared WAV; closed again if refused. */
    private WavBufferProvider openWav(String name) throws IOException {
        StreamLoader loader = name.startsWith("content:") || name.startsWith("file:")
                ? new ContentResolverStreamLoader(getContentResolver(), Uri.parse(name))
                : new AssetStreamLoader(getAssets(), name);
        WavBufferProvider provider = new WavBufferProvider(loader);
        try {
            provider.prepare();
        } catch (IOException e) {
            provider.onDestroy();
            throw e;
        }
        return provider;
    }

    /**
     * Vocodes the recording with the carrier: each window's spectrum takes the carrier's, shaped
     * by the recording's band energies, and the inverse windows are overlap-added.
     *
     * @return the vocoded recording, as long as the recording
     */
    private short[] render(boolean reportProgress) throws IOException {
        AppState state = AppState.getInstance();
        int window = state.getWindowLength();
        int hop = window - (int) (window * state.getOverlapPercent() + .5);
        int total = recordedSamples;
        IBufferProvider modulator = openWav(Uri.fromFile(recordingFile).toString());
        WavBufferProvider carrier = null;
        try {
            carrier = openWav(carrierName);
            ShortSoundBuffer[] buffers = new ShortSoundBuffer[Constants.NUM_BUFFERS];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = new ShortSoundBuffer(hop, state.getPlaySampleRate());
            }
            DoubleFFT_1D fft = new DoubleFFT_1D(window);
            short[] out = new short[total + 2 * hop];
            int written = 0, read = 0, k = 0;
            for (DoubleSoundBuffer modulation; (modulation = modulator.getNextBuffer()) != null; k++) {
                read += modulator.getLastNumberRead();
                DoubleSoundBuffer carried = carrier.getNextBuffer();
                if (carried == null) {
                    // Short carriers loop.
                    carrier.resetBufferIndex(false);
                    carried = carrier.getNextBuffer();
                    if (carried == null) throw new IOException("Empty carrier");
                }
                modulation.vocode(carried, NUM_BANDS, true);
                fft.realInverse(modulation.getBuffer(), true);
                modulation.normalizeIfOver();
                ShortSoundBuffer current = buffers[k % buffers.length];
                modulation.copyToShorts(current, buffers[(k + 1) % buffers.length], window - hop);
                System.arraycopy(current.getBuffer(), 0, out, written, hop);
                written += hop;
                if (reportProgress && k % PROGRESS_STEP == 0) {
                    send(MSG_PROGRESS_UPDATE, Math.min(read, total), total, null);
                }
            }
            // The tail of the last window.
            System.arraycopy(buffers[k % buffers.length].getBuffer(), 0, out, written, hop);
            // The first hop fades in before the recording starts.
            return Arrays.copyOfRange(out, hop, hop + read);
        } finally {
            modulator.onDestroy();
            if (carrier != null) carrier.onDestroy();
        }
    }

    private void error(int resId) {
        AppState.getInstance().setLastError(resId);
        send(MSG_HANDLE_ERROR, 0, 0, null);
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }
}
