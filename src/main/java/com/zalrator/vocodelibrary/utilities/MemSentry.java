/*
 * Picks the highest display quality whose estimated bitmap memory fits within the app's memory
 * class, then hands out drawable resource ids that match that choice. One shared instance is
 * reached through getInstance. calculateQuality must run before anything else, because it sets the
 * density scaling and the two quality levels that calculateCost and every drawable getter read.
 * Quality is lowered in a fixed order: the background is downsampled first, and the animation
 * strip level drops after that.
 */
package com.zalrator.vocodelibrary.utilities;

import android.app.ActivityManager;
import android.content.Context;

import com.zalrator.vocodelibrary.R;

import java.text.DecimalFormat;

public class MemSentry {

    public static final String TAG = "MemSentry";

    /**
     * If downsampling the background...
     * 1: don't downsample
     * 2: 1/4 texture size
     * 4: 1/16 texture size
     */
    public int backgroundDownsample = 1;
    /**
     * What level we will display animations at.
     * 1: the highest quality
     * 2: one step lower
     * 3: one step lower than that
     */
    public int stripLevel = 1;

    /**
     * Density scaling applied to resource sizes: adjusted = size * mult / div.
     */
    public int densityDiv, densityMult;
    private static final MemSentry memSentry = new MemSentry();

    protected MemSentry()
    {
    }

    public static final MemSentry getInstance() {
        return memSentry;
    }
    public void calculateQuality(Context context) {
        densityMult = context.getResources().getInteger(R.integer.resource_bucket_mult);
        densityDiv = context.getResources().getInteger(R.integer.resource_bucket_div);

        //Calculate ideal dimensions:

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        //MB -> B
        int memoryClass = activityManager.getMemoryClass();
        // memoryClass is in megabytes, so 64 gives 67108864 bytes. The initial drain from Utils is
        // then subtracted to get the budget.
        long targetCost = memoryClass * 1024 * 1024;
        long maxSize = targetCost - Utils.getInitialDrain();

        if (Log.isV) {
            Log.v(TAG, "Memory Class: " + memoryClass);
        }

        // Resetting to full quality makes each call start from the top instead of from an earlier
        // reduction.
        backgroundDownsample = 1;
        stripLevel = 1;
        boolean done = false;

        long calculatedCost = calculateCost();
        // Each pass lowers quality by one step while the estimate is at or above the budget:
        // downsample goes 1→2→4, then stripLevel goes 1→2→3. After at most four steps, done ends
        // the loop even if the cost still does not fit.
        while (maxSize - calculatedCost <= 0 && !done) {
            if (Log.isV) {
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                float mbCost = calculatedCost / 1024.0f / 1024.0f;
                Log.v(TAG, "Calculated cost: (" + df.format(mbCost) + "): bgr_ds=" + backgroundDownsample
                        + " stripLevel=" + stripLevel);
            }
            if (backgroundDownsample < 4) {
                backgroundDownsample *= 2;
            } else {
                if (stripLevel < 3) {
                    stripLevel += 1;
                } else {
                    done = true;
                    // continue skips the recalculation, so calculatedCost keeps the cost of the
                    // lowest settings.
                    continue;
                }
            }
            calculatedCost = calculateCost();
        }
        if (Log.isV) {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            float mbCost = calculatedCost / 1024.0f / 1024.0f;
            Log.v(TAG, "Quality levels(" + df.format(mbCost) + "): bgr_ds=" + backgroundDownsample
                    + " stripLevel=" + stripLevel);
        }
    }

    private long calculateCost() {
        long cost = 0;

        //(2048 / x)^2 * s
        int backgroundSize = 2048 / backgroundDownsample;
        // At downsample 2 the side is 1024, which gives 1048576 pixels, or 4194304 bytes at 4
        // bytes per pixel.
        int backgroundTotal = backgroundSize * backgroundSize;
        int backgroundStride = 4;
        cost += (long)backgroundTotal * backgroundStride;

        // Both animation costs scale with the frame count from getTotalAnims: 16 at level 1, 8 at
        // level 2 and 1 at level 3.
        int gearsCost = 172800 * getTotalAnims(16);
        int pipesCost = 172800 * getTotalAnims(16);

        int saveWidth = 256;
        int saveHeight = 258;
        // At level 2, getTotalAnims(9) is 5, so this is 256 * 258 * 6 = 396288.
        int saveCost = saveWidth * saveHeight * (getTotalAnims(9) + 1);

        // Every term except the background and the fixed reserve goes through adjust, so only
        // these terms follow the density bucket.
        cost += adjust(1105800);
        cost += adjust(gearsCost);
        cost += adjust(pipesCost);
        // Remaining resource sizes, scaled by density
        cost += adjust(4253904 + saveCost + 30084 + 3104512 + 629136);

        cost += 5 * 1024 * 1024;  //Fixed 5MB reserve
        return cost;
    }
    private int getTotalAnims(int total) {
        if (stripLevel == 1) {
            return total; //original res
        } else if (stripLevel == 2) {
            // (total + 1) / 2 rounds up, so 9 becomes 5 and 16 becomes 8.
            return (total + 1) / 2; //halved total
        } else return 1; //fixed total
    }
    private long adjust(long cost) {
        // The multiply runs before the divide, in long, so precision is kept: with mult 3 and div
        // 2, 1000 becomes 1500.
        return cost * densityMult / densityDiv;
    }
    public int getBackgroundResource() {
        // Any downsample other than 1 or 2 maps to the quarter-size background, which matches the
        // cap of 4 in calculateQuality.
        return (backgroundDownsample == 1) ? R.drawable.background
            : (backgroundDownsample == 2) ? R.drawable.background_half : R.drawable.background_quarter;
    }

    public int getPipesDrawable() {
        // As in the other strip getters, any stripLevel other than 1 or 2 returns the low variant.
        return (stripLevel == 1) ? R.drawable.anim_pipes
            : (stripLevel == 2) ? R.drawable.anim_pipes_med : R.drawable.anim_pipes_low;
    }

    public int getGearsDrawable() {
        return (stripLevel == 1) ? R.drawable.anim_gears
                : (stripLevel == 2) ? R.drawable.anim_gears_med : R.drawable.anim_gears_low;
    }

    public int getRotatableGearsDrawable() {
        return (stripLevel == 1) ? R.drawable.anim_gears_90
                : (stripLevel == 2) ? R.drawable.anim_gears_med_90 : R.drawable.anim_gears_low_90;
    }

    public int getSaveDrawable() {
        return (stripLevel == 1) ? R.drawable.selector_save
                : (stripLevel == 2) ? R.drawable.selector_save_med : R.drawable.selector_save_low;
    }
}
