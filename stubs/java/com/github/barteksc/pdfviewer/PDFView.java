/*
 * Stand-in for the PDF viewer library's PDFView: its renderer, pdfium, is Android-only, so this
 * plain view reads the document, counts its pages and shows the current page as a white sheet
 * with its number, reporting load, page changes, errors and taps to the listeners it is given.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;
    private OnTapListener onTapListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(() -> readAll(stream));
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> readAll(new FileInputStream(file)));
    }

    public int getPageCount() {
        return pageCount;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onTapListener != null) {
            return onTapListener.onTap(event);
        }
        return true;
    }

    /**
     * Draws only a grey field, a white sheet and a page number, where the library renders the page
     * content through pdfium.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount == 0) return;
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.WHITE);
        float margin = getWidth() * 0.05f;
        canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Math.max(16f, getWidth() / 24f));
        canvas.drawText("Page " + (currentPage + 1) + " / " + pageCount, margin * 2, margin * 2 + paint.getTextSize(), paint);
    }

    interface Source {
        byte[] read() throws IOException;
    }

    public class Configurator {
        private final Source source;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private OnPageErrorListener onPageError;
        private OnTapListener onTap;

        Configurator(Source source) {
            this.source = source;
        }

        public Configurator defaultPage(int page) { defaultPage = page; return this; }
        public Configurator onTap(OnTapListener listener) { onTap = listener; return this; }
        public Configurator onPageChange(OnPageChangeListener listener) { onPageChange = listener; return this; }
        public Configurator onLoad(OnLoadCompleteListener listener) { onLoad = listener; return this; }
        public Configurator onPageError(OnPageErrorListener listener) { onPageError = listener; return this; }
        /**
         * These five options ignore their arguments here, unlike the library, which applies swipe,
         * annotation rendering, double-tap, the scroll handle and spacing.
         */
        public Configurator enableSwipe(boolean enable) { return this; }
        public Configurator enableAnnotationRendering(boolean enable) { return this; }
        public Configurator enableDoubletap(boolean enable) { return this; }
        public Configurator scrollHandle(ScrollHandle handle) { return this; }
        public Configurator spacing(int spacing) { return this; }

        /**
         * Loads on the calling thread and calls the listeners before returning, where the library
         * decodes in the background. A read failure goes to onPageError here rather than to the
         * library's onError listener.
         */
        public void load() {
            onTapListener = onTap;
            try {
                String text = new String(source.read(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF")) throw new IOException("not a PDF document");
                Matcher m = PAGE.matcher(text);
                int count = 0;
                while (m.find()) count++;
                pageCount = count;
                currentPage = Math.min(Math.max(defaultPage, 0), Math.max(count - 1, 0));
                invalidate();
                if (onLoad != null) onLoad.loadComplete(pageCount);
                if (onPageChange != null) onPageChange.onPageChanged(currentPage, pageCount);
            } catch (IOException e) {
                pageCount = 0;
                if (onPageError != null) onPageError.onPageError(defaultPage, e);
            }
        }
    }
}
