/*
 * Opens a named asset from the AssetManager as a stream. It keeps the stream it opened last so
 * that closeStream can close it, and length reports 0 rather than a size.
 */
package com.zalrator.vocodelibrary.audio.loaders;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a file from the app's assets, such as a carrier "robot.wav".
 */
public class AssetStreamLoader implements StreamLoader {
    final AssetManager assets;
    final String name;
    InputStream stream;

    public AssetStreamLoader(AssetManager assets, String name) {
        this.assets = assets;
        this.name = name;
    }

    @Override
    public InputStream loadStream() throws IOException {
        // Each call opens the asset again from its start and replaces the kept stream.
        stream = assets.open(name);
        return stream;
    }

    @Override
    public void closeStream() throws IOException {
        stream.close();
    }

    @Override
    public long length() {
        return 0;
    }
}
