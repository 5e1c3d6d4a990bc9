package com.zalrator.vocodelibrary.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.zalrator.vocodelibrary.R;

import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.utilities.Constants;

/**
 * The launcher: holds the main fragment, which is retained across configuration changes.
 */
public class RecordAndVocodeActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tutorial's overlays are added to the content view, above this container.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.main_container);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new RecordAndVocodeFragment(), Constants.FRAG_MAIN)
                    .commit();
        }
    }
}
