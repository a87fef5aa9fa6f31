/*
 * Wraps a handle into native code so each segmentation call can be made on an object: every public
 * infer method passes the stored handle, the Bitmap and the minimum score straight to a matching
 * static native method and returns its UnResult unchanged.
 */
package com.ralvavik.unsdk;

import android.graphics.Bitmap;

public class UnModule {

    static {
        // Loads the native library when the class initializes, before any of the native methods
        // below can be bound.
        System.loadLibrary("main");
    }

    private long nativePtr = 0L;

    UnModule(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    public UnResult inferSkinSeg(Bitmap b, float minScore) {
        return inferSkinSeg(this.nativePtr, b, minScore);
    }

    public UnResult inferBellyFat(Bitmap b, float minScore) {
        return inferBellyFat(this.nativePtr, b, minScore);
    }

    public UnResult inferThyroid(Bitmap b, float minScore) {
        return inferThyroid(this.nativePtr, b, minScore);
    }

    public UnResult inferGalactophore(Bitmap b, float minScore) {
        return inferGalactophore(this.nativePtr, b, minScore);
    }

    public UnResult inferCarotidArtery(Bitmap b, float minScore) {
        return inferCarotidArtery(this.nativePtr, b, minScore);
    }

    private static native UnResult inferSkinSeg(long nativePtr, Bitmap b, float minScore);

    private static native UnResult inferBellyFat(long nativePtr, Bitmap b, float minScore);

    private static native UnResult inferThyroid(long nativePtr, Bitmap b, float minScore);

    private static native UnResult inferGalactophore(long nativePtr, Bitmap b, float minScore);

    private static native UnResult inferCarotidArtery(long nativePtr, Bitmap b, float minScore);
}
