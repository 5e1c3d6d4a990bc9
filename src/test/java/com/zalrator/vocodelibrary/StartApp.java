/*
 * Boots the app inside Robolectric for the other tests. start creates VocodeService, registers its
 * binder as the answer to bindService for that service's intent, builds the activity through
 * setup, and idles the main looper so the queued callbacks run before the activity is returned.
 * The startApp test only prints which fragment and activity came up.
 */
package com.zalrator.vocodelibrary;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The host's part: the service is created and its binder handed to bindService, then the
     * launcher activity is built.
     */
    public static RecordAndVocodeActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VocodeService.class);
        VocodeService service = Robolectric.setupService(VocodeService.class);
        // Registered before the activity is built, so a bind issued while the activity is set up
        // receives this service's binder in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, VocodeService.class), service.onBind(intent));
        RecordAndVocodeActivity activity = Robolectric.buildActivity(RecordAndVocodeActivity.class).setup().get();
        // Runs the work posted during setup, such as the service connection, before callers
        // inspect the screen.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startApp() {
        RecordAndVocodeActivity activity = start();
        Object screen = activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_MAIN);
        // Throws if no fragment is found under FRAG_MAIN, which fails the test.
        System.out.println("Screen up: " + screen.getClass().getSimpleName() + " in " + activity.getClass().getSimpleName());
    }
}
