/*
 * End-to-end Robolectric tests that drive the real buttons, with ShadowAudioRecord pulling
 * microphone samples from a Voice and a ShadowAudioTrack listener copying every written byte, and
 * its sample rate, into played. The helpers record, playToEnd, chooseEffect and pick each press a
 * control, wait on the main looper until the UI settles, and assert the button states along the
 * way. Each test then compares the captured 16-bit samples, toasts, files or intents against what
 * the input implies. setUp must run before any playback so the listener is registered and the
 * speed is back at 1.
 */
package com.zalrator.vocodelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;
import com.zalrator.vocodelibrary.audio.WavWriter;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Record, effects, play, speed, reverse, errors, the tutorial and save, through the real
 * activity, fragment and service.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAndVocodeTest {
    /**
     * One second of audio in samples; Voice generates its tone at this rate and normal-speed
     * playback is expected at it.
     */
    static final int RATE = 22050;

    RecordAndVocodeActivity activity;
    /**
     * Filled from whichever thread writes the AudioTrack and read by the test thread, so both
     * sides lock on this stream.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Sample rate of the most recent write, used to check the speed setting.
     */
    int playedRate;
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
            playedRate = format.getSampleRate();
        }
    };

    /** A voice for the microphone: a 220 Hz tone for half its length, then quiet; then nothing more comes. */
    static class Voice implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Total samples this voice will deliver before it falls silent for good.
         */
        final int length;
        /**
         * Volatile because the recording thread advances it while waitFor polls it from the test
         * thread.
         */
        volatile int given;

        Voice(int length) {
            this.length = length;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            // Once exhausted, each read sleeps 1 ms and returns 0 samples, so a reader that keeps
            // polling does not spin; recording only ends when stopped or at its maximum length.
            if (given >= length) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                return 0;
            }
            // Never hands out more than remains; for example, with 100 left and a request for
            // 4096, it returns 100.
            int count = Math.min(size, length - given);
            for (int i = 0; i < count; i++, given++) {
                // Uses the running sample index: with length 22050, samples 0 to 11024 carry the
                // 220 Hz tone at amplitude 12000 and the rest are 0.
                data[offset + i] = given < length / 2 ? (short) (12000 * Math.sin(2 * Math.PI * 220 * given / RATE)) : 0;
            }
            return count;
        }
    }

    @Before
    public void setUp() {
        AppState.getInstance().setSpeedFactor(1f);
        // Without this registration played stays empty and every playToEnd result is zero length.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    void startAfterTutorial() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tutorial_needed", false).commit();
        activity = StartApp.start();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each time so
     * posted UI updates run; the final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void assertToast(int resId) {
        // Compares against the latest toast only, so an earlier toast with the same text does not
        // count.
        assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Recording must select the record button and disable play, and stopping must reverse both;
     * the stop press comes only after every sample has been read, so the recording holds exactly
     * samples values.
     */
    void record(int samples) throws InterruptedException {
        Voice voice = new Voice(samples);
        ShadowAudioRecord.setSource(voice);
        view(R.id.record_stop_button).performClick();
        assertTrue(view(R.id.record_stop_button).isSelected());
        assertFalse(view(R.id.play_pause_button).isEnabled());
        waitFor(() -> voice.given == samples);
        view(R.id.record_stop_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(view(R.id.record_stop_button).isSelected());
        assertTrue(view(R.id.play_pause_button).isEnabled());
    }

    /**
     * Clears earlier captures first, so the result holds only this playback; record stays disabled
     * while play is selected, and play's deselection marks the end.
     */
    short[] playToEnd() throws InterruptedException {
        synchronized (played) {
            played.reset();
        }
        View play = view(R.id.play_pause_button);
        play.performClick();
        assertTrue(play.isSelected());
        assertFalse(view(R.id.record_stop_button).isEnabled());
        waitFor(() -> !play.isSelected());
        assertTrue(view(R.id.record_stop_button).isEnabled());
        synchronized (played) {
            return samples(played.toByteArray(), 0);
        }
    }

    static short[] samples(byte[] bytes, int offset) {
        // The offset skips a header, 44 bytes for a WAV file; an odd trailing byte is dropped by
        // the integer division.
        short[] samples = new short[(bytes.length - offset) / 2];
        ByteBuffer.wrap(bytes, offset, bytes.length - offset).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Mean absolute sample value over [from, to); a full-scale tone gives thousands and silence
     * gives 0.
     */
    static double loudness(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += Math.abs(samples[i]);
        return sum / (to - from);
    }

    @Test
    public void recordsUntilStoppedOrUntilTheMaximumLength() throws Exception {
        startAfterTutorial();
        // Play with nothing recorded shows the error toast and never becomes selected.
        view(R.id.play_pause_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertToast(R.string.error_nothing_recorded);
        assertFalse(view(R.id.play_pause_button).isSelected());

        record(RATE);
        // One second recorded plays back as exactly RATE samples.
        assertEquals(RATE, playToEnd().length);

        // An endless voice: recording stops on its own with the max-length toast, after 30
        // seconds, which is RATE * 30 = 661500 samples.
        ShadowAudioRecord.setSource(new Voice(Integer.MAX_VALUE));
        view(R.id.record_stop_button).performClick();
        waitFor(() -> !view(R.id.record_stop_button).isSelected());
        assertToast(R.string.max_length_reached);
        assertEquals(RATE * 30, playToEnd().length);
    }

    @Test
    public void playsTheRecordingVocodedWithTheChosenEffect() throws Exception {
        startAfterTutorial();
        record(RATE);
        short[][] byEffect = new short[3][];
        // Tries all three effects of the gallery strip on the same recording.
        for (int i = 0; i < 3; i++) {
            chooseEffect(i);
            byEffect[i] = playToEnd();
            assertEquals(RATE, byEffect[i].length);
            // The carrier sounds only where the voice does.
            assertTrue(loudness(byEffect[i], 0, RATE / 2 - 1024) > 500);
            // The 1024-sample margins on either side of the midpoint leave out where the tone
            // stops.
            assertTrue(loudness(byEffect[i], RATE / 2 + 1024, RATE) < 50);
        }
        // Neighbouring effects must give different output for the same recording.
        assertFalse(Arrays.equals(byEffect[0], byEffect[1]));
        assertFalse(Arrays.equals(byEffect[1], byEffect[2]));

        // A file that is no WAV is refused and the effect stays.
        File text = File.createTempFile("notes", ".wav");
        Files.write(text.toPath(), "no sound here".getBytes());
        pick(text);
        assertToast(R.string.error_carrier);
        // After the refused file, playback matches the third effect sample for sample.
        assertArrayEquals(byEffect[2], playToEnd());
    }

    void chooseEffect(int position) {
        // The gallery's first child is the strip; position indexes the effect views inside it.
        View item = ((ViewGroup) ((ViewGroup) view(R.id.effectGallery)).getChildAt(0)).getChildAt(position);
        item.performClick();
        assertTrue(item.isSelected());
    }

    void pick(File file) {
        view(R.id.customAudioFile).performClick();
        // The custom-file button must ask for an ACTION_OPEN_DOCUMENT of type audio/x-wav; the
        // test answers with the file's URI, as if the user had chosen it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("audio/x-wav", request.getType());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsWithAWavOfYourOwn() throws Exception {
        startAfterTutorial();
        record(RATE);
        short[] firstEffect = playToEnd();

        short[] square = new short[16000];
        // A square wave 40 samples high and 40 low, an 80-sample period: 16000 / 80 = 200 Hz at
        // its own 16000 Hz rate, one second long.
        for (int i = 0; i < square.length; i++) square[i] = (short) ((i / 40) % 2 == 0 ? 9000 : -9000);
        File custom = File.createTempFile("square", ".wav");
        WavWriter.write(custom, square, square.length, 16000, false);
        pick(custom);
        short[] own = playToEnd();
        // The custom carrier is still shaped by the voice and must differ from the built-in first
        // effect.
        assertTrue(loudness(own, 0, RATE / 2 - 1024) > 500);
        assertFalse(Arrays.equals(firstEffect, own));
    }

    @Test
    public void speedAndReverseChangeWhatIsPlayed() throws Exception {
        startAfterTutorial();
        record(RATE);
        short[] normal = playToEnd();
        assertEquals(RATE, playedRate);

        SeekBar seeker = (SeekBar) view(R.id.slow_fast_seeker);
        // At full speed the samples are unchanged and only the track's rate doubles, to 44100.
        seeker.setProgress(seeker.getMax());
        assertArrayEquals(normal, playToEnd());
        assertEquals(RATE * 2, playedRate);
        seeker.setProgress(seeker.getMax() / 4);
        playToEnd();
        // A quarter of the seeker gives (int) (22050 * 0.75f) = 16537 Hz.
        assertEquals((int) (RATE * 0.75f), playedRate);

        view(R.id.reverseBtn).performClick();
        assertTrue(view(R.id.reverseBtn).isSelected());
        short[] reversed = playToEnd();
        // Reverse plays the same samples in the opposite order, so sample i of normal equals
        // sample length - 1 - i of reversed.
        for (int i = 0; i < normal.length; i++) assertEquals(normal[i], reversed[normal.length - 1 - i]);
    }

    @Test
    public void tapsBeforeTheServiceConnectsAreIgnored() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tutorial_needed", false).commit();
        Application app = RuntimeEnvironment.getApplication();
        // The service cannot be bound here, so the activity, built without StartApp, never
        // receives a connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, VocodeService.class));
        activity = Robolectric.buildActivity(RecordAndVocodeActivity.class).setup().get();
        // With no service connected, presses of record, play and reverse must leave each
        // unselected.
        for (int id : new int[]{R.id.record_stop_button, R.id.play_pause_button, R.id.reverseBtn}) {
            view(id).performClick();
            assertFalse(view(id).isSelected());
        }
    }

    @Test
    public void firstRunTutorialGoesRecordModifyPlay() throws Exception {
        // No preference is written here, so the activity starts in tutorial mode.
        activity = StartApp.start();
        Voice voice = new Voice(RATE);
        ShadowAudioRecord.setSource(voice);
        View recordButton = view(R.id.record_stop_button);
        // Record: the overlay's record press starts recording once the overlay is gone.
        recordButton.performClick();
        // The recording is only checked after the overlay is gone.
        waitFor(() -> MainScreenTest.shownShowcase(activity) == null);
        assertTrue(recordButton.isSelected());
        assertToast(R.string.recording_started);
        waitFor(() -> voice.given == RATE);
        // Modify: stopping shows the effects, and choosing one moves on to play.
        recordButton.performClick();
        assertFalse(recordButton.isSelected());
        View modify = MainScreenTest.shownShowcase(activity);
        assertNotNull(modify);
        chooseEffect(1);
        // Choosing an effect replaces the modify overlay with the next one; the ad stays hidden
        // until the tutorial ends.
        waitFor(() -> MainScreenTest.shownShowcase(activity) != modify);
        assertNotNull(MainScreenTest.shownShowcase(activity));
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        // Play: the press hides the overlay, then playback starts and the tutorial is over.
        view(R.id.play_pause_button).performClick();
        waitFor(() -> MainScreenTest.shownShowcase(activity) == null);
        assertToast(R.string.playback_started);
        // Finishing the tutorial stores tutorial_needed as false and shows the banner.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tutorial_needed", true));
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
        // RATE * 2 bytes are RATE 16-bit samples, the whole recording.
        waitFor(() -> played.size() == RATE * 2);
    }

    @Test
    public void savesWhatPlayPlaysAndOpensIt() throws Exception {
        startAfterTutorial();
        record(RATE);
        chooseEffect(1);
        SeekBar seeker = (SeekBar) view(R.id.slow_fast_seeker);
        // Saving at full speed shows that the saved file keeps both the effect and the playback
        // rate.
        seeker.setProgress(seeker.getMax());
        short[] playedSamples = playToEnd();

        view(R.id.save_send_button).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROGRESS_DIALOG);
        View open = dialog.getView().findViewById(R.id.save_open);
        waitFor(() -> open.getVisibility() == View.VISIBLE);
        ProgressBar progress = (ProgressBar) dialog.getView().findViewById(R.id.save_progress);
        // The progress bar's maximum is the number of samples to write.
        assertEquals(RATE, progress.getMax());

        File[] saved = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC).listFiles();
        // Exactly one file may be in the external Music folder, and the dialog's message names its
        // path.
        assertEquals(1, saved.length);
        String message = ((TextView) dialog.getView().findViewById(R.id.save_message)).getText().toString();
        assertTrue(message.contains(saved[0].getPath()));
        byte[] wav = Files.readAllBytes(saved[0].toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        // Bytes 24 to 27 of a standard WAV header are the sample rate: RATE * 2 = 44100, the
        // full-speed rate.
        assertEquals(RATE * 2, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The data after the 44-byte header must be the very samples that play wrote to the track.
        assertArrayEquals(playedSamples, samples(wav, 44));
        assertEquals(RATE, playedSamples.length);
        assertTrue(loudness(playedSamples, 0, RATE / 2) > 500);
        byte[] recording = Files.readAllBytes(new File(activity.getCacheDir(), "recording.wav").toPath());
        // The cached raw recording differs from the saved output, so the save holds the vocoded
        // sound and not the microphone input.
        assertFalse(Arrays.equals(samples(recording, 44), playedSamples));

        open.performClick();
        // Open starts an ACTION_VIEW intent for the saved file's URI with type audio/x-wav.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved[0]), view.getData());
        assertEquals("audio/x-wav", view.getType());
    }

    @Test
    public void saveWithNothingRecordedShowsTheError() {
        startAfterTutorial();
        // Saving with nothing recorded shows the error toast and creates no progress dialog.
        view(R.id.save_send_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertToast(R.string.error_nothing_recorded);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROGRESS_DIALOG));
    }
}
