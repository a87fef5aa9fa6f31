/* Stand-in for the PDF viewer library (its renderer, pdfium, is Android-only): the page scroll handle's type. */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
