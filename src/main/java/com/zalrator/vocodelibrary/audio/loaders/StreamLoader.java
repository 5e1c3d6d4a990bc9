package com.zalrator.vocodelibrary.audio.loaders;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a sound source as a stream, from its beginning, each time loadStream is called.
 */
public interface StreamLoader {
    InputStream loadStream() throws IOException;

    void closeStream() throws IOException;

    long length();
}
