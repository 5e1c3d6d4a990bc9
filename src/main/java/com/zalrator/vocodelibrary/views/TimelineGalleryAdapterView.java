/*
 * An abstract horizontal scroll view over an adapter of type T, whose subclasses supply getAdapter
 * and decide when the stored selection listener is called.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip over an adapter that reports the item a tap selects.
 */
public abstract class TimelineGalleryAdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemSelectedListener {
        void onItemSelected(TimelineGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TimelineGalleryAdapterView<?> parent);
    }

    /**
     * Package-visible, so code in this package can call the listener directly; only one listener
     * is held, and each setOnItemSelectedListener call replaces the previous one.
     */
    OnItemSelectedListener onItemSelectedListener;

    public TimelineGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
