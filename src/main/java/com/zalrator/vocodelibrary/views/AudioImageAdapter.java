/*
 * Reads R.array.carriers in triples of file id, name and image resource, turning each into a
 * WavDescriptor. It then serves them to an adapter view as centered TextViews, each with its image
 * drawn above its name. Positions double as item ids.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The carriers of R.array.carriers (fileId, name, image for each) as image-and-name items.
 */
public class AudioImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<WavDescriptor> carriers = new ArrayList<>();

    public AudioImageAdapter(Context context) {
        this.context = context;
        TypedArray array = context.getResources().obtainTypedArray(R.array.carriers);
        // Only complete triples are taken: a 7-entry array yields 2 carriers and its seventh entry
        // is ignored.
        for (int i = 0; i + 2 < array.length(); i += 3) {
            carriers.add(new WavDescriptor(array.getString(i), array.getString(i + 1), array.getResourceId(i + 2, 0)));
        }
        // A TypedArray has to be recycled once it has been read.
        array.recycle();
    }

    @Override
    public int getCount() {
        return carriers.size();
    }

    @Override
    public WavDescriptor getItem(int position) {
        return carriers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, and any other view is replaced with a new TextView.
        TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        WavDescriptor carrier = getItem(position);
        item.setText(carrier.name);
        item.setGravity(Gravity.CENTER);
        item.setPadding(16, 8, 16, 8);
        // The image goes in the top slot of the compound drawables, which places it above the
        // text.
        item.setCompoundDrawablesWithIntrinsicBounds(0, carrier.image, 0, 0);
        item.setBackgroundResource(R.drawable.selector_gallery_item);
        return item;
    }
}
