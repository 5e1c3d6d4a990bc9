/*
 * Holds fixed switches for test, debug and animation behavior, the fragment tags used to register
 * and look up fragments (TutorialHelper finds the main fragment by FRAG_MAIN), and a buffer count.
 */
package com.zalrator.vocodelibrary.utilities;

public class Constants {
    /**
     * These switches are static final, so changing one means rebuilding; none of them can be
     * changed at runtime.
     */
    public static final boolean TEST_MODE = false;
    public static final int[] TEST_MODE_SAMPLE_RATES  = {44100};

    public static final boolean USE_TEST_MODULATOR = false;

    public static final boolean PLAY_ANIMS_WHILE_RECORDING = true;
    public static final boolean PLAY_ANIMS_WHILE_PLAYING = true;
    public static final boolean DEBUG = false;

    /**
     * Fragment Tags
     */
    public static final String FRAG_MAIN = "main_fragment";
    public static final String FRAG_MORE_INFO = "more_info_fragment";
    public static final String FRAG_ATTRIBUTIONS = "attributions_fragment";
    public static final String FRAG_UNLOCK = "unlock_fragment";
    public static final String FRAG_PROGRESS_DIALOG = "progress_dialog";
    public static final String FRAG_PROGRESS_DONE_DIALOG = "progress_done_dialog";

    public static final int NUM_BUFFERS = 2;
}
