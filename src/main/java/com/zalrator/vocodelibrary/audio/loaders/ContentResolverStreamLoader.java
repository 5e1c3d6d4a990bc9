/*
 * Opens a content URI read-only as a file descriptor and hands it out as a buffered input stream,
 * keeping both stream layers in fields so closeStream can release them later.
 */
package com.zalrator.vocodelibrary.audio.loaders;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a stream from a ContentResolver by way of FileDescriptor (seekable).
 */
public class ContentResolverStreamLoader implements StreamLoader {

    final ContentResolver contentResolver;
    final Uri uri;
    BufferedInputStream bufferedInputStream;
    FileInputStream fileInputStream;

    public ContentResolverStreamLoader(ContentResolver contentResolver, Uri uri) {
        this.uri = uri;
        this.contentResolver = contentResolver;
    }

    @Override
    public InputStream loadStream() throws IOException {
        // Opened read-only; closing the stream closes the descriptor too.
        ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
        fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        bufferedInputStream = new BufferedInputStream(fileInputStream);
        return bufferedInputStream;
    }

    @Override
    public void closeStream() throws IOException {
        // Both fields are null until loadStream runs, so calling this earlier throws a
        // NullPointerException.
        fileInputStream.close();
        bufferedInputStream.close();
    }

    @Override
    public long length() {
        // Always reports zero; no length is read from the descriptor.
        return 0;
    }
}
