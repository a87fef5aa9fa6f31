/*
 * Carries one inference result: a parameter string plus bitmaps keyed by name.
 */
package com.ralvavik.unsdk;

import android.graphics.Bitmap;

import java.util.HashMap;

public class UnResult {
    public String params;
    public HashMap<String, Bitmap> masks;

    public UnResult(String p, HashMap<String, Bitmap> m) {
        this.params = p;
        this.masks = m;
    }

    /**
     * Prints only the mask count, so masks must be non-null here.
     */
    @Override
    public String toString() {
        return "Result: {" +
                "params='" + params + '\'' +
                ", masks=" + masks.size() +
                '}';
    }
}
