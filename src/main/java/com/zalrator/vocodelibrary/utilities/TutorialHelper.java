/*
 * Drives a showcase-overlay tutorial that the hosting fragment advances by passing along its
 * button clicks. startIfNeeded reads a shared preference and shows the first overlay. The click
 * methods change state and hide overlays, and the hide callback onShowcaseViewDidHide does the
 * follow-up: it starts recording, shows the deferred playback overlay, or starts playback and
 * stores the tutorial as done. doAutoStart ties a click to its callback. It is set just before a
 * click-driven hide and cleared whenever an overlay is shown, so dismissing an overlay with its
 * own button advances the tutorial without starting anything.
 */
package com.zalrator.vocodelibrary.utilities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;
import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;

/**
 * Walks the user through recording, modifying and playing back with showcase overlays.
 */
public class TutorialHelper implements OnShowcaseEventListener {
    public static final String PREF_TUTORIAL_NEEDED = "tutorial_needed";
    /**
     * States advance in declaration order. startIfNeeded shows an overlay only in HOW_TO_RECORD,
     * so once the tutorial has moved on it is not restarted.
     */
    enum TutorialState {HOW_TO_RECORD, RECORDING, HOW_TO_MODIFY, HOW_TO_PLAYBACK, DONE}

    /**
     * Keeps the activity and target for the playback overlay, which is built only after the modify
     * overlay has hidden.
     */
    public class ShowcaseToBe {
        Activity activity;
        View target;

        public ShowcaseToBe(Activity activity, View target) {
            this.activity = activity;
            this.target = target;
        }

    }

    ShowcaseView showcaseView;
    ShowcaseToBe showcaseToBe;

    /**
     * Read from the shared preferences in startIfNeeded.
     */
    boolean isTutorialRequired = true;
    /**
     * A click handler sets this right before hide(), and onShowcaseViewShow clears it, so it marks
     * a hide that came from the app's own button.
     */
    boolean doAutoStart = false;
    TutorialState state = TutorialState.HOW_TO_RECORD;

    public TutorialHelper() {
    }

    /**
     *
     * @param activity the parent activity
     * @param recordTarget the button that will be highlighted in the "How To Record" screen
     * @return true if the tutorial has been activated, in which case nothing else should happen.
     */
    public boolean startIfNeeded(Activity activity, View recordTarget) {
        boolean isTutorialActive = false;
        //Only if tutorials have been requested (pref is true) should we start the tutorial:
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default is true, so the tutorial runs until the HOW_TO_PLAYBACK step stores false.
        this.isTutorialRequired = pref.getBoolean(PREF_TUTORIAL_NEEDED, true);
        if (isTutorialRequired && state == TutorialState.HOW_TO_RECORD) {
            isTutorialActive = true;
            showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(new ViewTarget(recordTarget))
                    .setContentTitle(R.string.tutorial_title_record)
                    .setContentText(R.string.tutorial_message_record)
                    .setShowcaseEventListener(this)
                    .setStyle(R.style.ShowcaseTheme)
                    .build();
        }
        return isTutorialActive;
    }

    /**
     * Advances the tutorial when the record button is clicked.
     * @param modifyTarget the target to show for "How to Modify"
     * @return true if nothing else in the onClick should happen.
     */
    public boolean onRecordClicked(Activity activity, View modifyTarget, View playTarget) {
        boolean handled = false;
        if (isTutorialRequired) {
            if (state == TutorialState.HOW_TO_MODIFY) {
                // While in the modify step, each record click builds a new modify overlay.
                showcaseView = new ShowcaseView.Builder(activity)
                        .setTarget(new ViewTarget(modifyTarget))
                        .setContentTitle(R.string.tutorial_title_modify)
                        .setContentText(R.string.tutorial_message_modify)
                        .setShowcaseEventListener(this)
                        .setStyle(R.style.ShowcaseTheme)
                        .build();
            } else if (state == TutorialState.HOW_TO_RECORD && showcaseView.isShown()) {
                // The first record click while the record overlay is showing is swallowed, and the
                // hide callback then starts recording through the fragment.
                state = TutorialState.RECORDING;
                doAutoStart = true;
                showcaseView.hide();
                handled = true;
            } else if (state == TutorialState.RECORDING || state == TutorialState.HOW_TO_RECORD) {
                // A record click with no overlay showing, such as the one that stops recording,
                // moves on to the modify step and saves the play button for later.
                state = TutorialState.HOW_TO_MODIFY;
                showcaseToBe = new ShowcaseToBe(activity, playTarget);
            }
        }
        return handled;
    }

    public boolean onModifyStreamClicked() {
        // Hiding here makes onShowcaseViewDidHide build the playback overlay. Returning false lets
        // the caller handle the modify click as usual.
        if (isTutorialRequired && state == TutorialState.HOW_TO_MODIFY && showcaseView.isShown()) {
            showcaseView.hide();
        }
        return false;
    }

    /**
     * Advances the tutorial when the playback button is clicked.
     *
     * @return true if this click should be ignored.
     */
    public boolean onPlaybackClicked() {
        boolean handled = true;
        // Outside the playback step the click passes through. Inside it the click is always
        // swallowed, and if the overlay is showing, playback starts from the hide callback
        // instead.
        if (isTutorialRequired && state == TutorialState.HOW_TO_PLAYBACK) {
            if (showcaseView.isShown()) {
                doAutoStart = true;
                showcaseView.hide();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        // Nothing to do
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        // The cast needs the overlay to have been built with a RecordAndVocodeActivity. If the
        // main fragment is not found, nothing happens and the state does not advance.
        RecordAndVocodeActivity activity = (RecordAndVocodeActivity)showcaseView.getContext();
        RecordAndVocodeFragment frag = (RecordAndVocodeFragment)activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_MAIN);
        if (frag != null) {
            switch(state) {
                case RECORDING:
                    if (doAutoStart) {
                        frag.onRecordToggled.onClick(null);
                        Toast.makeText(activity, R.string.recording_started, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case HOW_TO_MODIFY:
                    state = TutorialState.HOW_TO_PLAYBACK;
                    this.showcaseView = new ShowcaseView.Builder(showcaseToBe.activity)
                            .setTarget(new ViewTarget(showcaseToBe.target))
                            .setContentTitle(R.string.tutorial_title_play)
                            .setContentText(R.string.tutorial_message_play)
                            .setShowcaseEventListener(this)
                            .setStyle(R.style.ShowcaseTheme)
                            .build();

                    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Converts 12 dp to pixels using the hidden overlay's context; at density 2.0
                    // this is 24 px. The new overlay's button is placed at the bottom left with
                    // this margin.
                    int margin = (int) (12 * showcaseView.getContext().getResources().getDisplayMetrics().density);
                    lps.setMargins(margin, margin, margin, margin);
                    this.showcaseView.setButtonPosition(lps);

                    showcaseToBe = null;
                    break;
                case HOW_TO_PLAYBACK:
                    // DONE is set before playback starts, so later calls to onPlaybackClicked
                    // return false.
                    state = TutorialState.DONE;
                    if (doAutoStart) {
                        frag.onPlayToggled.onClick(null);
                        Toast.makeText(activity, R.string.playback_started, Toast.LENGTH_SHORT).show();
                    }
                    frag.onTutorialFinished();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Storing false makes later startIfNeeded calls read isTutorialRequired as
                    // false; commit writes synchronously.
                    pref.edit().putBoolean(PREF_TUTORIAL_NEEDED, false).commit();
                    break;
            }
        }
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        // This runs for every new overlay, so a true value left over from the previous step cannot
        // trigger an auto-start.
        doAutoStart = false;
    }
}
