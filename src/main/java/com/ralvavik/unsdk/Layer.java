/*
 * Holds one string parameter together with a Bitmap mask in public mutable fields, and renders
 * both in toString.
 */
package com.ralvavik.unsdk;

import android.graphics.Bitmap;

public class Layer {
    public String param;
    public Bitmap bMask;

    public Layer(String p, Bitmap b) {
        this.param = p;
        this.bMask = b;
    }

    @Override
    public String toString() {
        return "Layer{" +
                ", param=" + param +
                ", bMask=" + bMask +
                '}';
    }
}
