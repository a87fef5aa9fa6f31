/*
 * Stands in for Android's PdfDocument under Robolectric by recording drawing instead of rendering
 * it. startPage hands out a Page whose canvas is a PageCanvas, finishPage files that canvas, and
 * writeTo replays every filed canvas into a PDFBox document. Pages go one at a time: a second
 * startPage before finishPage, or any call after close, throws. PageCanvas keeps positions in page
 * units with y growing downward, and writeTo flips y because PDF measures up from the bottom. Only
 * text and drawBitmap(bitmap, left, top, paint) are recorded; other draw calls go to Canvas
 * unchanged.
 */
package com.bradatra.leltekultrasound.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's PDF writer, which Robolectric lacks (its PdfDocument has no native document). Each
 * page gets a canvas that records the text and bitmaps drawn on it, placed by the canvas's
 * translation and kept when they fall on the page; writeTo writes them as a real PDF
 * with PDFBox, one page per finished page, in the page's size (1 unit = 1 point).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PageCanvas> pages = new ArrayList<>();
    /**
     * The page between startPage and finishPage, or null; finishPage checks it by identity.
     */
    private PdfDocument.Page current;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        // Page is built by reflection around a recording canvas sized from the PageInfo, so the
        // cast in finishPage holds.
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new PageCanvas(info.getPageWidth(), info.getPageHeight())),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (page != current) throw new IllegalStateException("invalid page");
        // Only finished pages reach writeTo; a started but unfinished page is left out.
        pages.add((PageCanvas) page.getCanvas());
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        try (PDDocument doc = new PDDocument()) {
            // Helvetica cannot encode every character, so each character is tried alone and one
            // that fails becomes '?', which keeps showText from throwing on the whole string.
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (PageCanvas p : pages) {
                PDPage page = new PDPage(new PDRectangle(p.w, p.h));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    for (Drawn d : p.drawn) {
                        if (d.image != null) {
                            // The image's bottom edge in PDF space: on an 842-unit page, an image
                            // at y = 100 that is 50 high goes at 842 - 100 - 50 = 692.
                            cs.drawImage(LosslessFactory.createFromImage(doc, d.image), d.x, p.h - d.y - d.h, d.w, d.h);
                        } else {
                            StringBuilder s = new StringBuilder();
                            for (char c : d.text.toCharArray()) {
                                try {
                                    font.encode(String.valueOf(c));
                                    s.append(c);
                                } catch (IllegalArgumentException e) {
                                    s.append('?');
                                }
                            }
                            cs.beginText();
                            // The recorded height is the text size; the floor of 1 keeps a zero
                            // size from reaching setFont.
                            cs.setFont(font, Math.max(1, d.h));
                            cs.newLineAtOffset(d.x, p.h - d.y);
                            cs.showText(s.toString());
                            cs.endText();
                        }
                    }
                }
            }
            doc.save(out);
        }
    }

    @Implementation
    protected void close() {
        // Only a flag: recorded pages stay, but every later call throws.
        closed = true;
    }

    /** Text (at its baseline, h = text size) or an image (its rectangle), in page units. */
    static final class Drawn {
        String text;
        BufferedImage image;
        float x, y, w, h;
    }

    /** A page's canvas: keeps a translation stack and records what lands on the page. */
    static final class PageCanvas extends Canvas {
        final int w, h;
        final List<Drawn> drawn = new ArrayList<>();
        private final List<float[]> stack = new ArrayList<>();
        /**
         * translate scales its offsets by sx and sy before adding them to tx and ty.
         */
        private float[] m = {1, 1, 0, 0}; // sx, sy, tx, ty

        PageCanvas(int w, int h) {
            this.w = w;
            this.h = h;
        }

        @Override
        public int save() {
            stack.add(m.clone());
            // Returns the depth before the push: the first save returns 0, and restoreToCount(0)
            // goes back to the starting transform.
            return stack.size() - 1;
        }

        @Override
        public int save(int flags) {
            return save();
        }

        @Override
        public void restore() {
            // A restore with nothing saved is ignored rather than thrown.
            if (!stack.isEmpty()) m = stack.remove(stack.size() - 1);
        }

        /**
         * Pops until at most count entries remain; a negative count counts as 0.
         */
        @Override
        public void restoreToCount(int count) {
            while (stack.size() > Math.max(count, 0)) restore();
        }

        @Override
        public void translate(float dx, float dy) {
            m[2] += m[0] * dx;
            m[3] += m[1] * dy;
        }

        @Override
        public boolean getClipBounds(Rect bounds) {
            // A huge clip and no rejection let views draw everything; the on-page checks in text
            // and bitmap decide what is kept.
            bounds.set(-100_000, -100_000, 100_000, 100_000);
            return true;
        }

        @Override
        public boolean quickReject(float left, float top, float right, float bottom) {
            return false;
        }

        private void text(CharSequence s, float x, float y, Paint paint) {
            Drawn d = new Drawn();
            d.text = s.toString();
            d.x = m[0] * x + m[2];
            d.y = m[1] * y + m[3];
            d.h = paint.getTextSize() * m[1];
            // Kept only when the baseline lies within 0..h and the text isn't blank; x is not
            // checked.
            if (d.y >= 0 && d.y <= h && !d.text.trim().isEmpty()) drawn.add(d);
        }

        private void bitmap(Bitmap bitmap, float l, float t, float r, float b) {
            Drawn d = new Drawn();
            d.x = m[0] * l + m[2];
            d.y = m[1] * t + m[3];
            d.w = m[0] * (r - l);
            d.h = m[1] * (b - t);
            // Dropped when it lies wholly above or below the page or has no width or height; an
            // image that partly overlaps is kept whole.
            if (d.y + d.h <= 0 || d.y >= h || d.w <= 0 || d.h <= 0) return;
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            d.image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
            try {
                // getPixels fills ARGB ints row by row with stride bw, the layout setRGB reads
                // back.
                int[] px = new int[bw * bh];
                bitmap.getPixels(px, 0, bw, 0, 0, bw, bh);
                d.image.setRGB(0, 0, bw, bh, px, 0, bw);
            } catch (RuntimeException e) {
                // Pixels the host can't read stay blank; the image keeps its size and place.
            }
            drawn.add(d);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            // Only the start..end range is recorded; the rest of the sequence is ignored.
            text(text.subSequence(start, end), x, y, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            text(text.subSequence(start, end), x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmap(bitmap, left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        }
    }
}
