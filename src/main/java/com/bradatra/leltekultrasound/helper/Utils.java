/*
 * Captures views and bitmaps of the ultrasound screen into JPEG files in the app's private files
 * directory. It also writes text and JSON sidecar files next to those images and records the
 * resulting paths and metadata through the PrefrenceData singleton. Image names are built as
 * MRN_last_first_middle_ plus a timestamp, with spaces turned into underscores; renameDBPath and
 * renameExternalDirAndFile later rewrite that same prefix on disk when a patient's details change.
 * Several methods dispatch on Probe.EnumMode, writing a file only for the modes they handle and
 * storing "N" for the others they list. The methods that open a FileOutputStream catch and log
 * their I/O failures instead of throwing them to the caller.
 */
package com.bradatra.leltekultrasound.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.model.MultiFrameData;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.SaveImageNInfo;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    private static Toast  mToast;

    /**
     * Shared formatters used by saveImageTimeDate; the fixed English locale keeps the digits and
     * layout the same whatever the device language is.
     */
    static SimpleDateFormat fDate = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    static SimpleDateFormat fTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    private static SaveImageNInfo fBBExport = new SaveImageNInfo();

    // Scale ratio applied to images recorded for multi-frame DICOM
    public static float ratioForMultiFrameDICOMRecordImageSize = 0f;

    /**
     * Works synchronously: it grabs the layout's drawing cache, writes it as a full-quality JPEG
     * named MRN_fullName_yyyyMMdd_HHmmss.jpg, then shows a toast and records the absolute path.
     */
    public static void saveImage(PatientModel patientModel, FrameLayout fl, Context context){

        fl.setDrawingCacheEnabled(true);
        fl.buildDrawingCache();
        Bitmap bitmap = fl.getDrawingCache();

        try {
            String fullName = patientModel.get_lastName(false) + "_" + patientModel.get_firstName(false) + "_" + patientModel.get_middleName(false);
            if (fullName.length() <= 1) fullName = context.getString(R.string.full_name);

            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat fileCreateDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
            String createTime = fileCreateDate.format(date);
            // Spaces are replaced across the whole name, so MRN "7 1" with names A, B and C gives
            // "7_1_A_B_C_" followed by the timestamp.
            String creatTimePath = (patientModel.get_MRN(false) + "_" + fullName + "_" + createTime).replace(" ", "_");

            File sdCard = context.getFilesDir();
            File file = new File(sdCard, creatTimePath + ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            // The inner finally closes the stream even when compress or flush throws; the
            // exception then reaches the outer catch, so neither the toast nor saveImage on
            // PrefrenceData runs.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            showToast(context,context.getString(R.string.image_saved));
            PrefrenceData.getInstance().saveImage(file.getAbsolutePath());
        } catch (Exception e) {
            com.bradatra.utils.Log.e("exp",""+e);
        }finally {
            // Releases the cached bitmap on both the success and the failure path before caching
            // is switched off again below.
            fl.destroyDrawingCache();
        }
        fl.setDrawingCacheEnabled(false);
    }

    /**
     * Receives the absolute path of the written JPEG; it is invoked only after the write succeeds,
     * never on failure.
     */
    public interface OnImageSavedCallback {
        void onImageSaved(String path);
    }

    // 定義 BitmapCallback 函數式接口
    interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Asynchronous: it returns before the file exists, and the toast, PrefrenceData update and
     * callback happen later on the main thread. The caller supplies the timestamp part of the name
     * through date, and x, y, width and height crop the capture in the view's own coordinates.
     */
    public static void saveImageWithInfo(Activity activity ,PatientModel patientModel, View view, Context context, int x, int y, int width, int height, String date , OnImageSavedCallback callback){

        String fullName = patientModel.get_lastName(false) + "_" + patientModel.get_firstName(false) + "_" + patientModel.get_middleName(false);
        if (fullName.length() <= 1) fullName = context.getString(R.string.full_name);
        String creatTimePath = (patientModel.get_MRN(false) + "_" + fullName + "_" + date).replace(" ", "_");
        // 安全獲取應用私有的文件目錄
        File sdCard = context.getFilesDir();
        File file = new File(sdCard, creatTimePath + ".jpg");

        // 定義處理圖片保存的回調
        BitmapCallback bitmapCallback = bitmap -> {
            try {
                // The crop rectangle must lie inside the captured bitmap; otherwise createBitmap
                // throws IllegalArgumentException, which the catch below logs, and the callback is
                // not invoked.
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                showToast(context, context.getString(R.string.image_saved));
                PrefrenceData.getInstance().saveImage(file.getAbsolutePath());

                // The callback is optional, and a null one is skipped.
                if (callback != null) {
                    callback.onImageSaved(file.getAbsolutePath());
                }
            } catch (Exception e) {
                com.bradatra.utils.Log.e("saveImage", "Error saving image: " + e);
            }
        };

        // 使用 PixelCopy 捕獲畫面
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // The view must already be laid out, because createBitmap throws for a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // getLocationInWindow gives window coordinates, so the copied region matches where the
            // view actually sits on screen rather than starting at the window origin.
            Rect srcRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

            // Copies the pixels the window has rendered in that region; the main-looper Handler
            // makes the result, and therefore the file write, run on the UI thread.
            PixelCopy.request(activity.getWindow(), srcRect, bitmap, copyResult -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    bitmapCallback.onBitmapReady(bitmap);
                } else {
                    // 當 PixelCopy 獲取失敗時使用 View.draw() 生成 Bitmap
                    view.post(() -> {
                        // Fallback when the copy fails: the view hierarchy is redrawn into a
                        // software canvas on the view's message queue.
                        Bitmap fallbackBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(fallbackBitmap);
                        view.draw(canvas);
                        bitmapCallback.onBitmapReady(fallbackBitmap);
                    });
                }
            }, new Handler(Looper.getMainLooper()));
        } else {
            // 直接使用 View.draw() 生成 Bitmap
            view.post(() -> {
                // Before API level 26 there is no PixelCopy, so drawing the view into a canvas is
                // the only capture path.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
                bitmapCallback.onBitmapReady(bitmap);
            });
        }
    }

    /**
     * Synchronously redraws the layout, crops it, and replaces the existing JPEG at path. It does
     * not update PrefrenceData.
     */
    public static void overwriteImageWithInfo(String path, LinearLayout ll, Context context, int x, int y, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(ll.getWidth(), ll.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ll.draw(canvas);
        // The crop happens outside the try, so an out-of-range rectangle throws to the caller
        // instead of being logged.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);

        try {
            // Writing happens only when the old file was actually deleted; a missing file makes
            // delete return false, so nothing is written and no toast appears.
            if(new File(path).delete()){
                File file2 = new File(path);
                FileOutputStream fileOutputStream = new FileOutputStream(file2, false);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                showToast(context,context.getString(R.string.image_saved));
            }
        } catch (Exception e) {
            com.bradatra.utils.Log.e("exp",""+e);
        }
    }

    /**
     * Saves one frame of a multi-frame recording. The name is only the timestamp with
     * milliseconds, so frames saved within the same second still get distinct files. It also
     * refreshes the shared scale ratio used for multi-frame DICOM images.
     */
    public static void saveMultiFrameImageWithInfo(PatientModel patientModel, MultiFrameData multiFrameData, Bitmap newBitmap , Context context, int x, int y, int width, int height){

        // Scale the recorded frames so the longer side matches the configured record size
        int multiFrameRecordSize = Integer.valueOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size"));
        // Scales the longer side to the configured record size: a record size of 512 with width
        // 1024 and height 768 gives 512/1024 = 0.5. A square input uses height, which yields the
        // same value. A non-numeric setting makes Integer.valueOf throw NumberFormatException
        // before the try.
        ratioForMultiFrameDICOMRecordImageSize = width > height? ((float)multiFrameRecordSize/width) : ((float)multiFrameRecordSize/height);

        try {
            String fullName = patientModel.get_lastName(false) + "_" + patientModel.get_firstName(false) + "_" + patientModel.get_middleName(false);
            if (fullName.length() <= 1) fullName = context.getString(R.string.full_name);

            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat fileCreateDate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
            String createTime = fileCreateDate.format(date);
            String creatTimePath = createTime.replace(" ", "_");

            File sdCard = context.getFilesDir();
            File file = new File(sdCard, creatTimePath + ".jpg");

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            //set image path as key ,indicate every frame path
            //set other info are same , just save it once at pos 0
            multiFrameData.addItem(0, file.getAbsolutePath());

            // Slot 4 takes the saved bitmap's height and slot 5 its width, both read from the
            // bitmap actually written; the width and height arguments only feed the ratio above.
            multiFrameData.addItem(4, String.valueOf(newBitmap.getHeight()));
            multiFrameData.addItem(5, String.valueOf(newBitmap.getWidth()));
            PrefrenceData.getInstance().saveImage(file.getAbsolutePath());

        } catch (Exception e) {
            com.bradatra.utils.Log.e("exp",""+e);
        }
    }

    /**
     * Every toast from this class is shown with the short duration.
     */
    private static void showToast(Context c, String str){
        CommonUtils.showToast(c , str ,Toast.LENGTH_SHORT);
    }

    /**
     * Takes epoch milliseconds and stores them as MM/dd/yyyy and 24-hour HH:mm:ss strings in the
     * default time zone of the formatters.
     */
    public static void saveImageTimeDate(long date) {
        Date d = new Date(date);
        String date_f = fDate.format(d);
        String time_f = fTime.format(d);

        PrefrenceData.getInstance().saveTime(time_f);
        PrefrenceData.getInstance().saveDate(date_f);
    }

    /**
     * Keeps the caller's strings as given, with no reformatting, so an edited record can retain
     * its original time and date.
     */
    public static void saveImageReEditTimeDate(String time , String date){

        PrefrenceData.getInstance().saveTime(time);
        PrefrenceData.getInstance().saveDate(date);
    }

    /**
     * Each argument is stored unchanged in its own PrefrenceData slot, and the calls do not depend
     * on one another's order.
     */
    public static void saveReportData(String measureData,String ellipseData,String polygonData,String bladderLeftData,String bladderRightData,String bladderVolumeData,String verticalMeasureData){
        PrefrenceData.getInstance().saveMeasureData(measureData);

        PrefrenceData.getInstance().saveEllipseData(ellipseData);

        PrefrenceData.getInstance().savePolygonData(polygonData);

        PrefrenceData.getInstance().saveBladderLeftData(bladderLeftData);
        PrefrenceData.getInstance().saveBladderRightData(bladderRightData);
        PrefrenceData.getInstance().saveBladderVolume(bladderVolumeData);

        PrefrenceData.getInstance().saveMVerticalMeasure(verticalMeasureData);
    }

    public static void savePixelSpacing(String pixelSpacing){
        PrefrenceData.getInstance().savePixelSpacing(pixelSpacing);
    }

    public static void saveRowAndColumn(String rowsNum,String columnsNum){
        PrefrenceData.getInstance().saveRowsNum(rowsNum);
        PrefrenceData.getInstance().saveColumnsNum(columnsNum);
    }

    public static void saveSSID(String ssid) {
        PrefrenceData.getInstance().saveSSID(ssid);
    }

    public static void saveFrameTime(String frameTime) {
        PrefrenceData.getInstance().saveFrameTime(frameTime);
    }

    public static void saveSeries(String series) {
        PrefrenceData.getInstance().saveSeries(series);
    }

    public static void saveAccessionNumber(String accessionNumber){
        PrefrenceData.getInstance().saveAccessionNumber(accessionNumber);
    }
    /**
     * In PW mode the PW text goes into a .txt file beside the image, and its path is recorded. The
     * other listed modes store "N", while the default branch stores nothing, so any earlier value
     * stays.
     */
    public static void savePWInfo(Probe.EnumMode currentMode,
                                  String measureImagePath,
                                  String PWInfoStr) {
        switch (currentMode) {
            case MODE_PW:
                // Every ".jpg" in the path is removed before ".txt" is appended, so "/d/a.jpg"
                // becomes "/d/a.txt".
                File file = new File(measureImagePath.replace(".jpg", "") + ".txt");
                try {
                    // Opened in append mode, so repeated calls for the same image accumulate text
                    // in one file instead of replacing it.
                    OutputStreamWriter osw = new OutputStreamWriter(
                            new FileOutputStream(file, true));
                    try {
                        osw.write(PWInfoStr);
                    } finally {
                        osw.close();
                    }
                    // The path is recorded only after the write and close succeed; an IOException
                    // skips it.
                    PrefrenceData.getInstance().savePWInfo(file.getAbsolutePath());
                } catch (IOException e) {
                    com.bradatra.utils.Log.e("Exception", "File write failed: " + e.toString());
                }
                break;
            case MODE_B:
            case MODE_M:
            case MODE_C:
            case MODE_PD:
                PrefrenceData.getInstance().savePWInfo("N");
                break;
            default:
                break;
        }
    }

    /**
     * Only a live, non-frozen B-mode image gets a base-map copy written as "<image>_basemap.jpg",
     * for example "/d/a.jpg" to "/d/a_basemap.jpg". Frozen B mode and the other listed modes store
     * "N".
     */
    public static void saveReviewReEditImage(Probe.EnumMode currentMode,
                                             String measureImagePath,
                                             Bitmap finalReportBitmap ,
                                             boolean isFreeze) {
        switch (currentMode) {
            case MODE_PW:
            case MODE_PD:
            case MODE_M:
            case MODE_C:
                PrefrenceData.getInstance().saveReviewReEditImage("N");
                break;
            case MODE_B:
                if (isFreeze) {
                    PrefrenceData.getInstance().saveReviewReEditImage("N");
                } else {
                    try {
                        File file = new File(measureImagePath.replace(".jpg", "") + "_basemap" + ".jpg");
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        finalReportBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();

                        PrefrenceData.getInstance().saveReviewReEditImage(file.getAbsolutePath());
                    } catch (IOException e) {
                        com.bradatra.utils.Log.e("Exception", "File write failed: " + e.toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike saveReviewReEditImage, this writes to measureImagePath itself, so the caller must
     * pass the full target path. Writing happens only for non-frozen B mode after the old file is
     * deleted.
     */
    public static void overwriteReviewReEditImage(Probe.EnumMode currentMode,
                                                  String measureImagePath,
                                                  Bitmap finalReportBitmap ,
                                                  boolean isFreeze) {
        switch (currentMode) {
            case MODE_B:
                try {
                    // Because of short-circuit evaluation, a frozen image is never deleted; the
                    // file is removed only when it is about to be rewritten.
                    if (!isFreeze && new File(measureImagePath).delete()) {
                        File file = new File(measureImagePath);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        finalReportBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    com.bradatra.utils.Log.e("Exception", "File write failed: " + e.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the objects as one JSON array in list order in "<image>.json", overwriting any
     * earlier file. An empty list writes "[]". Frozen B mode and the other listed modes store "N".
     */
    public static void saveReviewReEditInfo(Probe.EnumMode currentMode,
                                            String measureImagePath,
                                            ArrayList<JSONObject> infoArray ,
                                            boolean isFreeze) {
        switch (currentMode) {
            case MODE_PW:
            case MODE_PD:
            case MODE_M:
            case MODE_C:
                PrefrenceData.getInstance().saveReviewReEditInfo("N");
                break;
            case MODE_B:
                if (isFreeze) {
                    PrefrenceData.getInstance().saveReviewReEditInfo("N");
                } else {
                    try {
                        File file = new File(measureImagePath.replace(".jpg", "") + ".json");
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < infoArray.size(); i++) {
                            JSONObject jsonObject = infoArray.get(i);
                            jsonArray.put(jsonObject);
                        }
                        OutputStreamWriter osw = new OutputStreamWriter(
                                new FileOutputStream(file));
                        try {
                            osw.write(jsonArray.toString());
                        } finally {
                            osw.close();
                        }

                        PrefrenceData.getInstance().saveReviewReEditInfo(file.getAbsolutePath());
                    } catch (IOException e) {
                        com.bradatra.utils.Log.e("Exception", "File write failed: " + e.toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same mode and freeze rules as the overwrite of the image, with measureImagePath used
     * directly as the JSON file path and PrefrenceData left unchanged.
     */
    public static void overwriteReviewReEditInfo(Probe.EnumMode currentMode,
                                                 String measureImagePath,
                                                 ArrayList<JSONObject> infoArray ,
                                                 boolean isFreeze) {
        switch (currentMode) {
            case MODE_B:
                try {
                    if (!isFreeze && new File(measureImagePath).delete()) {
                        File file = new File(measureImagePath);
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < infoArray.size(); i++) {
                            JSONObject jsonObject = infoArray.get(i);
                            jsonArray.put(jsonObject);
                        }
                        OutputStreamWriter osw = new OutputStreamWriter(
                                new FileOutputStream(file));
                        osw.write(jsonArray.toString());
                        osw.close();
                    }
                } catch (IOException e) {
                    com.bradatra.utils.Log.e("Exception", "File write failed: " + e.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps every other system-UI flag already set on the decor view and toggles only the
     * sticky-immersive, fullscreen and hide-navigation bits.
     */
    public static void setFullScreen(Activity activity,boolean isLand) {
        int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();

        final int flags;

        flags =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Clear the immersive, status bar and navigation bar hiding flags
        uiOptions &= ~flags;

        // Hide status bar and nav bar in sticky immersive mode when requested
        if(isLand) {
            uiOptions |= flags;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

    }

    /**
     * Snapshots the view's drawing cache and hands the bitmap to a fresh SaveImageNInfo with the
     * fixed arguments 1 and 0, then switches caching off again.
     */
    public static void saveParameterAndImage(Context context, View v) {

        Bitmap b;
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        b = v.getDrawingCache();
        new SaveImageNInfo().saveBitmapAndParameter(context, 1, 0, b);

        v.setDrawingCacheEnabled(false);
    }

    /**
     * Returns a new bitmap the size of the source: the source is drawn at full size, then the
     * body-mark bitmap is drawn at the left edge with its bottom edge aligned to the source's
     * bottom. Neither input is modified.
     */
    public static Bitmap saveBitmapAndBodyMark(Context context, Bitmap bookmarkBitmap,Bitmap sourceBitmap) {
        Bitmap dest = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Rect srcR = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Rect desR = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Canvas canvas = new Canvas(dest);
        //bookmark text paint
        Paint paint_text = new Paint();
        paint_text.setColor(Color.WHITE);
        paint_text.setTextAlign(Paint.Align.LEFT);
        int txtSize = (int) context.getResources().getDimension(R.dimen.export_txt_margin);
        paint_text.setTextSize(txtSize);
        //draw location
        Point text_P = new Point();
        text_P.x = 0;
        text_P.y = 0;

        canvas.drawBitmap(sourceBitmap, srcR, desR, paint);
        // For a 800x600 source and a 200x100 mark, the mark is drawn at (0, 500); a mark taller
        // than the source gets a negative y and loses its top.
        canvas.drawBitmap(bookmarkBitmap, 0, (sourceBitmap.getHeight() - bookmarkBitmap.getHeight()), paint);
        return dest;
    }

    /**
     * Renames image files whose stored paths carry the old patient prefix and returns all entries
     * joined by commas, in input order. Index 0 of each info array is the MRN and indexes 1 to 3
     * are the name parts. An entry whose file is missing, whose target already exists or whose
     * rename fails keeps its old path.
     */
    public static String renameDBPath(Context context,List<String> oldPathArrayList,String [] oldInfo,String[] newInfo){

        String newPathDB = "";

        // Working on a copy keeps the original list available for locating each old file while the
        // copy collects the new paths.
        List<String> newPathArrayList = new ArrayList<String>(oldPathArrayList);

        // Replace the old "MRN_fullName_" prefix of each stored path with the new one
        String oldFullName = oldInfo[1] + "_" + oldInfo[2] + "_" + oldInfo[3];

        if (oldFullName.length() <= 1){
            oldFullName = context.getString(R.string.full_name);
        }

        // The leading slash anchors the match at the start of a file-name segment; old info
        // {"7","A","B","C"} gives "/7_A_B_C_".
        String oldPath = "/" + oldInfo[0] + "_" + oldFullName + "_";
        String oldPath_Ex = oldPath.replace(" ", "_");

        String newFullName = newInfo[1] + "_" + newInfo[2] + "_" + newInfo[3];

        if (newFullName.length() <= 1){
            newFullName = context.getString(R.string.full_name);
        }
        String newPath = "/" + newInfo[0] + "_" + newFullName + "_";
        String newPath_Ex = newPath.replace(" ", "_");
        for (int i = 0; i < newPathArrayList.size(); i++) {
            // The underscored prefix is tried first; the raw prefix below only differs, and can
            // only match, when a name part contains a space.
            if(newPathArrayList.get(i).contains(oldPath_Ex)) {
                String newFilePath = newPathArrayList.get(i).replace(oldPath_Ex, newPath_Ex);
                File oldFile = new File(oldPathArrayList.get(i));
                File newFile = new File(newFilePath);
                Log.d(LelJNI.DEBUG_TAG, "renameDBPath f1: " + oldFile.getAbsolutePath());
                Log.d(LelJNI.DEBUG_TAG, "renameDBPath f2: " + newFile.getAbsolutePath());
                Log.d(LelJNI.DEBUG_TAG, "renameDBPath f1.exists(): " + oldFile.exists() + "renameDBPath f2.exists(): " + newFile.exists());
                if (oldFile.exists() && !newFile.exists()) {
                    if (!oldFile.renameTo(newFile)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail: " + oldFile);
                    } else {
                        newPathArrayList.set(i, newFilePath);
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success: " + newFile);
                    }
                }
            } else if(newPathArrayList.get(i).contains(oldPath)){
                String newFilePath = newPathArrayList.get(i).replace(oldPath, newPath_Ex);
                File oldFile = new File(oldPathArrayList.get(i));
                File newFile = new File(newFilePath);
                if (oldFile.exists() && !newFile.exists()) {
                    if (!oldFile.renameTo(newFile)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail1: " + oldFile.getAbsolutePath());
                    } else {
                        newPathArrayList.set(i, newFilePath);
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success1: " + newFile.getAbsolutePath());
                    }
                }
            } else if(!newPathArrayList.get(i).equals("N") && !oldPathArrayList.get(i).contains(";")){
                File oldFile = new File(oldPathArrayList.get(i));
                String[] name = oldFile.getName().split("_");
                String newName = "";
                // "/d/9_P_Q_t1_t2.jpg" keeps "t1_t2.jpg", and "/d/9_P_Q_t1_t2_basemap.jpg" keeps
                // "t1_t2_basemap.jpg"; with new info {"7","A","B","C"} the first becomes
                // "/d/7_A_B_C_t1_t2.jpg".
                if(name[name.length - 1].equals("basemap.jpg")) {
                    newName = name[name.length - 3] + "_" + name[name.length - 2] + "_" + name[name.length - 1];
                }else{
                    newName = name[name.length - 2] + "_" + name[name.length - 1];
                }
                // getParent has no trailing separator, and the new prefix supplies the slash.
                String newFilePath = oldFile.getParent() + newPath_Ex + newName;
                File newFile = new File(newFilePath);
                if (oldFile.exists() && !newFile.exists()) {
                    if (!oldFile.renameTo(newFile)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail3: " + oldFile.getAbsolutePath());
                    } else {
                        newPathArrayList.set(i, newFilePath);
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success3: " + newFile.getAbsolutePath());
                    }
                }
            }
            Log.d(LelJNI.DEBUG_TAG, "renameDBPath: " + newPathArrayList.get(i));
            // The first entry is added without a leading comma; each later one is preceded by a
            // comma.
            newPathDB = newPathDB.length() > 0 ? newPathDB.concat(",").concat(newPathArrayList.get(i)):newPathArrayList.get(i);
        }
        Log.d(LelJNI.DEBUG_TAG, "renameDBPath newPathDB: " + newPathDB);
        return newPathDB;
    }

    /**
     * Looks for the patient folder named MRN_fullName under the storage folder and renames the
     * matching files inside it, but the folder itself keeps its name. It returns true whenever an
     * old folder is found, even if individual file renames fail.
     */
    public static boolean renameExternalDirAndFile(Context context,String[] oldInfo,String[] newInfo) {
        boolean isChangeSuccess = false;
        String oldFullName = oldInfo[1] + "_" + oldInfo[2] + "_" + oldInfo[3];
        if (oldFullName.length() <= 1){
            oldFullName = context.getString(R.string.full_name);
        }

        String old_Path_with_random = oldInfo[0] + "_" + oldFullName;
        String old_Path_with_random_Ex = old_Path_with_random.replace(" ", "_");
        String newFullName = newInfo[1] + "_" + newInfo[2] + "_" + newInfo[3];
        if (newFullName.length() <= 1){
            newFullName = context.getString(R.string.full_name);
        }
        String new_Path_with_random = newInfo[0] + "_" + newFullName;
        String new_Path_with_random_Ex = new_Path_with_random.replace(" ", "_");
        File dir = new File(CommonUtils.getLelStoragePath(),context.getString(R.string.folder_name));
        if (dir.exists()) {
            File dir1 = new File(dir, old_Path_with_random);
            File dir2 = new File(dir, old_Path_with_random_Ex);
            if(dir1.exists() || dir2.exists()){

                // The underscored folder is preferred; when the names contain no spaces, both File
                // objects point to the same folder.
                if(dir2.exists()){
                    filesRename(dir2,old_Path_with_random,old_Path_with_random_Ex,new_Path_with_random_Ex);
                }else if(dir1.exists()){
                    filesRename(dir1,old_Path_with_random,old_Path_with_random_Ex,new_Path_with_random_Ex);
                }

                isChangeSuccess = true;
            }
        }

        return isChangeSuccess;
    }

    /**
     * Walks the folder recursively, descending into subfolders without renaming them. Each file
     * whose name contains the underscored old prefix, or otherwise the raw one, is renamed with
     * the new underscored prefix. Files matching neither are skipped, and a rename is skipped when
     * the target name already exists.
     */
    private static void filesRename(File dir1,String old_Path_with_random,String old_Path_with_random_Ex,String new_Path_with_random_Ex){

        File[] f1 = dir1.listFiles();
        String newfilePath = "";
        for (File file : f1) {

            if(!file.isDirectory()) {
                // newfilePath is reassigned in both matching branches before each use, so a value
                // from an earlier file never leaks into a later one.
                if (file.getName().contains(old_Path_with_random_Ex)) {
                    newfilePath = file.getName().replace(old_Path_with_random_Ex, new_Path_with_random_Ex);
                } else if (file.getName().contains(old_Path_with_random)) {
                    newfilePath = file.getName().replace(old_Path_with_random, new_Path_with_random_Ex);
                } else {
                    continue;
                }

                File oldFile = file;
                File newFile = new File(oldFile.getParent(), newfilePath);
                if (!newFile.exists()) {
                    if (!oldFile.renameTo(newFile)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail: " + oldFile);
                    } else {

                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success: " + newFile);
                    }
                }

            }else{

                filesRename(file,old_Path_with_random,old_Path_with_random_Ex,new_Path_with_random_Ex);

            }

        }
    }

}
