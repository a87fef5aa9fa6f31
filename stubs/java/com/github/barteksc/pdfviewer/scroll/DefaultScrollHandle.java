/* Stand-in for the PDF viewer library (its renderer, pdfium, is Android-only): the default scroll handle, which this stand-in does not draw. */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle implements ScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
