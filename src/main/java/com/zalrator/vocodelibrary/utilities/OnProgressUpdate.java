package com.zalrator.vocodelibrary.utilities;

import java.io.File;

/**
 * Told of a save's progress and of the file it wrote.
 */
public interface OnProgressUpdate {
    void setProgress(int progress, int max);

    void onFinished(File file);
}
