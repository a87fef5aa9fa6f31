/*
 * Builds a single shared instance that reads four measurement color resources once, on the first
 * init call, and stores them as "#RRGGBB" strings. Callers then fetch a color by index, either as
 * hex text or as a parsed color int. init must run before any getter, or the getter throws
 * IllegalStateException.
 */
package com.bradatra.leltekultrasound.manager;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.bradatra.leltekultrasound.R;

public class MeasureColorManager {
    private static MeasureColorManager instance;
    /**
     * init fills this array, so valid indexes are 0 to 3; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] colorMaps = new String[4];// in #828282 format
    private boolean isInitialized = false;

    private MeasureColorManager() {
        // Private constructor to enforce singleton pattern
    }

    public static synchronized MeasureColorManager getInstance() {
        if (instance == null) {
            instance = new MeasureColorManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Later calls keep the colors from the first Context, even if resources have changed since
        // then.
        if (isInitialized) {
            return;
        }

        // Masking with 0xFFFFFF drops the alpha byte, so a resource value of 0xFF828282 becomes
        // "#828282" and any transparency is lost.
        colorMaps[0] = String.format("#%06X", ContextCompat.getColor(context, R.color.measure_color_1) & 0xFFFFFF);
        colorMaps[1] = String.format("#%06X", ContextCompat.getColor(context, R.color.measure_color_2) & 0xFFFFFF);
        colorMaps[2] = String.format("#%06X", ContextCompat.getColor(context, R.color.measure_color_3) & 0xFFFFFF);
        colorMaps[3] = String.format("#%06X", ContextCompat.getColor(context, R.color.measure_color_4) & 0xFFFFFF);

        isInitialized = true;
    }

    public String getColorHex(int index) {
        if (!isInitialized) {
            throw new IllegalStateException("ColorManager not initialized. Call init(context) first.");
        }

        return colorMaps[index];
    }

    public int getColorInt(int index) {
        // Color.parseColor reads a six-digit string as fully opaque.
        return Color.parseColor(getColorHex(index));
    }

    public String[] getColorMapHexArray() {
        if (!isInitialized) {
            throw new IllegalStateException("ColorManager not initialized. Call init(context) first.");
        }

        // The stored array itself is returned, so anything written into it changes what every
        // later getter returns.
        return colorMaps;
    }

}
