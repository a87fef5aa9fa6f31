/*
 * Combines ultrasound frames with text into bitmaps and saves a frame annotated with probe
 * parameters to shared storage. Both public methods first choose their image by nWhichImage,
 * either rendering the cine buffer or using the given bitmap. saveBitmapAndInfo adds a text band
 * above the image, into which DrawPatientInfo writes four fields. saveBitmapAndParameter writes
 * the probe's settings over the image with repeated DrawLog calls, which also collect the same
 * text in txtInfo, then saves a PNG and a text log.
 */
package com.bradatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveImageNInfo {

    /**
     * Values for nWhichImage: 0 renders a frame from the cine buffer and 1 uses the caller's
     * bitmap. Any other value makes both public methods return without drawing.
     */
    private final int SAVE_CINEBUFFER_IMAGE = 0;
    private final int SAVE_PASSED_IMAGE     = 1;
    /**
     * Collects DrawLog entries as "entry, " pairs. saveBitmapAndParameter clears it first and
     * appends it to the daily text file; saveBitmapAndInfo never uses it.
     */
    String txtInfo = "";
    private Rect mSrcRect;
    private Rect mDestRect;

    /**
     * Returns a new bitmap that is one export margin taller than the source, with the image moved
     * down below a black text band. For example, a 640x480 frame with an 80 px margin gives a
     * 640x560 bitmap, and the image is drawn into (0,80)-(640,560). Returns null for an unknown
     * nWhichImage.
     */
    public Bitmap saveBitmapAndInfo(Context context, String sInfoString, int nWhichImage, int nInput, Bitmap p_bmImage) {
        Bitmap bmByMargin;
        switch (nWhichImage) {
            case SAVE_PASSED_IMAGE: {
                break;
            }
            case SAVE_CINEBUFFER_IMAGE: {
                // The width comes from cine frame nInput and the height from the current zoomed
                // display buffer. The native call then fills this bitmap in place.
                p_bmImage = Bitmap.createBitmap(Probe.LelGetCineWidth(nInput),
                        DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), Bitmap.Config.ARGB_8888);

                Probe.LelGetCinebufferImage(nInput, p_bmImage, false);
                break;
            }
            default:
                return null;
        }


        int imgText_size_margin = (int) context.getResources().getDimension(R.dimen.export_margin);
        // Bitmap with a top margin for the text

        bmByMargin = Bitmap.createBitmap(p_bmImage.getWidth(),
                p_bmImage.getHeight() + imgText_size_margin,
                Bitmap.Config.ARGB_8888);
        bmByMargin.eraseColor(Color.BLACK);

        mSrcRect = new Rect(0, 0, p_bmImage.getWidth(), p_bmImage.getHeight());
        mDestRect = new Rect(0, imgText_size_margin, p_bmImage.getWidth(), p_bmImage.getHeight() + imgText_size_margin);

        // Canvas
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Canvas canvas = new Canvas(bmByMargin);

        Paint  imgText_p = new Paint();
        imgText_p.setColor(Color.WHITE);
        imgText_p.setTextAlign(Paint.Align.LEFT);
        imgText_p.setTextSize((int) context.getResources().getDimension(R.dimen.export_txt_margin));

        Point  imgText_pt = new Point();
        imgText_pt.x = 0;
        imgText_pt.y = 0;

        // Bitmap
        canvas.drawBitmap(p_bmImage, mSrcRect, mDestRect, paint);

        // The space is added before the whole string, so after the split only the first field
        // starts with it.
        DrawPatientInfo(canvas, " "+ sInfoString, imgText_pt, imgText_p);

        return bmByMargin;
    }

    /**
     * Draws one entry per line. y is advanced before drawing because drawText places the baseline
     * there, and the shared Point carries the position from call to call. When y passes
     * Probe.getImageHeightPx(), drawing moves to a second column at half of
     * Probe.getImageWidthPx() and starts again at the first line. For example, with 30 px lines
     * and a 480 px height, the 17th entry (y 510) moves to the top of the second column.
     */
    private void DrawLog(Canvas canvas, String strLog, Point imgText_pt, Paint p) {
        String strDraw = strLog;

        imgText_pt.y += p.descent() - p.ascent();

        if (imgText_pt.y > Probe.getImageHeightPx()) {
            imgText_pt.x = Probe.getImageWidthPx() / 2;
            imgText_pt.y = (int) (p.descent() - p.ascent());
        }

        if (canvas != null) {
            canvas.drawText(strDraw, imgText_pt.x, imgText_pt.y, p);
        }

        txtInfo += strLog;
        txtInfo += ", ";
    }

    /**
     * Needs at least four comma-separated fields; with fewer, the array access throws, and fields
     * after the fourth are not drawn. Fields 0 and 1 are stacked in the left column, and fields 2
     * and 3 in a column that starts 50 px past the measured width of field 0. For example, a 120
     * px first field puts the second column at x 170.
     */
    private void DrawPatientInfo(Canvas canvas, String sInfoString, Point imgText_pt, Paint p) {
        // Four comma-separated fields, drawn in two columns
        String[] sArrayInfo =  sInfoString.split(",");

        imgText_pt.y += p.descent() - p.ascent();

        float fTextSize = p.measureText(sArrayInfo[0]);

        float fIndex = imgText_pt.x + fTextSize + 50;

        if (canvas != null) {
            canvas.drawText(sArrayInfo[0], imgText_pt.x, imgText_pt.y, p);
            canvas.drawText(sArrayInfo[1], imgText_pt.x, imgText_pt.y + p.descent() - p.ascent(), p);

            canvas.drawText(sArrayInfo[2], fIndex, imgText_pt.y, p);
            canvas.drawText(sArrayInfo[3], fIndex, imgText_pt.y + p.descent() - p.ascent(), p);
        }
    }

    /**
     * Draws the probe's current acquisition parameters directly onto the image, one per line, then
     * saves the image as a PNG in the public DCIM folder and appends the same list to a text file
     * for the day. Unlike saveBitmapAndInfo, the image is not enlarged, so the text covers the
     * picture. For a passed image, the caller's bitmap is changed, and Canvas requires that bitmap
     * to be mutable. Write failures are only logged.
     */
    public void saveBitmapAndParameter(Context context, int nWhichImage, int nCycle, Bitmap p_bmImage) {
        switch (nWhichImage) {
            case SAVE_PASSED_IMAGE: {
                break;
            }
            case SAVE_CINEBUFFER_IMAGE: {
                p_bmImage = Bitmap.createBitmap(Probe.LelGetCineWidth(nCycle),
                        DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), Bitmap.Config.ARGB_8888);

                Probe.LelGetCinebufferImage(nCycle, p_bmImage, false);
                break;
            }
            default:
                return;
        }


        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setFilterBitmap(true);
        p.setDither(true);
        Canvas canvas = new Canvas(p_bmImage);

        Paint  imgText_p = new Paint();
        imgText_p.setColor(Color.WHITE);
        imgText_p.setTextAlign(Paint.Align.LEFT);
        imgText_p.setTextSize(25);

        Point  imgText_pt = new Point();
        imgText_pt.x = 0;
        imgText_pt.y = 0;

        Probe uniqueProbe = DeviceConnActivity.uniqueProbe;

        // Cleared so that the text file receives only this call's entries, since DrawLog appends
        // to the shared field.
        txtInfo = "";
        DrawLog(canvas, "print start >>>>>>>>", imgText_pt, imgText_p);

        DrawLog(canvas, "freq= " + Probe.getFreq(), imgText_pt, imgText_p);
        DrawLog(canvas, "gain= " + uniqueProbe.getGain(), imgText_pt, imgText_p);
        DrawLog(canvas, "enhancement= " + uniqueProbe.getEnhanceLevel(), imgText_pt, imgText_p);
        DrawLog(canvas, "dr= " + uniqueProbe.getDr(), imgText_pt, imgText_p);
        DrawLog(canvas, "grayMap= " + uniqueProbe.getGrayMap(), imgText_pt, imgText_p);
        DrawLog(canvas, "compound= " + uniqueProbe.getCompoundNumBmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "frameRateB= " + Probe.getFrameRateBmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "cycleNumB= " + Probe.getCycleNumBmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "Rx= " + Probe.getRxFreq(), imgText_pt, imgText_p);

        DrawLog(canvas, "frameRateC= " + Probe.getFrameRateCmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "cycleNumC= " + Probe.getCycleNumCmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "NoiseC= " + uniqueProbe.getColorNoise(), imgText_pt, imgText_p);
        DrawLog(canvas, "prf= " + Probe.getColorPrf(Probe.EnumMode.MODE_C.getValue()), imgText_pt, imgText_p);
        DrawLog(canvas, "sensitivity= " + uniqueProbe.getColorSensitivity(), imgText_pt, imgText_p);
        DrawLog(canvas, "angleC= " + Probe.getColorAngle(), imgText_pt, imgText_p);
        DrawLog(canvas, "colorWall= " + uniqueProbe.getColorWallFilter(), imgText_pt, imgText_p);
        DrawLog(canvas, "persistence= " + uniqueProbe.getPersistence(), imgText_pt, imgText_p);

        DrawLog(canvas, "cyclePW= " + Probe.getCycleNumPWmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "deciPW= " + uniqueProbe.getDecimationPWmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "gatePW= " + uniqueProbe.getGatePWmode(), imgText_pt, imgText_p);
        DrawLog(canvas, "anglePW= " + uniqueProbe.getPWGateAngle(), imgText_pt, imgText_p);
        DrawLog(canvas, "ensemblePW= " + uniqueProbe.getEnsemblePWmode(), imgText_pt, imgText_p);

        DrawLog(canvas, "LogGama= " + String.format(Locale.ENGLISH,"%4.2f", Probe.getLogGamma()), imgText_pt, imgText_p);
        // Mid and range are derived from the log limits; for example, min 10 and max 70 give mid
        // 40.00 and range 60.00.
        DrawLog(canvas, "LogMid= " + String.format(Locale.ENGLISH,"%4.2f", (Probe.getLogMax()+Probe.getLogMin())/2), imgText_pt, imgText_p);
        DrawLog(canvas, "LogRange= " + String.format(Locale.ENGLISH,"%4.2f", Probe.getLogMax()-Probe.getLogMin()), imgText_pt, imgText_p);
        DrawLog(canvas, "LogMin= " + String.format(Locale.ENGLISH,"%4.2f", Probe.getLogMin()), imgText_pt, imgText_p);
        DrawLog(canvas, "LogMax= " + String.format(Locale.ENGLISH,"%4.2f", Probe.getLogMax()), imgText_pt, imgText_p);

        DrawLog(canvas, "print end <<<<<<<<", imgText_pt, imgText_p);

        // Save Image
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String sName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // The image name holds a timestamp to the second plus "_1", so two calls within the same
        // second write the same file name.
        String imgName = context.getString(R.string.file_name) + sName + "_1";
        File file = new File(path.getAbsolutePath(), imgName + ".png");
        try {
            FileOutputStream os = new FileOutputStream(file);
            p_bmImage.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (IOException e) {
            Log.e("debug", "FileOutputStreamA: " + e.toString());
        }

        // Save Text
        String sDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        // The text file is named by day only and opened in append mode. Each call adds a record
        // made of the comma-separated entries, a newline, the image's timestamp and another
        // newline.
        String txtName = context.getString(R.string.file_name) + sDate;
        File fileA = new File(path.getAbsolutePath(), txtName + ".txt");

        txtInfo += "\n";
        txtInfo += sName;
        txtInfo += "\n";
        try (FileOutputStream osA = new FileOutputStream(fileA,true)) {
            osA.write(txtInfo.getBytes());
        } catch (IOException e) {
            Log.e("debug", "FileOutputStreamTxt: " + e.toString());
        }
    }
}
