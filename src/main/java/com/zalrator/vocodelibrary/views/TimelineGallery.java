/*
 * Builds one child view per adapter item inside a LinearLayout strip when the adapter is set, and
 * wires each child's tap to select its position. Selecting marks only that child as selected and,
 * if a listener is set, passes it the child, the position and the adapter's id for that position.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Shows every adapter item side by side; a tap selects and marks the item.
 */
public class TimelineGallery extends TimelineGalleryAdapterView<Adapter> {
    private final LinearLayout strip;
    private Adapter adapter;

    public TimelineGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Old items are removed first, so setting a new adapter replaces the strip instead of
        // appending to it.
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            View item = adapter.getView(i, null, strip);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            strip.addView(item);
        }
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, strip.getChildAt(position), position, adapter.getItemId(position));
        }
    }
}
