package com.bradatra.utils;

import android.content.Context;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

/**
 * Listener of the user manual's PDFView (DeviceConnActivity.setPDFViewProperty). It remembers
 * whether a document has finished loading, so the manual is loaded once and later only shown
 * again.
 */
public class LelPDFListener implements OnLoadCompleteListener, OnPageChangeListener, OnPageErrorListener, OnTapListener {
    private final Context mContext;
    private final PDFView mPDFView;
    private boolean loadComplete = false;

    public LelPDFListener(Context context, PDFView pdfView) {
        mContext = context;
        mPDFView = pdfView;
    }

    public boolean IsLoadComplete() {
        return loadComplete;
    }

    @Override
    public void loadComplete(int nbPages) {
        loadComplete = true;
        Log.d(mContext.getString(R.string.log_tag), "PDF loaded, pages: " + nbPages);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        Log.d(mContext.getString(R.string.log_tag), "PDF page " + (page + 1) + "/" + pageCount);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e(mContext.getString(R.string.log_tag), "PDF page " + (page + 1) + " error: " + t);
    }

    /**
     * Taps go on to the view's own handling (double-tap zoom, scroll handle).
     */
    @Override
    public boolean onTap(MotionEvent e) {
        return false;
    }
}
