package com.zalrator.vocodelibrary.audio;

/**
 * A carrier of the gallery: its asset is fileId + ".wav".
 */
public class WavDescriptor {
    public final String fileId;
    public final String name;
    public final int image;

    public WavDescriptor(String fileId, String name, int image) {
        this.fileId = fileId;
        this.name = name;
        this.image = image;
    }
}
