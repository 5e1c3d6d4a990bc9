/*
 * Robolectric tests of the main screen, each booted through StartApp.start. They cover the first
 * start under the tutorial overlay, ads once the tutorial is skipped with the interstitial that
 * follows a run of playbacks, and the quality tiers MemSentry picks from the reported memory
 * class. shownShowcase is also used by RecordAndVocodeTest to follow the tutorial from step to
 * step.
 */
package com.zalrator.vocodelibrary;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;
import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.utilities.MemSentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Walks the content view's children from last to first, so the topmost visible ShowcaseView
     * wins; returns null when no overlay is currently shown.
     */
    static ShowcaseView shownShowcase(RecordAndVocodeActivity activity) {
        ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (child instanceof ShowcaseView && ((ShowcaseView) child).isShown()) return (ShowcaseView) child;
        }
        return null;
    }

    @Test
    public void firstStartOpensTheScreenUnderTheTutorial() {
        RecordAndVocodeActivity activity = StartApp.start();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_MAIN) instanceof RecordAndVocodeFragment);
        // The gears, pipes and save button must hold animated drawables, either directly or inside
        // a RotateDrawable or the StateListDrawable's current state.
        assertTrue(image(activity, R.id.gears) instanceof AnimationDrawable);
        assertTrue(((RotateDrawable) image(activity, R.id.gears_bottom)).getDrawable() instanceof AnimationDrawable);
        assertTrue(image(activity, R.id.pipes) instanceof AnimationDrawable);
        assertTrue(((StateListDrawable) image(activity, R.id.save_send_button)).getCurrent() instanceof AnimationDrawable);

        ShowcaseView tutorial = shownShowcase(activity);
        assertNotNull(tutorial);
        int[] record = new int[2], overlay = new int[2];
        View recordButton = activity.findViewById(R.id.record_stop_button);
        recordButton.getLocationInWindow(record);
        tutorial.getLocationInWindow(overlay);
        // The showcase centre is the record button's centre in the overlay's own coordinates: for
        // a button at window x 300 that is 100 wide, over an overlay at x 0, the expected
        // showcaseX is 300 - 0 + 50 = 350.
        assertEquals(record[0] - overlay[0] + recordButton.getWidth() / 2, tutorial.getShowcaseX());
        assertEquals(record[1] - overlay[1] + recordButton.getHeight() / 2, tutorial.getShowcaseY());
        // No banner is shown while the tutorial runs.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // The gallery's single child is the strip holding one view per effect: three effects, the
        // first labelled "Robot".
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.effectGallery)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Robot", ((TextView) strip.getChildAt(0)).getText().toString());
    }

    @Test
    public void adsShowWithoutTutorialAndAnInterstitialFollowsEveryFewPlaybacks() {
        // commit writes synchronously, so the activity built next already reads that the tutorial
        // is not needed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tutorial_needed", false).commit();
        RecordAndVocodeActivity activity = StartApp.start();
        assertNull(shownShowcase(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // With nothing recorded every play press ends at once, as a playback.
        View play = activity.findViewById(R.id.play_pause_button);
        // Two playbacks and a looper idle must not bring up a dialog yet; only the third press
        // shows the interstitial.
        for (int i = 0; i < 2; i++) play.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        play.performClick();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial != null && interstitial.isShowing());
    }

    @Test
    public void memSentryLowersQualityOnSmallMemoryClasses() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        MemSentry sentry = MemSentry.getInstance();

        // A 16 MB memory class selects the lowest tier: a fourfold background downsample, strip
        // level 3, the low gears animation and the quarter-size background.
        shadowOf(manager).setMemoryClass(16);
        sentry.calculateQuality(context);
        assertEquals(4, sentry.backgroundDownsample);
        assertEquals(3, sentry.stripLevel);
        assertEquals(R.drawable.anim_gears_low, sentry.getGearsDrawable());
        assertEquals(R.drawable.background_quarter, sentry.getBackgroundResource());

        // The heap this JVM already uses counts against the budget too.
        System.gc();
        // With a 1024 MB class and the heap freshly collected, full quality is expected: no
        // downsample, strip level 1 and the normal save selector.
        shadowOf(manager).setMemoryClass(1024);
        sentry.calculateQuality(context);
        assertEquals(1, sentry.backgroundDownsample);
        assertEquals(1, sentry.stripLevel);
        assertEquals(R.drawable.selector_save, sentry.getSaveDrawable());
    }

    /**
     * Returns the drawable of the ImageView with the given id, so the assertions can check its
     * type.
     */
    private static Object image(RecordAndVocodeActivity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable();
    }
}
