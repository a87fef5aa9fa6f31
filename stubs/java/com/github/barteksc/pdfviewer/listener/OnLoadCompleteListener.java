/* Stand-in for the PDF viewer library (its renderer, pdfium, is Android-only): a listener of the viewer. */
package com.github.barteksc.pdfviewer.listener;


public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
