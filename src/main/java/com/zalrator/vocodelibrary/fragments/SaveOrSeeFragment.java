/*
 * A dialog that asks the main fragment's service to start a save when it is first created, and
 * closes at once if the save cannot start. After that, progress and completion come in through
 * OnProgressUpdate: they move the bar, show the saved path and reveal a button that opens the file
 * as WAV audio. The save is requested only when savedInstanceState is null, so a recreated dialog
 * does not start a second save.
 */
package com.zalrator.vocodelibrary.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.utilities.OnProgressUpdate;

import java.io.File;

/**
 * Has the service save the vocoded recording, shows its progress, then where the file is and a
 * button that opens it.
 */
public class SaveOrSeeFragment extends DialogFragment implements OnProgressUpdate {
    ProgressBar progressBar;
    TextView message;
    View openButton;
    File savedFile;

    public static SaveOrSeeFragment newInstance() {
        return new SaveOrSeeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Found by the tag under which the activity added it.
            RecordAndVocodeFragment main = (RecordAndVocodeFragment) getFragmentManager().findFragmentByTag(Constants.FRAG_MAIN);
            // A save that cannot start has reported its error; the dialog closes.
            if (main.vocodeService == null || !main.vocodeService.save()) {
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.saving);
        View root = inflater.inflate(R.layout.frag_save, container, false);
        progressBar = (ProgressBar) root.findViewById(R.id.save_progress);
        message = (TextView) root.findViewById(R.id.save_message);
        openButton = root.findViewById(R.id.save_open);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The button is made visible only by onFinished, which sets savedFile first.
                intent.setDataAndType(Uri.fromFile(savedFile), "audio/x-wav");
                startActivity(intent);
            }
        });
        return root;
    }

    @Override
    public void setProgress(int progress, int max) {
        // The max is set before the progress, because ProgressBar clamps progress to the current
        // max.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    @Override
    public void onFinished(File file) {
        savedFile = file;
        // The bar is filled here because the last progress message can arrive before the end.
        progressBar.setProgress(progressBar.getMax());
        message.setText(getString(R.string.saved_to, file.getPath()));
        openButton.setVisibility(View.VISIBLE);
    }
}
