/*
 * Runs a record-and-playback screen that drives a bound vocoding service. Button taps call the
 * service's binder to start or stop recording and playback, then swap drawable animations and
 * disable the opposite button so only one of the two runs at a time. The service reports back
 * through a weakly held handler: record-finished, playback-finished, error, toast and
 * save-progress messages go to the same stop methods or to the progress dialog found by its tag.
 * The binder stays null until the connection made in onAttach completes, so taps and gallery picks
 * before then are ignored. The gallery picks a carrier sound, the seek bar writes a speed factor
 * into shared app state, and the ad view is shown or hidden from resources and the ad-free status.
 */
package com.zalrator.vocodelibrary.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavDescriptor;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.utilities.InterstitialHelper;
import com.zalrator.vocodelibrary.utilities.Log;
import com.zalrator.vocodelibrary.utilities.MemSentry;
import com.zalrator.vocodelibrary.utilities.OnProgressUpdate;
import com.zalrator.vocodelibrary.utilities.Toaster;
import com.zalrator.vocodelibrary.utilities.TutorialHelper;
import com.zalrator.vocodelibrary.utilities.Utils;
import com.zalrator.vocodelibrary.views.AudioImageAdapter;
import com.zalrator.vocodelibrary.views.TimelineGallery;
import com.zalrator.vocodelibrary.views.TimelineGalleryAdapterView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecordAndVocodeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, TimelineGalleryAdapterView.OnItemSelectedListener {
    /**
     * Holds the fragment only through a weak reference, so queued messages don't keep a destroyed
     * fragment alive; a message is dropped once the fragment is gone or has no activity.
     */
    private static class WeakHandler extends Handler {
        final WeakReference<RecordAndVocodeFragment> weakFragment;

        public WeakHandler(RecordAndVocodeFragment frag) {
            weakFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordAndVocodeFragment frag = weakFragment.get();
            if (frag == null) {
                return;
            }
            FragmentActivity activity = frag.getActivity();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_HANDLE_ERROR:
                    AppState.getInstance().showLastError(activity);
                    break;
                // arg1 carries a string resource id and arg2 the toast duration, so senders must
                // pack them in that order.
                case MSG_TOAST:
                    //noinspection WrongConstant
                    Toast.makeText(activity, msg.arg1, msg.arg2).show();
                    break;
                case MSG_RECORD_FINISHED:
                    // arg1 equal to 1 means recording stopped at the length limit; any other value
                    // is a normal stop, which gets no toast.
                    boolean lengthCutoffHit = msg.arg1 == 1;
                    frag.onRecordStopped();
                    if (lengthCutoffHit) {
                        Toaster.toast(activity, this, R.string.max_length_reached, Toast.LENGTH_LONG);
                    }
                    break;
                case MSG_PLAYBACK_FINISHED:
                    frag.onPlayStopped();
                    break;
                case MSG_PROGRESS_UPDATE:
                    // The dialog under this tag is the one the save button shows; if it has
                    // already been dismissed, the progress update is dropped.
                    OnProgressUpdate saveFrag = (OnProgressUpdate) activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROGRESS_DIALOG);
                    if (saveFrag != null) {
                        saveFrag.setProgress(msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_SAVING_FINISHED:
                    OnProgressUpdate doneFrag = (OnProgressUpdate) activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROGRESS_DIALOG);
                    if (doneFrag != null) {
                        // msg.obj must be the saved File for this cast to succeed.
                        doneFrag.onFinished((File) msg.obj);
                    }
                    break;
            }
        }
    }

    /**
     * Shared singleton; the seek bar writes the speed factor here instead of to the service.
     */
    AppState state = AppState.getInstance();

    /**
     * Gets the first chance at record, play and gallery events; when it returns true, the event is
     * consumed and the normal action is skipped.
     */
    TutorialHelper tutorialHelper = new TutorialHelper();

    ImageView recordButton;
    ImageView playButton;
    SeekBar slowFastSeekBar;
    TimelineGallery gallery;
    ImageView gears;
    ImageView gearsBottom;
    ImageView pipes;
    ImageView saveButton;
    ImageView background;
    ImageView reverseButton;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every caller must allow for
     * null.
     */
    VocodeService.VocodeBinder vocodeService;

    public static final String TAG = "RecordAndVocodeFragment";

    InterstitialHelper interstitialHelper;

    /**
     * Created in onAttach and cleared in onDetach; given to the service as its error handler when
     * the binding completes.
     */
    WeakHandler handler;

    /**
     * Values of Message.what that WeakHandler dispatches on.
     */
    public static final int MSG_HANDLE_ERROR = 0;
    public static final int MSG_RECORD_FINISHED = 1;
    public static final int MSG_PLAYBACK_FINISHED = 2;
    public static final int MSG_PROGRESS_UPDATE = 3;
    public static final int MSG_TOAST = 4;
    public static final int MSG_SAVING_FINISHED = 5;

    private View root;
    private View adViewSimple;

    /**
     * Opens the system document picker filtered to WAV audio; request code 0 is matched in
     * onActivityResult.
     */
    View.OnClickListener onPickCustomAudioFile = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType("audio/x-wav");
            startActivityForResult(intent, 0);
        }
    };

    public View.OnClickListener onRecordToggled = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the service binds are ignored.
            if (vocodeService == null) return;
            if (!tutorialHelper.onRecordClicked(getActivity(), gallery, playButton)) {
                // Checked state lives in the view's tag, so the target state is the inverse of
                // what the tag holds now.
                boolean toRecording = !isChecked(recordButton);
                boolean isRecording;
                if (toRecording) {
                    // The service's return value decides the UI, so a failed start leaves the
                    // button unchecked and playback enabled.
                    isRecording = vocodeService.startRecording();
                } else {
                    vocodeService.stopRecording();
                    isRecording = false;
                }

                onRecordToggled(isRecording);
            }
        }
    };

    public View.OnClickListener onPlayToggled = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the service binds are ignored.
            if (vocodeService == null) return;
            if (!tutorialHelper.onPlaybackClicked()) {
                boolean startPlaying = !isChecked(playButton);
                boolean isPlaying;
                if (startPlaying) {
                    isPlaying = vocodeService.startPlaying();
                } else {
                    vocodeService.stopPlaying();
                    isPlaying = false;
                }

                onPlayToggled(isPlaying);
            }
        }
    };

    public View.OnClickListener onSaveToggled = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SaveOrSeeFragment frag = SaveOrSeeFragment.newInstance();
            // The tag must match the one WeakHandler looks up when forwarding progress and
            // finished messages.
            frag.show(getFragmentManager(), Constants.FRAG_PROGRESS_DIALOG);
        }
    };

    public View.OnClickListener onReverseToggled = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the service binds are ignored.
            if (vocodeService == null) return;
            boolean isReverse = !isChecked(reverseButton);
            // The button's state is flipped before the service is told, so the view and the
            // playback direction stay in step.
            RecordAndVocodeFragment.this.setChecked(reverseButton, isReverse);
            vocodeService.setReversePlayback(isReverse);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        interstitialHelper = new InterstitialHelper(activity);
        handler = new WeakHandler(this);
        // A retained fragment can be reattached while still holding a binder, so the new handler
        // is handed over immediately instead of waiting for a new connection.
        if (vocodeService != null) {
            vocodeService.setErrorHandler(handler);
        }
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
        // mConnection.
        getActivity().bindService(new Intent(getActivity(), VocodeService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        handler = null;
        // Releases the binding made in onAttach.
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the binder, tutorial helper and handler across
        // configuration changes while the view is rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vocodeService != null) {
            // Stops both activities when the screen leaves the foreground; the button states are
            // not updated here.
            vocodeService.stopRecording();
            vocodeService.stopPlaying();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isS) {
            Utils.logHeap(TAG, "Memory before view: ");
        }

        MemSentry memSentry = MemSentry.getInstance();
        // The computed quality decides which background, gear, pipe and save drawables are used
        // below.
        memSentry.calculateQuality(getActivity());

        // Clears the container first so a rebuilt view doesn't stack on views left in it.
        container.removeAllViews();

        root = inflater.inflate(R.layout.frag_record, container, false);

        recordButton = (ImageView) root.findViewById(R.id.record_stop_button);
        playButton = (ImageView) root.findViewById(R.id.play_pause_button);
        slowFastSeekBar = (SeekBar) root.findViewById(R.id.slow_fast_seeker);
        gallery = (TimelineGallery) root.findViewById(R.id.effectGallery);
        gears = (ImageView) root.findViewById(R.id.gears);
        gearsBottom = (ImageView) root.findViewById(R.id.gears_bottom);
        pipes = (ImageView) root.findViewById(R.id.pipes);
        saveButton = (ImageView) root.findViewById(R.id.save_send_button);
        background = (ImageView) root.findViewById(R.id.background);
        reverseButton = (ImageView) root.findViewById(R.id.reverseBtn);

        /*-- BUTTON HANDLERS --*/
        root.findViewById(R.id.customAudioFile).setOnClickListener(onPickCustomAudioFile);
        recordButton.setOnClickListener(onRecordToggled);
        playButton.setOnClickListener(onPlayToggled);
        saveButton.setOnClickListener(onSaveToggled);
        reverseButton.setOnClickListener(onReverseToggled);

        /*-- ANIMATION INIT --*/
        background.setImageResource(memSentry.getBackgroundResource());
        gears.setImageResource(memSentry.getGearsDrawable());
        gearsBottom.setImageResource(memSentry.getRotatableGearsDrawable());
        pipes.setImageResource(memSentry.getPipesDrawable());
        saveButton.setImageResource(memSentry.getSaveDrawable());

        /*-- LISTENERS --*/
        slowFastSeekBar.setOnSeekBarChangeListener(RecordAndVocodeFragment.this);

        /*-- GALLERY INIT --*/
        AudioImageAdapter adapter = new AudioImageAdapter(getActivity());
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(RecordAndVocodeFragment.this);

        slowFastSeekBar.setOnSeekBarChangeListener(RecordAndVocodeFragment.this);
        try {
            initAds(root);
        } catch (Exception e) {
            if (Log.isE)
                Log.e(TAG, "initAds failed: ", e);
            adViewSimple = null;
        }

        // Each of these runs 100 ms later on its view's queue, leaving the save orb animating and
        // the gears and pipes at rest once the view is up.
        saveButton.postDelayed(new Runnable() {
            public void run() {
                startSaveOrbAnims();
            }
        }, 100);

        gears.postDelayed(new Runnable() {
            public void run() {
                stopGearAnims();
            }
        }, 100);

        pipes.postDelayed(new Runnable() {
            public void run() {
                stopPipesAnims();
            }
        }, 100);

        refreshLandscapeValues();

        boolean tutorialStarted = tutorialHelper.startIfNeeded(getActivity(), recordButton);
        // The ad stays hidden during the tutorial; onTutorialFinished calls refreshAds to show it
        // again.
        if (tutorialStarted && adViewSimple != null) {
            adViewSimple.setVisibility(View.GONE);
        }
        if (Log.isS)
            Utils.logHeap(TAG, "Memory after view: ");

        return root;
    }

    public void refreshLandscapeValues() {
        // The resource value depends on configuration; false hides the side gears and pipes, for
        // example on wider layouts.
        boolean phone = getResources().getBoolean(R.bool.gears_show_sides);

        gears.setVisibility(phone ? View.VISIBLE : View.GONE);
        pipes.setVisibility(phone ? View.VISIBLE : View.GONE);

        refreshAds();
    }

    public void refreshAds() {
        boolean adsEnabled = getResources().getBoolean(R.bool.ads_visible);
        // The ad is visible only when ads_visible is true and the user is not ad-free; ads_visible
        // false on a non-ad-free user gives GONE.
        boolean isFree = !AppState.getInstance().isAdFree(getResources());
        // Lazily retries ad setup when an earlier attempt left no ad view.
        if (isFree && adViewSimple == null) {
            initAds(root);
        }
        if (adViewSimple != null) {
            adViewSimple.setVisibility(!adsEnabled || !isFree ? View.GONE : View.VISIBLE);
        }
    }

    public void onTutorialFinished() {
        refreshAds();
    }

    @SuppressLint("WrongViewCast")
    private void initAds(View root) {
        // A layout may hold either ad view, so either lookup can return null.
        View aTablet = root.findViewById(R.id.adView);
        View aPhone = root.findViewById(R.id.adViewSquare);

        if (AppState.getInstance().isAdFree(getResources())) {
            if (aTablet != null) {
                aTablet.setVisibility(View.GONE);
            }
            if (aPhone != null) {
                aPhone.setVisibility(View.GONE);
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && (aTablet instanceof AdView || aPhone instanceof AdView)) {
            AdView adView;
            if (aTablet instanceof AdView) {
                adView = (AdView) aTablet;
            } else {
                adView = (AdView) aPhone;
            }

            AdRequest request = new AdRequest.Builder().
                    addTestDevice("8507B6750A08E9F2B0726BC811FE6F6A").
                    addTestDevice("E89AD32AD84CB21B984D93F5664FD432").
                    build();
            adView.loadAd(request);

            // Recorded so refreshAds can toggle visibility and skip setting up again.
            adViewSimple = adView;
        }
    }

    /**
     * Expects AnimationDrawable frames on gears and a RotateDrawable wrapping one on gearsBottom;
     * other drawable types throw ClassCastException. setVisible(true, true) restarts each
     * animation from its first frame.
     */
    private void startGearAnims() {
        AnimationDrawable rec = (AnimationDrawable) gears.getDrawable();
        rec.setCallback(gears);
        rec.setVisible(true, true);
        rec.start();

        RotateDrawable rotatable = (RotateDrawable) gearsBottom.getDrawable();
        rec = (AnimationDrawable) rotatable.getDrawable();
        // The inner animation invalidates through the rotate wrapper, so each new frame is redrawn
        // rotated.
        rec.setCallback(rotatable);
        rec.setVisible(true, true);
        rec.start();
    }

    private void stopGearAnims() {
        AnimationDrawable rec = (AnimationDrawable) gears.getDrawable();
        rec.stop();
        RotateDrawable rotatable = (RotateDrawable) gearsBottom.getDrawable();
        rec = (AnimationDrawable) rotatable.getDrawable();
        rec.stop();
    }

    private void startPipesAnims() {
        AnimationDrawable playing = (AnimationDrawable) pipes.getDrawable();
        playing.setCallback(pipes);
        playing.setVisible(true, true);
        playing.start();
    }

    private void stopPipesAnims() {
        AnimationDrawable playing = (AnimationDrawable) pipes.getDrawable();
        playing.stop();
    }

    private void startSaveOrbAnims() {
        // Only the drawable for the button's current state is animated, and a state without an
        // animation is skipped, so this is a no-op for static states.
        StateListDrawable stateListDrawable = (StateListDrawable) saveButton.getDrawable();
        Drawable current = stateListDrawable.getCurrent();
        if (current instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) current;
            anim.setCallback(stateListDrawable);
            anim.setVisible(true, true);
            anim.start();
        }
    }

    private void stopSaveOrbAnims() {
        StateListDrawable stateListDrawable = (StateListDrawable) saveButton.getDrawable();
        Drawable current = stateListDrawable.getCurrent();
        if (current instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) current;
            anim.stop();
        }
    }


    @Override
    public void onItemSelected(TimelineGalleryAdapterView<?> parent,
                               View view, int position, long id) {
        // The gallery can report a selection during layout before the binding completes; such
        // picks are not replayed later.
        if (vocodeService == null) {
            if (Log.isD) Log.v(TAG, "Ignoring carrier set request.");
            return;
        }
        if (tutorialHelper.onModifyStreamClicked()) {
            return;
        }
        AudioImageAdapter adapter = (AudioImageAdapter) parent.getAdapter();
        WavDescriptor file = adapter.getItem(position);
        // Built-in carriers are loaded by descriptor id plus ".wav", while the picker path passes
        // a content URI string to the same method.
        vocodeService.loadCarrier(file.fileId + ".wav");
    }

    private void onRecordToggled(boolean isStarted) {
        if (isStarted) {
            onRecordStarted();
        } else {
            onRecordStopped();
        }
    }

    private void onRecordStarted() {
        stopSaveOrbAnims();
        stopPipesAnims();
        startGearAnims();
        setChecked(recordButton, true);
        // Disabling play while recording, and record while playing in onPlayStarted, stops both
        // from running at once.
        playButton.setEnabled(false);
    }

    private void onRecordStopped() {
        startSaveOrbAnims();
        stopGearAnims();
        setChecked(recordButton, false);
        playButton.setEnabled(true);
    }

    private void onPlayToggled(boolean isStarted) {
        if (isStarted) {
            onPlayStarted();
        } else {
            onPlayStopped();
        }
    }

    private void onPlayStarted() {
        stopSaveOrbAnims();
        stopGearAnims();
        startPipesAnims();
        setChecked(playButton, true);
        recordButton.setEnabled(false);
    }

    private void onPlayStopped() {
        startSaveOrbAnims();
        stopPipesAnims();
        setChecked(playButton, false);
        recordButton.setEnabled(true);
        // Runs on every playback stop, from a tap and from the service's finished message alike.
        interstitialHelper.onPlaybackFinished();
    }

    @Override
    public void onNothingSelected(TimelineGalleryAdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        int id = seekBar.getId();
        // Normalises progress to 0..1 so the mapping below doesn't depend on the bar's max.
        float percent = ((float) progress) / ((float) seekBar.getMax());
        switch (id) {
            case R.id.slow_fast_seeker:
                float mn = 0.5f, md = 1.0f, mx = 2.0f;
                // Piecewise linear, so the midpoint is normal speed: percent 0.25 gives 0.5 + 0.5
                // × 0.5 = 0.75, and percent 0.75 gives 1.0 + 1.0 × 0.5 = 1.5; the ends give 0.5
                // and 2.0.
                float result = percent < 0.5f ? mn + (md - mn) * (percent / 0.5f)
                    : md + (mx - md) * ((percent - 0.5f) / 0.5f);
                state.setSpeedFactor(result);
            default:
                // ignore
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes only from onPickCustomAudioFile.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();

                    // The picked document's URI string is passed as the carrier name.
                    vocodeService.loadCarrier(uri.toString());
                }
            }
        }
    }

    private boolean isChecked(ImageView image) {
        // An untagged view counts as unchecked.
        return image.getTag() == null ? false : (Boolean) image.getTag();
    }

    private void setChecked(ImageView image, boolean value) {
        image.setTag(value);
        // The selected state drives the button's state-list image, while the tag is what isChecked
        // reads.
        image.setSelected(value);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards a compound button's toggle straight to reverse playback.
        vocodeService.setReversePlayback(isChecked);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The handler is handed over here because onAttach may have run before any binder
            // existed.
            vocodeService = (VocodeService.VocodeBinder) service;
            vocodeService.setErrorHandler(handler);
        }

        public void onServiceDisconnected(ComponentName className) {
            // With the binder nulled, click handlers ignore taps until the service reconnects.
            vocodeService = null;
        }
    };
}
