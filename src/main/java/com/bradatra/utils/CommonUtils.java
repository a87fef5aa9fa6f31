package com.bradatra.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UserSettingsActivity;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonUtils {
    /**
     * The toast currently on screen, kept so showToast can cancel it before showing the next one;
     * rapid calls therefore replace the message instead of queuing several.
     */
    private static Toast mToast = null;
    /**
     * Context carrying the language picked by setLocale_lel; getStringCU reads every string
     * through it, so it stays null, and getStringCU cannot be used, until setLocale_lel has run
     * once.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context mContextLang;
    /**
     * init static variable
     */
    private static SaveImageNInfo saveImageInfo = new SaveImageNInfo();
    /**
     * Listeners stored by the init methods; one of each kind is kept, a later registration
     * replaces the earlier one, and every use below checks for null so exports still run without
     * any listener.
     */
    private static ToastCallback toastCallback;
    private static ShareCallback shareCallback;
    private static MultiSelectionCallback multiSelectionCallback;
    /**
     * Language id last applied by an init call of loadLanguageSetting; comparing against it lets
     * repeated init calls skip reapplying the same language.
     */
    private static String userLanguageStr = "";
    private static boolean toggleExport = true;
    /**
     * Selects the destination for every export helper: false writes under the Documents folder,
     * true writes into the document tree held in pickedDir. setExportCustomPermission turns it on
     * together with pickedDir, and the custom branches dereference pickedDir without a check.
     */
    public static boolean toggleExportCustomPath = false;
    /**
     * Absolute paths of files written by exportPic and exportVideo in local mode, added even when
     * the write failed; exportUserFiles clears it at the start of each picture run and hands it to
     * the share callback.
     */
    private static ArrayList<String> shareFilePaths = new ArrayList<>();
    /**
     * Default pattern for getDateNow; it yields six number fields from year down to seconds joined
     * by underscores, which keeps the result usable inside file names.
     */
    public static String PATTERN_STANDER = "yyyy_MM_dd_HH_mm_ss";
    /**
     * Root of the user-picked document tree; writeFileToCustomPath builds the app folder, the
     * patient folder and each file document beneath it.
     */
    public static DocumentFile pickedDir = null;
    /**
     * Written into DICOM slot 14 when it holds non-blank text; otherwise the export puts "1"
     * there.
     */
    public static String examTime = "";
    /**
     * dicomDir and dicomName are set as side effects of exportDicom and exportMultiDicom;
     * exportUserFiles and exportMultiFrameDICOM read dicomName right after those calls to label
     * the result line, and dicomDir is only updated in local mode.
     */
    private static String dicomDir = "";
    private static String dicomName = "";
    /**
     * exportMultiPWInfo sets it on success and on failure alike; exportMultiFrameDICOM reads it to
     * copy the collected text into the custom tree.
     */
    private static String multiPWInfoPath = ""; // path of the last exported multi-frame PW info file
    /**
     * Length of the tmp_data array handed to LelSetDICOM; exportUserFiles and
     * exportMultiFrameDICOM fill slots 0 to 27, so adding a slot means raising this count as well.
     */
    private static int patientDataSize = 28;
    /**
     * When true, single-frame DICOM export with dicomRadio 0 skips the PW text and the result line
     * for that image.
     */
    public static boolean saveImage = false;
    // 1 when the DICOM tag processing flavor setting is on
    private static int outputType = 0;
    /**
     * Series codes in export order: exportUserFiles makes one pass per code, so DICOM files come
     * out grouped by series, codes 1 to 5 first and 100 last; an entry whose series code is not
     * listed is never written as DICOM.
     */
    private static int[] modeCode = new int[]{1,2,3,4,5,100};

    //                            Export
    //============================================================================================
    @SuppressLint("DefaultLocale")
    private static void saveImage2Storge(Context context, Bitmap bitmap, String Modetag, String filename) {
        File mPath = new File(getLelStoragePath(), context.getString(R.string.folder_name));
        if (!mPath.exists()) {
            if (!mPath.mkdir()) {
                return;
            }
        }
        File mPathDir = new File(mPath, Modetag);
        if (!mPathDir.exists()) {
            if (!mPathDir.mkdir()) {
                return;
            }
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(mPathDir.getAbsoluteFile() + File.separator + filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text before the first ';', which for a multi-frame entry is the first frame's
     * value: "a;b;c" gives "a", and text without ';' comes back unchanged.
     */
    private static String displayImageInfo(String str) {
        if (str.contains(";")) {
            String[] array = str.split(";");
            return array[0];
        }
        return str;
    }

    /**
     * Export patient information of image to PV
     *
     * @param context     calling application's Context
     * @param imageDCMObj An image DICOM object which is constructed in Viewer framework
     * @param pm          The passed-in patient information
     */
    @SuppressLint("DefaultLocale")
    public static void exportUserFiles(Context context, Probe imageDCMObj, PatientModel pm, int exportType, boolean exportVideo, boolean isSkipFrame, int dicomRadio) {
        // exportType 3 and 4 take the DICOM branch below; any other value takes the picture branch
        // and is passed on to exportPic as its format code (0 JPEG, 1 PNG, 2 BMP). Both branches
        // report through the callbacks, not through a return value.
        Log.d("", "exportUserFiles with pm.patient id = " + pm.get_patientId());
        String name = pm.get_lastName(false) + "_" +
                pm.get_firstName(false) + "_" +
                pm.get_middleName(false);
        if (name.length() <= 1) {
            name = context.getString(R.string.full_name);
        }
        // Subfolder name used for every file of this patient, MRN first: MRN "7" with last, first
        // and middle names "L", "F", "M" gives "7_L_F_M"; the helpers replace spaces with
        // underscores before creating the folder.
        final String exportDir = pm.get_MRN(false) + "_" + name;
        Log.d("", "exportUserFiles String exportDir =  pm.get_MRN()+ \"_\" +name ;");
        // Argument block for LelSetDICOM: slots 0 to 3 hold patient identity and stay fixed for
        // the whole run, while the remaining slots are rewritten for each image before its write.
        String[] tmp_data = new String[patientDataSize];

        tmp_data[0] = pm.get_MRN(false);
        tmp_data[1] = pm.get_firstName(false);
        tmp_data[2] = pm.get_lastName(false);
        tmp_data[3] = pm.get_birthday(false);

        // Cleared so that the share callback receives only the files written by this run.
        shareFilePaths.clear();

        if (exportType != 3 && exportType != 4) {
            // The patient record stores parallel comma-separated lists with one entry per capture;
            // the date and time lists carry one extra leading entry, so capture j reads position j
            // + 1 in them.
            String[] imagePaths = pm.get_imagePath().split(",");
            String[] timePaths = pm.get_time().split(",");
            String[] datePaths = pm.get_date().split(",");

            String mrnTmp = pm.get_MRN(false);
            String lastNameTmp = pm.get_lastName(false);
            String firstNameTmp = pm.get_firstName(false);
            String middleNameTmp = pm.get_middleName(false);

            // Show progress bar if files is going to export
            if (null != toastCallback)
                toastCallback.onShowingProgress(true);
            // Integer percent per capture, e.g. 3 captures give 33; the captures report 33 and 66
            // and the last one reports 100, so the bar still ends full despite the rounding.
            int progressStep = 100 / imagePaths.length;
            String filePathString;
            String folderPathString;
            // filePathString feeds only the summary header; in custom mode it shows the path part
            // of the tree URI, not a file system path.
            if (toggleExportCustomPath) {
                filePathString = pickedDir.getUri().getPath() + "/" + context.getString(R.string.folder_name) + "/" + exportDir + "/";
                folderPathString = pickedDir.getUri().getPath() + "/" + context.getString(R.string.folder_name);
            } else {
                filePathString = getLelStoragePath() + "/" + context.getString(R.string.folder_name) + "/" + exportDir + "/";
                folderPathString = getLelStoragePath() + "/" + context.getString(R.string.folder_name);
            }
            // Summary text: a header naming the target folder, followed by one line per file
            // appended by the loop.
            StringBuilder sb = new StringBuilder(context.getString(R.string.export_file) + ":" + filePathString);
            for (int j = 0; j < imagePaths.length; j++) {
                String imagePath = imagePaths[j];
                // The date and time lists begin with the exam's own entry.
                String date = datePaths[j + 1];
                String time = timePaths[j + 1];

                // For a multi-frame entry only the first frame's file, date and time are used, so
                // the picture export writes one image per entry.
                if (imagePath.contains(";"))
                    imagePath = imagePath.split(";")[0];
                if (date.contains(";"))
                    date = date.split(";")[0];
                if (time.contains(";"))
                    time = time.split(";")[0];

                // Videos are copied only when exportVideo is set and never advance the progress
                // bar.
                if (imagePath.endsWith(".mp4")) {
                    if (exportVideo) {
                        String videoResult = exportVideo(context, exportDir, imagePath);
                        if (videoResult.length() > 1)
                            sb.append("\n").append(videoResult);
                    }
                } else {
                    // Progress for capture j is (j + 1) times the step: with 4 captures it goes
                    // 25, 50, 75 and then 100 for the last one.
                    if (toastCallback != null) {
                        if (j != imagePaths.length - 1)
                            toastCallback.onSetProgress((j + 1) * (progressStep), j, imagePaths.length);
                        else
                            toastCallback.onSetProgress(100, j, imagePaths.length);
                    }
                    // Despite their names, imageName holds the first date value and imageTimeDate
                    // the first time value.
                    String imageName = displayImageInfo(date);
                    String imageTimeDate = displayImageInfo(time);
                    // Caption text handed to exportPic: date "d", time "t", names "L", "F", "M"
                    // and MRN "7" give "d, t,L F M,7".
                    String picResult = exportPic(context, exportDir, imagePath, exportType, imageName + ", " + imageTimeDate + "," + lastNameTmp + " " + firstNameTmp + " " + middleNameTmp + "," + mrnTmp);
                    if (picResult.length() > 1)
                        sb.append("\n").append(picResult);
                }
            }
            // The progress bar is hidden before the summary toast, and both happen only when a
            // toast listener is registered.
            if (toastCallback != null) {
                toastCallback.onShowingProgress(false);
                toastCallback.onToastShowing(sb.toString());
            }
            // Only local-mode exports add paths, so in custom mode the share callback receives an
            // empty list.
            if (shareCallback != null)
                shareCallback.onShareFilePath(shareFilePaths);

            // onDoneMessage gets the export root folder, not the patient subfolder.
            if (multiSelectionCallback != null)
                multiSelectionCallback.onDoneMessage(folderPathString);
        } else {
            String filePathString;
            String folderPathString;
            if (toggleExportCustomPath) {
                filePathString = pickedDir.getUri().getPath() + "/" + context.getString(R.string.folder_name) + "/" + exportDir + "/";
                folderPathString = pickedDir.getUri().getPath() + "/" + context.getString(R.string.folder_name);
            } else {
                filePathString = getLelStoragePath() + "/" + context.getString(R.string.folder_name) + "/" + exportDir + "/";
                folderPathString = getLelStoragePath() + "/" + context.getString(R.string.folder_name);
            }
            StringBuilder sb = new StringBuilder(context.getString(R.string.export_file) + ":" + filePathString);
            Probe.resetDICOM("");

            // Same parallel lists as above plus the DICOM ones; pixel spacing entries have the
            // form "x_y", and a multi-frame entry joins the per-frame values of each list with
            // ';'. Every list is indexed by capture position, so all of them need the same number
            // of entries.
            String[] pixelSpacingPaths = pm.get_pixelSpacing().split(",");
            String[] imagePaths = pm.get_imagePath().split(",");
            String[] timePaths = pm.get_time().split(",");
            String[] datePaths = pm.get_date().split(",");
            String[] ssidPaths = pm.get_ssid().split(",");
            String[] frameTimePaths = pm.get_frameTime().split(",");
            String[] seriesPaths = pm.get_series().split(",");
            String[] accessionNumberPaths = pm.get_accessionNumber().split(",");
            String[] pwInfoPaths = pm.get_pwInfoPath().split(",");

            if (examTime.trim().length() > 0) {
                tmp_data[14] = examTime;
            }
            else {
                tmp_data[14] = "1";
            }

            // First pass over the captures: it copies videos, counts multi-frame entries in
            // multiFrameCnt, and counts in imageCnt the entries whose first pixel spacing
            // getDICOMFeatureType rejects; both counts size the image cycle used in the second
            // pass.
            int imageCnt = 0;
            int multiFrameCnt = 0;
            for (int index = 0; index < pixelSpacingPaths.length; ++index) {
                String imagePath = imagePaths[index];
                // Videos are handled in this first pass, so in the DICOM branch their lines lead
                // the summary.
                if (imagePath.endsWith(".mp4")) {
                    if (exportVideo) {
                        String videoResult = exportVideo(context, exportDir, imagePath);
                        if (videoResult.length() > 1)
                            sb.append("\n").append(videoResult);
                    }
                }
                if (imagePaths[index].contains(";")) {
                    ++multiFrameCnt;
                }
                if (!imageDCMObj.getDICOMFeatureType(displayImageInfo(pixelSpacingPaths[index]))) {
                    ++imageCnt;
                }
            }
            String dicomPath;
            // Reset once per run, not once per capture.
            dicomName = "";
            int dicomResult;
            int imageTypeCount = 0;
            SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // Second pass: the outer loop walks modeCode, the inner loop walks all captures, and
            // each capture is written only in the pass whose code equals its series, so output
            // follows modeCode order instead of capture order.
            for (int index = 1; index <= modeCode.length; ++index)
                for (int imagePathsIndex = 0; imagePathsIndex < imagePaths.length; ++imagePathsIndex) {
                    // A multi-frame entry is matched on its first frame's series and then written
                    // frame by frame by exportMultiFrameDICOM; a non-numeric series value makes
                    // Integer.valueOf throw NumberFormatException, which nothing here catches.
                    if (imagePaths[imagePathsIndex].contains(";")) {
                        if (Integer.valueOf(seriesPaths[imagePathsIndex].split(";")[0]).intValue() == modeCode[index - 1]) {
                            exportMultiFrameDICOM(context, imageDCMObj, pm, tmp_data, imagePathsIndex, isSkipFrame, exportDir, sb, sharedPreferences);
                        }
                    } else {
                        String imagePath = imagePaths[imagePathsIndex];
                        String imagePixelSpacingPath = pixelSpacingPaths[imagePathsIndex];
                        String imagePixelSpacingPathArray[] = imagePixelSpacingPath.split("_");
                        // Only single-frame captures accepted by getDICOMFeatureType become DICOM
                        // files; the others are passed over in every pass.
                        if (imageDCMObj.getDICOMFeatureType(imagePixelSpacingPath) == true)
                        {
                            int total = imagePaths.length;
                            // Outside dicomRadio 1, imageTypeCount runs 1, 2, ..., N-1 and wraps
                            // to 0, where N is the capture count minus imageCnt and multiFrameCnt:
                            // N = 3 gives 1, 2, 0. It advances for every accepted capture in every
                            // pass, before the series test, so the value a capture receives
                            // follows its position in the whole list rather than within its
                            // series.
                            if (dicomRadio != 1)
                            {
                                if (imageTypeCount == imagePaths.length - imageCnt - multiFrameCnt - 1) {
                                    imageTypeCount = 0;
                                } else {
                                    imageTypeCount++;
                                }
                            }
                            if (Integer.valueOf(seriesPaths[imagePathsIndex]).intValue() != modeCode[index - 1]) {
                                continue;
                            } else { //Once reaching here, then imagePath is single.
                                // The date and time lists begin with the exam's own entry.
                                tmp_data[4] = timePaths[imagePathsIndex + 1]; // series time
                                tmp_data[5] = datePaths[imagePathsIndex + 1]; // series date
                                // Only the first character of the sex field is passed; an empty
                                // sex field makes substring throw StringIndexOutOfBoundsException.
                                tmp_data[6] = pm.get_sex().substring(0, 1);
                                tmp_data[7] = ssidPaths[imagePathsIndex]; // series sequence
                                {
                                    Bitmap bmp = readImgFromDir(context, imageDCMObj, exportDir, imagePath);
                                    // Scale that fits the longer side to the resolution setting;
                                    // the pixel spacing is divided by it so each pixel of the
                                    // smaller image covers more distance. A 1200 by 800 capture at
                                    // a 900 limit gives 0.75, and spacing "0.3_0.6" becomes
                                    // roughly "0.4\0.8", the backslash separating the two DICOM
                                    // values.
                                    float percentage = getResizeRatio(context, bmp);
                                    String newImagePixelSpacing = (Float.parseFloat(imagePixelSpacingPathArray[0]) / percentage) + "\\" + (Float.parseFloat(imagePixelSpacingPathArray[1]) / percentage);
                                    tmp_data[8] = newImagePixelSpacing;

                                    Matrix matrix = new Matrix();
                                    matrix.postScale(percentage, percentage);
                                    // The bitmap is resized to the truncated products, e.g. 1200
                                    // by 800 at 0.75 becomes 900 by 600; a scale of 1 keeps the
                                    // size.
                                    Bitmap bmpSrc = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * percentage), (int) (bmp.getHeight() * percentage), true);
                                    // dicomRadio 0 writes one DICOM file per capture, each named
                                    // with "_" and its imageTypeCount appended, and passes index 0
                                    // of a total of 1 to LelSetDICOM.
                                    if (dicomRadio == 0) {
                                        tmp_data[9] = "0";
                                        tmp_data[10] = "";
                                        tmp_data[11] = "";
                                        // Only the last accession number in the list goes into the
                                        // file, whatever position the capture has.
                                        tmp_data[12] = accessionNumberPaths[accessionNumberPaths.length - 1];
                                        tmp_data[13] = pm.get_stationName();
                                        tmp_data[15] = pm.get_referring_physician_name();
                                        tmp_data[16] = pm.get_referring_record();
                                        tmp_data[17] = pm.get_indication();
                                        tmp_data[18] = pm.get_scheduledStationName();
                                        tmp_data[19] = pm.get_study_description();
                                        tmp_data[20] = pm.get_performedBy();
                                        tmp_data[21] = pm.get_middleName(false);
                                        tmp_data[22] = pm.get_full_name();
                                        tmp_data[23] = pm.get_study_instance_uid();
                                        tmp_data[24] = pm.get_study_id();
                                        tmp_data[25] = pm.get_specific_character_set();
                                        tmp_data[26] = pm.get_institutionName();
                                        tmp_data[27] = pm.get_scheduledProcedureStepDescription();
                                        // exportDicom returns the path to write and leaves the
                                        // displayed name in dicomName; in custom mode the path
                                        // points to a temporary file directly in the Documents
                                        // folder.
                                        dicomPath = exportDicom(context, imagePath, exportDir, "_" + imageTypeCount);
                                        // With saveImage set, the unscaled bitmap and unscaled
                                        // spacing go to LelSetDICOM with a final argument of 1,
                                        // and no PW text or summary line is produced.
                                        if ( saveImage == true ) {
                                            tmp_data[8] = imagePixelSpacingPathArray[0] + "\\" + imagePixelSpacingPathArray[1];
                                            imageDCMObj.LelSetDICOM(bmp, tmp_data, 0, 1, dicomPath, 1);
                                        } else {
                                            // Read for each capture, so a change of the setting
                                            // takes effect on the next write.
                                            int isDICOMTagFlavor = sharedPreferences.getBoolean("SETTINGS_DICOM_TAG_PROCESSING_FLAVOR", false) ? 1:0;
                                            outputType = isDICOMTagFlavor;
                                            dicomResult = imageDCMObj.LelSetDICOM(bmpSrc, tmp_data, 0, 1, dicomPath, isDICOMTagFlavor);
                                            // In tag-flavor mode each tag of
                                            // CommonId.dicomTagDictionary is logged with the value
                                            // LelGetOutputDICOMTagInfo returns, and the whole
                                            // export then ends: later captures, the summary dialog
                                            // and onDoneMessage are all skipped.
                                            if ( outputType == 1) {
                                                for (Map.Entry<String, String> entry : CommonId.dicomTagDictionary.entrySet()) {
                                                    String key = entry.getKey();
                                                    String value = entry.getValue();
                                                    Log.d("", key+" = "+imageDCMObj.LelGetOutputDICOMTagInfo (value));
                                                }
                                                return;
                                            }
                                            // The PW text is placed beside the DICOM path as that
                                            // path plus ".txt"; captures without PW data produce
                                            // no line.
                                            String pwInfoResult = exportSinglePWInfo(context, pwInfoPaths[imagePathsIndex], dicomPath, exportDir);
                                            if (dicomName.length() > 1) {
                                                // A result of 1 counts as success; in custom mode
                                                // the finished temporary file is copied into the
                                                // tree under dicomName and deleted once the copy
                                                // succeeds, while a failed copy yields a
                                                // storage-full or export-failed line. Any other
                                                // result is listed with its error code and the file
                                                // name.
                                                if (dicomResult == 1) {
                                                    // 成功
                                                    if (toggleExportCustomPath) {
                                                        try {
                                                            File fileTmp = new File (dicomPath);
                                                            copyFileToCustomPathUsingFileChannels(fileTmp, writeFileToCustomPath(dicomName, exportDir.replace(" ", "_"), pickedDir, 4, context), context); //DICOM index = 4
                                                            fileTmp.delete();
                                                            sb.append("\n" + dicomName);
                                                        } catch (IOException e) {
                                                            Log.e("Export", "IOException: " + e.getMessage());
                                                            if (isStorageFull(e)) {
                                                                sb.append("\n" + context.getString(R.string.ioexception_storage_full) + " " + dicomName);
                                                            } else {
                                                                sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + dicomName);
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e("Export", "Exception: " + e.getMessage());
                                                            sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + dicomName);
                                                        }
                                                    }
                                                    else {
                                                        sb.append("\n" + dicomName);
                                                    }
                                                } else {
                                                    // failed to export DICOM
                                                    sb.append("\n(" + "Failed, ErrorCode = " + String.valueOf(dicomResult)+")" + dicomName );
                                                }
                                            }
                                            if (pwInfoResult.length() > 1){
                                                sb.append("\n" + pwInfoResult);
                                            }
                                        }
                                    } else if (dicomRadio == -1) {
                                        // dicomRadio -1 passes the running imageTypeCount and a
                                        // total of the capture count minus imageCnt to
                                        // LelSetDICOM, all with one unsuffixed path, and reports
                                        // the file only when the cycle returns to 0. For any other
                                        // dicomRadio, such as 1, single-frame captures write
                                        // nothing.
                                        tmp_data[9] = "0";
                                        tmp_data[10] = "";
                                        tmp_data[11] = "";
                                        tmp_data[12] = accessionNumberPaths[accessionNumberPaths.length - 1];
                                        tmp_data[13] = pm.get_stationName();
                                        tmp_data[15] = pm.get_referring_physician_name();
                                        tmp_data[16] = pm.get_referring_record();
                                        tmp_data[17] = pm.get_indication();
                                        tmp_data[18] = pm.get_scheduledStationName();
                                        tmp_data[19] = pm.get_study_description();
                                        tmp_data[20] = pm.get_performedBy();
                                        tmp_data[21] = pm.get_middleName(false);
                                        tmp_data[22] = pm.get_full_name();
                                        tmp_data[23] = pm.get_study_instance_uid();
                                        tmp_data[24] = pm.get_study_id();
                                        tmp_data[25] = pm.get_specific_character_set();
                                        tmp_data[26] = pm.get_institutionName();
                                        tmp_data[27] = pm.get_scheduledProcedureStepDescription();
                                        dicomPath = exportDicom(context, imagePath, exportDir, "");
                                        // Called before the DICOM write here, and since every
                                        // capture of this mode shares one DICOM path, all their PW
                                        // texts are copied to the same ".txt" name.
                                        String pwInfoResult = exportSinglePWInfo(context, pwInfoPaths[imagePathsIndex], dicomPath, exportDir);
                                        int isDICOMTagFlavor = sharedPreferences.getBoolean("SETTINGS_DICOM_TAG_PROCESSING_FLAVOR", false) ? 1:0;
                                        outputType = isDICOMTagFlavor;
                                        dicomResult = imageDCMObj.LelSetDICOM(bmpSrc, tmp_data, imageTypeCount, imagePaths.length - imageCnt, dicomPath, isDICOMTagFlavor);
                                        // Same tag logging and early end of the whole export as in
                                        // the dicomRadio 0 branch.
                                        if ( outputType == 1) {
                                            for (Map.Entry<String, String> entry : CommonId.dicomTagDictionary.entrySet()) {
                                                String key = entry.getKey();
                                                String value = entry.getValue();
                                                Log.d("", key+" = "+imageDCMObj.LelGetOutputDICOMTagInfo (value));
                                            }
                                            return;
                                        }
                                        // The PW line further down is still appended for every
                                        // capture, including those whose DICOM line is held back
                                        // here.
                                        if (dicomName.length() > 1 && imageTypeCount == 0) {
                                            if (dicomResult == 1) {
                                                // 成功
                                                if (toggleExportCustomPath) {
                                                    try {
                                                        File fileTmp = new File (dicomPath);
                                                        copyFileToCustomPathUsingFileChannels(fileTmp, writeFileToCustomPath(dicomName, exportDir.replace(" ", "_"), pickedDir, 4, context), context); //DICOM index = 4
                                                        fileTmp.delete();
                                                        sb.append("\n" + dicomName);
                                                    } catch (IOException e) {
                                                        Log.e("Export", "IOException: " + e.getMessage());
                                                        if (isStorageFull(e)) {
                                                            sb.append("\n" + context.getString(R.string.ioexception_storage_full) + " " + dicomName);
                                                        } else {
                                                            sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + dicomName);
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e("Export", "Exception: " + e.getMessage());
                                                        sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + dicomName);
                                                    }
                                                }
                                                else {
                                                    sb.append("\n" + dicomName);
                                                }
                                            } else {
                                                // failed to export DICOM
                                                sb.append("\n(" + "Failed, ErrorCode = " + String.valueOf(dicomResult)+") " + dicomName );
                                            }
                                        }
                                        if (pwInfoResult.length() > 1){
                                            sb.append("\n" + pwInfoResult);
                                        }
                                    }
                                }
                            }
                        } // if: get DICOM feature type
                    } // else multiFrame
                }//for: $(imagePaths.length)
            // The summary dialog is skipped when the last DICOM write ran in tag-flavor mode;
            // outputType may also have been set by exportMultiFrameDICOM.
            if (toastCallback != null) {
                if ( outputType != 1) {
                    toastCallback.onShowDialogOnly(context, sb.toString());
                }
            }
            if (multiSelectionCallback != null) {
                multiSelectionCallback.onDoneMessage(folderPathString);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private static float getResizeRatio(Context context, Bitmap bmp) {
        // Maps the resolution setting to a pixel limit of 1024, 900 or 800, with 900 for an unset
        // or unknown value, and returns the scale that brings the longer side down to it; the
        // scale is never above 1. Examples: 1200 by 800 at 900 gives 0.75, 600 by 800 gives 1, and
        // a square image is measured by its height.
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        int getSysSingleDICOMImageResolution = sharedPreferences.getInt("SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION", AppConstant.SysSingleDICOMImageResolution.ImageResolution_900.getValue());
        int imageResolutionLimit = 0;
            if (getSysSingleDICOMImageResolution == AppConstant.SysSingleDICOMImageResolution.ImageResolution_1024.getValue()) {
                imageResolutionLimit = 1024;
            } else if (getSysSingleDICOMImageResolution == AppConstant.SysSingleDICOMImageResolution.ImageResolution_900.getValue()) {
                imageResolutionLimit = 900;
            } else if (getSysSingleDICOMImageResolution == AppConstant.SysSingleDICOMImageResolution.ImageResolution_800.getValue()) {
                imageResolutionLimit = 800;
            } else {
                imageResolutionLimit = 900;
            }
        float percentage = 1.f;
        if (bmp.getWidth() > bmp.getHeight()) {
            if (bmp.getWidth() > imageResolutionLimit) {
                percentage = imageResolutionLimit / (float) bmp.getWidth();
            }
        } else {
            if (bmp.getHeight() > imageResolutionLimit) {
                percentage = imageResolutionLimit / (float) bmp.getHeight();
            }
        }
        return percentage;
    }

    private static String getFileMode(String mode) {
        String str = "";
        switch (Integer.valueOf(mode)) {
            case 1:
                str = "";
                break;
            case 2:
                str = "";
                break;
            case 3:
                str = "";
                break;
            case 4:
                str = "";
                break;
            case 5:
                str = "";
                break;
            case 100:
                str = "Mix";
                break;
        }
        return str;
    }

    /**
     * Decodes the file at filePath into a bitmap. An absent file shows a long toast and returns
     * null, and an undecodable file also yields null, since decodeStream returns null for such
     * data and exceptions are swallowed.
     */
    private static Bitmap readImgFromDir(Context context, Probe imageDCMObj, String dir, String filePath) {
        Bitmap bitmap = null;
        boolean fileExists = (new File(filePath)).exists();
        if (!fileExists) {
            showToast(context, "The file does not exist!", Toast.LENGTH_LONG);
            return null;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Export a specified picture file to Picture-View
     *
     * @param context current Context
     * @param dir     Path under Picture-View
     * @param path    Path of target file
     */
    public static String exportPic(Context context, String dir, String path, int exportFilePicType, String dateTimeResult) {
        // SETTINGS_EXPORT, default true, decides whether the picture goes through
        // saveImageInfo.saveBitmapAndInfo with the caption before encoding; when it is false the
        // decoded capture is encoded as it is.
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean isExport = sharedPreferences.getBoolean("SETTINGS_EXPORT", true);
        // The output keeps the capture's file name with ".jpg" removed and the format's extension
        // added: "a(2).jpg" exported as PNG becomes "a(2).png". The returned string is that name,
        // or a storage-full or export-failed message followed by it.
        File newFile = new File(path); // origin
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        String fileLabel = ".jpg";
        // Decoded once here for JPEG and PNG; the BMP branches decode the file again.
        Bitmap bitmap = BitmapFactory.decodeFile(newFile.getPath());
        // Custom mode: the target document is created before the format switch, with a MIME type
        // that writeFileToCustomPath chooses from the same format code; a null document surfaces
        // as a NullPointerException caught below as an export failure.
        if (toggleExportCustomPath) {
            DocumentFile newDocumentFile = writeFileToCustomPath(newFile.getName().replace(".jpg", ""), dir.replace(" ", "_"), pickedDir, exportFilePicType, context);
            switch (exportFilePicType) {
                case 0:
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileLabel = ".jpg";
                    break;
                case 1:
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileLabel = ".png";
                    break;
                case 2:
                    // BMP into the tree: saveBmp writes through the document's descriptor, so its
                    // path argument goes unused.
                    try {
                        ParcelFileDescriptor pfd = context.getContentResolver().
                                openFileDescriptor(newDocumentFile.getUri(), "w");
                        if(isExport){
                            saveBmp(saveImageInfo.saveBitmapAndInfo(context, dateTimeResult,
                                    1, 0, BitmapFactory.decodeFile(newFile.getPath())),
                                    "",pfd.getFileDescriptor());
                        }else {
                            saveBmp(BitmapFactory.decodeFile(newFile.getPath()), "", pfd.getFileDescriptor());
                        }
                        pfd.close();
                        return newFile.getName().replace(".jpg", "") + ".bmp";
                    } catch (IOException e) {
                        Log.e("Export", "IOException: " + e.getMessage());
                        if (isStorageFull(e)) {
                            return context.getString(R.string.ioexception_storage_full) + " " + newFile.getName().replace(".jpg", "") + ".bmp";
                        } else {
                            return context.getString(R.string.ioexception_export_failed) + " " + newFile.getName().replace(".jpg", "") + ".bmp";
                        }
                    } catch (Exception e) {
                        Log.e("Export", "Exception: " + e.getMessage());
                        return context.getString(R.string.ioexception_export_failed) + " " + newFile.getName().replace(".jpg", "") + ".bmp";
                    }
            }
            // JPEG, PNG and any other code, which is encoded as JPEG: the stream is flushed and
            // its channel forced so the bytes reach the provider's storage before the descriptor
            // closes.
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().
                        openFileDescriptor(newDocumentFile.getUri(), "w");
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                if(isExport){
                    saveImageInfo.saveBitmapAndInfo(context, dateTimeResult,
                            1, 0, bitmap).compress(compressFormat, 100, fos);
                }else {
                    bitmap.compress(compressFormat, 100, fos);
                }
                fos.flush();
                FileChannel fc = fos.getChannel();
                fc.force(true);
                fc.close();
                fos.close();
                pfd.close();
                return newFile.getName().replace(".jpg", "") + fileLabel;
            } catch (IOException e) {
                Log.e("Export", "IOException: " + e.getMessage());
                if (isStorageFull(e)) {
                    return context.getString(R.string.ioexception_storage_full) + " " + newFile.getName().replace(".jpg", "") + fileLabel;
                } else {
                    return context.getString(R.string.ioexception_export_failed) + " " + newFile.getName().replace(".jpg", "") + fileLabel;
                }
            } catch (Exception e) {
                Log.e("Export", "Exception: " + e.getMessage());
                return context.getString(R.string.ioexception_export_failed) + " " + newFile.getName().replace(".jpg", "") + fileLabel;
            }
        } else {
            // Local mode writes to Documents/<folder_name>/<dir with spaces turned into
            // underscores>; a folder that cannot be created ends this capture's export early.
            File exportFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));
            if (!exportFolder.exists()) {
                if (!exportFolder.mkdir()) {
                    return "";
                }
            }
            File dirPath = new File(exportFolder, dir.replace(" ", "_")); // folder name
            if (!dirPath.exists()) {
                if (!dirPath.mkdir()) {
                    return "";
                }
            }
            switch (exportFilePicType) {
                case 0:
                    // JPEG
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileLabel = ".jpg";
                    break;
                case 1:
                    // PNG
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileLabel = ".png";
                    break;
                // Local BMP is written by path; unlike JPEG and PNG it neither triggers the media
                // scanner nor joins shareFilePaths.
                case 2:
                    // BMP
                    fileLabel = ".bmp";
                    File newFile2 = new File(dirPath, newFile.getName().replace(".jpg", "") + fileLabel); // file name
                    try {
                        if(isExport){
                            saveBmp(saveImageInfo.saveBitmapAndInfo(context, dateTimeResult,
                                    1, 0, BitmapFactory.decodeFile(newFile.getPath())), newFile2.getPath(), null);
                        }else {
                            saveBmp(BitmapFactory.decodeFile(newFile.getPath()), newFile2.getPath(), null);
                        }
                        return newFile2.getName();
                    } catch (IOException e) {
                        Log.e("Export", "IOException: " + e.getMessage());
                        if (isStorageFull(e)) {
                            return context.getString(R.string.ioexception_storage_full) + " " + newFile2.getName();
                        } else {
                            return context.getString(R.string.ioexception_export_failed) + " " + newFile2.getName();
                        }
                    } catch (Exception e) {
                        Log.e("Export", "Exception: " + e.getMessage());
                        return context.getString(R.string.ioexception_export_failed) + " " + newFile2.getName();
                    }
            }
            // JPEG, PNG and any other code, encoded as JPEG, go to a single file in the patient
            // folder.
            File outPutFile = new File(dirPath, newFile.getName().replace(".jpg", "") + fileLabel);
            try {
                FileOutputStream fos = new FileOutputStream(outPutFile);
                if(isExport){
                    saveImageInfo.saveBitmapAndInfo(context, dateTimeResult,
                            1, 0, bitmap).compress(compressFormat, 100, fos);
                }else {
                    bitmap.compress(compressFormat, 100, fos);
                }
                fos.flush();
                fos.close();
                // The media scan makes the new file visible to gallery apps, and the path is then
                // listed for sharing.
                notifyAlbum(context, outPutFile);
                shareFilePaths.add(outPutFile.getAbsolutePath());
                return outPutFile.getName();
            } catch (IOException e) {
                // The path is listed for sharing in the failure branches too.
                Log.e("Export", "IOException: " + e.getMessage());
                if (isStorageFull(e)) {
                    shareFilePaths.add(outPutFile.getAbsolutePath());
                    return context.getString(R.string.ioexception_storage_full) + " " + outPutFile.getName();
                } else {
                    shareFilePaths.add(outPutFile.getAbsolutePath());
                    return context.getString(R.string.ioexception_export_failed) + " " + outPutFile.getName();
                }
            } catch (Exception e) {
                Log.e("Export", "Exception: " + e.getMessage());
                shareFilePaths.add(outPutFile.getAbsolutePath());
                return context.getString(R.string.ioexception_export_failed) + " " + outPutFile.getName();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private static String exportDicom(Context context, String path, String dir, String dicomInfo) {
        // Builds a DICOM path from the capture name: ".jpg" is dropped and a trailing "(n)"
        // becomes "_n", so "a(2).jpg" with dicomInfo "_1" gives "a_2_1". No extension is added.
        File newFile = new File(path);
        String newFileName = newFile.getName().replace(".jpg", "");
        String lastChar = newFileName.substring(newFileName.length()-1);
        if ( lastChar.equals(")") ) {
            int indexObj = newFileName.lastIndexOf("(");
            StringBuilder str = new StringBuilder(newFileName.substring(0, newFileName.length()-1));
            str.setCharAt(indexObj, '_');
            newFileName = str.toString();
        }
        // Custom mode only needs a temporary local file: it sits directly in the Documents folder,
        // dicomName is set and dicomDir keeps its previous value.
        if (toggleExportCustomPath) {
            File newFile2;
            newFile2 = new File(getLelStoragePath(), newFileName + dicomInfo + "");
            String dicomFilePath = newFile2.getPath();
            // give name
            dicomName = newFile2.getName();
            return dicomFilePath;
        } else {
            File exportFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));
            if (!exportFolder.exists()) {
                if (!exportFolder.mkdir()) {
                    return "";
                }
            }
            File dirFolder = new File(exportFolder, dir.replace(" ", "_")); // folder name
            if (!dirFolder.exists()) {
                if (!dirFolder.mkdir()) {
                    return "";
                }
            }
            File dicomFile = new File(dirFolder, newFileName + dicomInfo + ""); // file name
            String dicomFilePath = dicomFile.getPath();
            // give dir
            dicomDir = dirFolder.getPath();
            // give name
            dicomName = dicomFile.getName();
            return dicomFilePath;
        }
    }

    /**
     * Builds the DICOM path for one frame of a multi-frame capture from the patient folder name
     * plus a date and a time, with dicomInfo appended.
     */
    private static String exportMultiDicom(Context context, String dateObj, String timeObj, String path, String dicomInfo) {
        Date date = Calendar.getInstance().getTime();
        String pattern = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        simpleDateFormat.format(date);
        // The date splits on '/' and the time on ':', and the parts are reordered: date "A/B/C"
        // and time "h:m:s" become "CAB_hms"; fewer than three parts in either makes the indexing
        // throw ArrayIndexOutOfBoundsException.
        String[] dateArray = dateObj.split("/");
        String[] timeArray = timeObj.split(":");
        String dateTimeResult = dateArray[2] + dateArray[0]+ dateArray[1] + "_" + timeArray[0] + timeArray[1]+ timeArray[2];
        // The folder name, spaces turned into underscores, serves as both folder and file-name
        // prefix: "<dir>/<dir>_CAB_hms<dicomInfo>", again without an extension.
        String newFileName = path.replace(" ", "_");
        // Custom mode again builds only a temporary path directly in the Documents folder.
        if (toggleExportCustomPath) {
            File newFile2;
            newFile2 = new File(getLelStoragePath(), newFileName + "_" + dateTimeResult + dicomInfo + "");
            String dicomFilePath = newFile2.getPath();
            // give name
            dicomName = newFile2.getName();
            return dicomFilePath;
        } else {
            File exportFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));
            if (!exportFolder.exists()) {
                if (!exportFolder.mkdir()) {
                    return "";
                }
            }
            File dirFolder = new File(exportFolder, newFileName); // folder name
            if (!dirFolder.exists()) {
                if (!dirFolder.mkdir()) {
                    return "";
                }
            }
            File dicomFile = new File(dirFolder, newFileName + "_" + dateTimeResult + dicomInfo + ""); // file name
            String dicomFilePath = dicomFile.getPath();
            // give dir
            dicomDir = dirFolder.getPath();
            // give name
            dicomName = dicomFile.getName();
            return dicomFilePath;
        }
    }
    private static String exportSinglePWInfo(Context context, String pwInfoPath, String dicomPath, String dir) {
        // Images of other modes hold "N" (Utils.savePWInfo): they have no PW text to export.
        if(pwInfoPath.equals("") || pwInfoPath.equals("N")) {
            return "";
        } else {
            // The text file is named after the DICOM path plus ".txt", so locally it lands beside
            // the DICOM file. In custom mode the source is copied straight into the tree as a
            // plain text document with ".txt" removed from its name, and no local text file is
            // made.
            File pwInfoFile = new File(pwInfoPath);
            File newTxtFile = new File(dicomPath.replace("", "") + ".txt"); // for PW txt exporting

            if (toggleExportCustomPath) {
                try {
                    copyFileToCustomPathUsingFileChannels(pwInfoFile, writeFileToCustomPath(newTxtFile.getName().replace(".txt", ""), dir.replace(" ", "_"), pickedDir, 5, context),context); // 5: for TXT exporting
                    return newTxtFile.getName();
                } catch (IOException e) {
                    Log.e("Export", "IOException: " + e.getMessage());
                    if (isStorageFull(e)) {
                        return context.getString(R.string.ioexception_storage_full) + " " + newTxtFile.getName();
                    } else {
                        return context.getString(R.string.ioexception_export_failed) + " " + newTxtFile.getName();
                    }
                } catch (Exception e) {
                    Log.e("Export", "Exception: " + e.getMessage());
                    return context.getString(R.string.ioexception_export_failed) + " " + newTxtFile.getName();
                }
            } else {
                try {
                    // The local copy replaces any earlier file of that name and is followed by a
                    // media scan; the text file is not listed for sharing.
                    copyFileUsingFileChannels(pwInfoFile, newTxtFile);
                    notifyAlbum(context, newTxtFile);
                    return newTxtFile.getName();
                } catch (IOException e) {
                    Log.e("Export", "IOException: " + e.getMessage());
                    if (isStorageFull(e)) {
                        return context.getString(R.string.ioexception_storage_full) + " " + newTxtFile.getName();
                    } else {
                        return context.getString(R.string.ioexception_export_failed) + " " + newTxtFile.getName();
                    }
                } catch (Exception e) {
                    Log.e("Export", "Exception: " + e.getMessage());
                    return context.getString(R.string.ioexception_export_failed) + " " + newTxtFile.getName();
                }
            }
        }
    }

    /**
     * Unlike exportSinglePWInfo, this appends: each call reads only the first line of the frame's
     * PW file and adds it with a newline to the text file beside dicomPath, so calls for
     * successive frames collect into one file, and an older file of the same name keeps its
     * earlier lines. An empty source makes readLine return null, which is written as the word
     * null.
     */
    private static String exportMultiPWInfo(Context context, String pwInfoPath, String dicomPath) {
        if(pwInfoPath.equals("")) {
            return "";
        } else {
            File pwInfoFile = new File(pwInfoPath);
            File newTxtFile = new File(dicomPath.replace("", "") + ".txt"); // for PW txt exporting
            try {
                InputStreamReader inputReader = new InputStreamReader(new FileInputStream(pwInfoFile));
                BufferedReader bfReader = new BufferedReader(inputReader);
                String str;
                str = bfReader.readLine();
                OutputStreamWriter outputWriter = new OutputStreamWriter(new FileOutputStream(newTxtFile, true));
                outputWriter.write(str + '\n');
                bfReader.close();
                inputReader.close();
                outputWriter.close();
                multiPWInfoPath = newTxtFile.getPath();
                return newTxtFile.getName();
            } catch (IOException e) {
                Log.e("Export", "IOException: " + e.getMessage());
                if (isStorageFull(e)) {
                    multiPWInfoPath = newTxtFile.getPath();
                    return context.getString(R.string.ioexception_storage_full) + " " + newTxtFile.getName();
                } else {
                    multiPWInfoPath = newTxtFile.getPath();
                    return context.getString(R.string.ioexception_export_failed) + " " + newTxtFile.getName();
                }
            } catch (Exception e) {
                Log.e("Export", "Exception: " + e.getMessage());
                multiPWInfoPath = newTxtFile.getPath();
                return context.getString(R.string.ioexception_export_failed) + " " + newTxtFile.getName();
            }
        }
    }

    /**
     * Copies a video file into the patient folder, or in custom mode into a tree document of type
     * video/mp4; locally the copy is scanned and listed for sharing, also after a failed copy.
     */
    private static String exportVideo(Context context, String dir, String path) {
        File newFile = new File(path);
        if (toggleExportCustomPath) {
            try {
                copyFileToCustomPathUsingFileChannels(newFile, writeFileToCustomPath(newFile.getName().replace("", ""), dir.replace(" ", "_"), pickedDir, 3, context), context); // 3 is for Video
                return newFile.getName();
            } catch (IOException e) {
                Log.e("Export", "IOException: " + e.getMessage());
                if (isStorageFull(e)) {
                    return context.getString(R.string.ioexception_storage_full) + " " + newFile.getName();
                } else {
                    return context.getString(R.string.ioexception_export_failed) + " " + newFile.getName();
                }
            } catch (Exception e) {
                Log.e("Export", "Exception: " + e.getMessage());
                return context.getString(R.string.ioexception_export_failed) + " " + newFile.getName();
            }
        } else {
            File exportFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));
            if (!exportFolder.exists()) {
                if (!exportFolder.mkdir()) {
                    return "";
                }
            }
            File dirPath = new File(exportFolder, dir.replace(" ", "_")); // folder name
            if (!dirPath.exists()) {
                if (!dirPath.mkdir()) {
                    return "";
                }
            }
            File newFile2 = new File(dirPath, newFile.getName()); // file name
            try {
                copyFileUsingFileChannels(newFile, newFile2);
                notifyAlbum(context, newFile2);
                shareFilePaths.add(newFile2.getAbsolutePath());
                return newFile2.getName();
            } catch (IOException e) {
                Log.e("Export", "IOException: " + e.getMessage());
                if (isStorageFull(e)) {
                    shareFilePaths.add(newFile2.getAbsolutePath());
                    return context.getString(R.string.ioexception_storage_full) + " " + newFile2.getName();
                } else {
                    shareFilePaths.add(newFile2.getAbsolutePath());
                    return context.getString(R.string.ioexception_export_failed) + " " + newFile2.getName();
                }
            } catch (Exception e) {
                Log.e("Export", "Exception: " + e.getMessage());
                    shareFilePaths.add(newFile2.getAbsolutePath());
                return context.getString(R.string.ioexception_export_failed) + " " + newFile2.getName();
            }
        }



    }

    /**
     * Exports only the ".mp4" entries of the patient's capture list, with no progress reporting,
     * and shows the summary through onShowDialogOnly; the folder and header are built as in
     * exportUserFiles.
     */
    public static void exportVideo(Context context, PatientModel pm) {
        String name = pm.get_lastName(false) + "_" +
                pm.get_firstName(false) + "_" +
                pm.get_middleName(false);
        if (name.length() <= 1) {
            name = context.getString(R.string.full_name);
        }
        String exportDir = pm.get_MRN(false) + "_" + name; // "MRNx_LAST_FIRST_MIDDLE"
        String[] imagePaths = pm.get_imagePath().split(",");
        StringBuilder sb;
        String filePathString;
        if (toggleExportCustomPath) {
            filePathString = pickedDir.getUri().getPath() + "/" + context.getString(R.string.folder_name) + "/" + exportDir + "/";
        } else {
            filePathString = getLelStoragePath() + "/" + context.getString(R.string.folder_name) + "/" + exportDir + "/";
        }
        sb = new StringBuilder(context.getString(R.string.export_file) + ":" + filePathString);
        for (int j = 0; j < imagePaths.length; j++) {
            String imagePath = imagePaths[j];

            // Entries that do not end in ".mp4", pictures included, are passed over here.
            if (imagePath.endsWith(".mp4")) {
                String videoResult = exportVideo(context, exportDir, imagePath);
                if (videoResult.length() > 1)
                    sb.append("\n").append(videoResult);
            }
        }
        if (toastCallback != null)
            toastCallback.onShowDialogOnly(context, sb.toString());
    }

    /**
     * Sends the media scanner broadcast with a file URI so media apps index the new file; it does
     * not wait for the scan to finish.
     */
    public static void notifyAlbum(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + file.getAbsolutePath()));
        context.sendBroadcast(intent);
    }


    //                              Delete
    //============================================================================================
    public static void deletePicOneOrMulti(String imagePathIn, String operator) {
        // Deletes one file, or each file of a list joined by operator, logging each item. operator
        // goes to String.split and is therefore a regular expression: ";" and "," split as
        // written, while "|" or "." would need escaping. Items that do not exist are only logged.
        if (imagePathIn.contains(operator)) {
            String[] imagePaths = imagePathIn.split(operator);

            for (int i = 0; i < imagePaths.length; i++) {
                File file = new File(imagePaths[i]);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(LelJNI.DEBUG_TAG, "successful to delete " + i + " multiImages");
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                    }
                } else {
                    Log.d(LelJNI.DEBUG_TAG, "file not exists");
                }
            }
        } else {
            File file = new File(imagePathIn);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Deletes PW text files with the same list handling as deletePicOneOrMulti; results are
     * logged, not returned.
     */
    public static void deleteTXTOne(String pwInfoPathIn, String operator) {
        if (pwInfoPathIn.contains(operator)) {
            String[] pwInfoPaths = pwInfoPathIn.split(operator);

            for (int i = 0; i < pwInfoPaths.length; i++) {
                if(!pwInfoPaths[i].equals("")) {
                    File file = new File(pwInfoPaths[i]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(LelJNI.DEBUG_TAG, "successful to delete " + i + " multiImages");
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "file not exists");
                    }
                }
            }
        } else {
            if (!pwInfoPathIn.equals("")) {
                File file = new File(pwInfoPathIn);
                if (file.exists())
                {
                    file.delete();
                }
            }

        }
    }

    /**
     * Same list deletion applied to capture files; each outcome is logged and nothing is returned.
     */
    public static void deleteReviewReEditImageOne(String imagePathIn, String operator) {
        if (imagePathIn.contains(operator)) {
            String[] imagePaths = imagePathIn.split(operator);

            for (int i = 0; i < imagePaths.length; i++) {
                if(!imagePaths[i].equals("")) {
                    File file = new File(imagePaths[i]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(LelJNI.DEBUG_TAG, "successful to delete " + i + " multiImages");
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "file not exists");
                    }
                }
            }
        } else {
            if (!imagePathIn.equals("")) {
                File file = new File(imagePathIn);
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Same list deletion once more, applied to the info path list passed in.
     */
    public static void deleteReviewReEditInfoOne(String imageInfoPathIn, String operator) {
        if (imageInfoPathIn.contains(operator)) {
            String[] imagePaths = imageInfoPathIn.split(operator);

            for (int i = 0; i < imagePaths.length; i++) {
                if(!imagePaths[i].equals("")) {
                    File file = new File(imagePaths[i]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(LelJNI.DEBUG_TAG, "successful to delete " + i + " multiImages");
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "file not exists");
                    }
                }
            }
        } else {
            if (!imageInfoPathIn.equals("")) {
                File file = new File(imageInfoPathIn);
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Delete the image files of PM
     *
     * @param pm patient picture information
     */
    public static void deletePic(Context context, PatientModel pm) {
        // Deletes each listed capture file; picResult is overwritten by every existing file's
        // delete result, so the toast reflects the last existing file together with the folder
        // below.
        String[] imagePaths = pm.get_imagePath().split(",");
        boolean picResult = true;
        for (String path : imagePaths) {
            File file = new File(path);
            if (file.exists()) {
                picResult = file.delete();
            }
        }

        // File.delete removes a directory only when it is empty, so a folder still holding files
        // reports failure; an absent file or folder counts as success.
        String dir = context.getFilesDir().getAbsolutePath() + "" + pm.get_MRN(false);
        File file = new File(dir);
        boolean dirResut = true;
        if (file.exists()) {
            dirResut = file.delete();
        }

        if (picResult && dirResut) {
            showToast(context, context.getResources().getString(R.string.delete_suc), Toast.LENGTH_SHORT);
        } else {
            showToast(context, context.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Export a file to a specified directory
     *
     * @param source      path of source file
     * @param destination path of the target file
     * @throws IOException IOException
     */
    @SuppressLint("NewApi")
    private static void copyFileUsingFileChannels(File source, File destination) throws IOException {
        // Copies source over destination, truncating it first; closing each channel also closes
        // the stream it came from, and the finally block closes both even when the transfer
        // throws.
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(destination).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Copy a file into a document of the custom export location
     *
     * @param source      path of source file
     * @param destination path of the target file
     * @throws IOException IOException
     */
    @SuppressLint("NewApi")
    private static void copyFileToCustomPathUsingFileChannels(File source, DocumentFile destination, Context context) throws IOException {
        // Copies a local file into a tree document opened in "w" mode; a null destination, which
        // writeFileToCustomPath can return, throws NullPointerException here, and the callers
        // report that as a failed export.
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        ParcelFileDescriptor pfd = context.getContentResolver().
                openFileDescriptor(destination.getUri(), "w");
        FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = fos.getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                // Forcing the output channel pushes the data to the provider's storage before the
                // channel, and with it fos, is closed.
                outputChannel.force(true);
                outputChannel.close();
            }
        }
        fos.flush();
        fos.close();
        pfd.close();
    }

    /**
     * Writes bm as an uncompressed 24-bit BMP, to fileDescriptor when one is given and otherwise
     * to path. A null bitmap returns at once without writing anything, and the callers still
     * report the file name.
     */
    private static void saveBmp(Bitmap bm, String path, FileDescriptor fileDescriptor) throws Exception {
        if (null == bm) {
            return;
        }
        int bi = bm.getWidth();
        int bj = bm.getHeight();

        int biWidth = 0;
        int biHeight = 0;

        biWidth = bi;
        biHeight = bj;

        // row padding up to a multiple of 4 bytes
        int wr = biWidth % 4;
        // Each row holds 3 bytes per pixel plus width mod 4 padding bytes, which always reaches a
        // multiple of 4: width 5 gives 15 + 1 = 16, width 6 gives 18 + 2 = 20, width 7 gives 21 +
        // 3 = 24.
        int wt = biWidth * 3 + wr;

        int bfType = 0x4d42;
        // File size is the 14-byte file header, the 40-byte info header and all padded rows: 5 by
        // 2 pixels give 54 + 16 * 2 = 86 bytes; bfOffBits of 54 points past both headers to the
        // pixel data.
        long bfSize = 14 + 40 + wt * biHeight;
        int bfReserved1 = 0;
        int bfReserved2 = 0;
        long bfOffBits = 54;

        // Info header fields: 40-byte header size, one plane, 24 bits per pixel, no compression,
        // image size 0 as allowed for uncompressed data, no resolution and no palette.
        long biSize = 40L;
        long biPlanes = 1L;
        int biBitcount = 24;
        long biCompression = 0L;
        long biSizeImage = 0L;
        long biXpelsPerMeter = 0L;
        long biYPelsPerMeter = 0L;
        long biClrImportant = 0L;
        long biClrUsed = 0L;

        FileOutputStream fos;
        // A given descriptor wins and path is then ignored; otherwise the file is created if
        // needed and opened, which truncates any old content.
        if(fileDescriptor != null) {
            fos = new FileOutputStream(fileDescriptor);
        } else {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(path);
        }

        // Header fields go out in the fixed BMP order, file header first and info header second,
        // each value little-endian; reordering them breaks the file layout.
        writeWord(fos, bfType);
        writeDword(fos, bfSize);
        writeWord(fos, bfReserved1);
        writeWord(fos, bfReserved2);
        writeDword(fos, bfOffBits);

        writeDword(fos, biSize);
        // Width and height are written as 4-byte values; a positive height marks the rows as
        // stored bottom-up.
        writeLong (fos, biWidth);
        writeLong(fos, biHeight);
        writeWord(fos, (int) biPlanes);
        writeWord(fos, biBitcount);
        writeDword(fos, biCompression);
        writeDword(fos, biSizeImage);
        writeLong(fos, biXpelsPerMeter);
        writeLong(fos, biYPelsPerMeter);
        writeDword(fos, biClrUsed);
        writeDword(fos, biClrImportant);

        // Holds every padded row; padding bytes stay zero because the loop fills only pixel bytes.
        byte[] bmpData = new byte[wt * biHeight];

        int index = 0;
        int r = 0;
        int g = 0;
        int b = 0;

        // rows are stored bottom-up
        for (int i = biHeight - 1; i >= 0; i--) {
            // Buffer row i takes bitmap row biHeight - 1 - i, so the bitmap's bottom row is
            // written first as the bottom-up layout requires: for height 2, buffer row 0 holds
            // bitmap row 1. Each pixel is stored blue, green, red, and alpha is dropped.
            for (int j = 0; j < biWidth; j++) {
                int onePixel = bm.getPixel(j, biHeight - 1 - i);
                r = (byte) Color.red(onePixel);
                g = (byte) Color.green(onePixel);
                b = (byte) Color.blue(onePixel);
                bmpData[i * wt + 3 * j] = (byte) b;
                bmpData[i * wt + 3 * j + 1] = (byte) g;
                bmpData[i * wt + 3 * j + 2] = (byte) r;
            }
        }
        // The whole image goes out in one write, then the channel is forced to storage; closing
        // the channel also closes the stream.
        fos.write(bmpData);
        fos.flush();
        FileChannel fc = fos.getChannel();
        fc.force(true);
        fc.close();
        fos.close();
    }


    /**
     * Two bytes, low byte first: 0x1234 is written as 34 12.
     */
    protected static void writeWord(FileOutputStream stream, int value) throws IOException {
        stream.write(new byte[]{(byte) value, (byte) (value >> 8)});
    }

    /**
     * Four bytes, low byte first, dropping any higher bits: 86 is written as 56 00 00 00.
     */
    protected static void writeDword(FileOutputStream stream, long value) throws IOException {
        stream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * Identical to writeDword, four little-endian bytes despite the name: 640 is written as 80 02
     * 00 00.
     */
    protected static void writeLong(FileOutputStream stream, long value) throws IOException {
        stream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    //                              Toast
    //============================================================================================

    public static void showToast(Context context, String message, int duration) {
        // Durations other than the two Toast constants fall back to the short one.
        if (duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG)
            duration = Toast.LENGTH_SHORT;
        // Cancelling the previous toast makes the newest message appear at once instead of waiting
        // behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, message, duration);
        mToast.show();
    }

    /**
     * show a simple dialog
     *
     * @param context Context to be displayed.
     * @param msg     message to be displayed.
     */
    public static void showDialogOnly(Context context, String msg) {
        // Shows msg with a single OK button; the listener does nothing because the dialog
        // dismisses itself on the button. It needs a context that can show windows, such as an
        // Activity.
        @SuppressLint({"NewApi", "LocalSuppress"})
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do here
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
    * Display alert if not already done.
    * */

    public static void IsApiLevel30AlertChecked(final Context context)
    {
        // Shows the storage notice until the user has ticked the skip box once; the flag lives in
        // a private preference file whose name equals its key.
        final SharedPreferences getPrefs = context.getSharedPreferences
                ("apiLevel30AlertStatus",
                        Context.MODE_PRIVATE);

        boolean isCheckedBefore = getPrefs.getBoolean("apiLevel30AlertStatus", false);


        if (!isCheckedBefore) {
            // Not checked then.
            showDialog_AboutApiLevel30(context);
        }

    }


    /**
     * Used by showDialog_AboutApiLevel30 for the same file and key that IsApiLevel30AlertChecked
     * spells out as a literal; both must stay equal or the stored skip choice is never found.
     */
    private static final String apiLevel30AlertStatus = "apiLevel30AlertStatus";
    /**
     * Show Alert based on the "checkbox" status.
     * @param context
     */
    @SuppressLint("DefaultLocale")
    public static void showDialog_AboutApiLevel30(final Context context) {
        // The message is formatted with the Documents path and the folder name as its two
        // arguments, in that order. Only pressing OK with the box ticked stores the skip flag;
        // leaving the dialog any other way shows it again next time.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.lel_alert_1, null);
        final CheckBox apiLevel30_alert_checkbox = dialogView.findViewById(R.id.skip);

        builder.setView(dialogView);
        builder.setTitle(R.string.apilevel30_alert_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(String.format("\n" + context.getString(R.string.apilevel30_alert_text),
                getLelStoragePath(), context.getString(R.string.folder_name)));
        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isAlertChecked = apiLevel30_alert_checkbox.isChecked();
                if (isAlertChecked) {
                    SharedPreferences getPrefs = context.getSharedPreferences(apiLevel30AlertStatus, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = getPrefs.edit();
                    editor.putBoolean(apiLevel30AlertStatus, true);
                    // commit writes synchronously, so the flag is stored before the click handler
                    // returns.
                    editor.commit();
                }
            }
        });

        builder.show();
    }


    /**
     * Returns the Documents folder of primary external storage, creating it on each call if
     * absent; the mkdirs result is not checked, so callers learn of a problem only when their own
     * folder creation fails.
     */
    public static String getLelStoragePath(){
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+Environment.DIRECTORY_DOCUMENTS;
        File storageFolder = new File(storagePath);
        if(!storageFolder.exists()){
            storageFolder.mkdirs();
        }
        return storagePath;
    }
    //                              Utils
    //============================================================================================

    /**
     * Get the current time expressed as a string in the specified time format
     *
     * @param pattern The time format.
     */
    public static String getDateNow(String pattern) {
        // Formats the current time with the given pattern; Locale.ENGLISH keeps digits and names
        // independent of the device locale.
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return simpleDateFormat.format(date);
    }

    /**
     * Keeps a single listener, referenced by the static field until it is replaced.
     */
    public static void initCallback(ToastCallback callback) {
        toastCallback = callback;
    }

    public static void initShareCallback(ShareCallback callback) {
        shareCallback = callback;
    }

    public static void initMultiSelectionCallback(MultiSelectionCallback callback) {
        multiSelectionCallback = callback;
    }

    public interface ToastCallback {
        /**
         * Turned on before the picture loop and off after it.
         */
        void onShowingProgress(boolean isShow);

        /**
         * step is the percent complete, index the zero-based capture position, and maxSize the
         * capture count.
         */
        void onSetProgress(int step, int index, int maxSize);

        /**
         * Receives the picture export summary.
         */
        void onToastShowing(String msg);

        /**
         * Receives the DICOM and video summaries together with the context to show them in.
         */
        void onShowDialogOnly(Context context, String msg);
    }

    public interface ShareCallback {
        /**
         * Receives shareFilePaths itself, which the next picture export clears and refills.
         */
        void onShareFilePath(ArrayList<String> filePaths);
    }

    public interface MultiSelectionCallback {
        /**
         * Receives the export root folder path at the end of exportUserFiles.
         */
        void onDoneMessage(final String msg);
    }

    /**
     * Recursively copies a file or directory tree from srcDir to dstDir, creating directories as
     * needed. Every level catches and logs its own exceptions, so a failed item stops only its own
     * branch. Each copied file decrements numberFile[0], so a slot pre-filled with the file count,
     * for example by CountFiles, ends at the number of files that failed.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir, int[] numberFile) {

        try {
            File src = new File(srcDir);
            File dst = new File(dstDir);

            if (src.isDirectory()) {

                String[] files = src.list();
                int filesLength = files.length;
                File targetDir = new File(dstDir);
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    Log.e(LelJNI.DEBUG_TAG, "copyFileOrDirectory, fail dir= " + targetDir);
                    return;
                }

                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    // The child keeps its own name under dst: copying "src/a" into "dst", the
                    // child "src/a/b.txt" goes to "dst/b.txt".
                    String dst1 = dst.getPath() + "/" + src1.substring(src1.lastIndexOf("/") + 1);
                    copyFileOrDirectory(src1, dst1, numberFile);
                }
            } else {
                // android.os.FileUtils.copy requires API level 29 or later.
                FileUtils.copy(new FileInputStream(src), new FileOutputStream(dst));
                numberFile[0]--;
            }
        } catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG,"copyFileOrDirectory exception: " + e.toString());
        }
    }

    /**
     * Deletes every plain file in the tree below file and keeps all directories. A plain file as
     * argument gives a null listing, and the resulting NullPointerException is only logged, so
     * nothing is deleted.
     */
    public static void deleteFilesOnly(File file){
        try {
            File[] array = file.listFiles();
            for (int j = 0; j < array.length;j++) {
                if (array[j].isDirectory() == false ) {
                    array[j].delete();
                } else {
                    deleteFilesOnly(array[j]);
                }
            }
        }catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG,"deleteFilesOnly exception: " + e.toString());
        }
    }

    /**
     * Walks the whole tree and deletes each plain file whose absolute path equals path; the walk
     * continues after a match.
     */
    public static void deleteIndividualFileOnly(File file, String path){
        try {
            File[] array = file.listFiles();
            for (int j = 0; j < array.length;j++) {
                if (array[j].isDirectory() == false) {
                    if ( array[j].getAbsolutePath().equals(path) ) {
                        array[j].delete();
                    }
                } else {
                    deleteIndividualFileOnly(array[j], path);
                }
            }
        }catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG,"deleteFilesOnly exception: " + e.toString());
        }
    }

    /**
     * Counts plain files into numberFile[0] and directories into numberFile[1], below file and not
     * counting file itself; the array needs two slots and is added to, not reset. A root holding
     * a.txt and sub/b.txt adds 2 and 1.
     */
    public static void CountFiles(File file, int[] numberFile){
        try {
            File[] array = file.listFiles();
            for (int j = 0; j < array.length;j++) {
                if (array[j].isDirectory() == false ) {
                    ++numberFile[0];
                } else {
                    ++numberFile[1];
                    CountFiles(array[j], numberFile);
                }
            }
        }catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG,"CountFiles exception: " + e.toString());
        }
    }

    /**
     * Writes every frame of capture i as DICOM through LelSetDICOM, reading each frame's values
     * from the ';'-joined parts of the lists. Frames are numbered 1, 2, ... with the last frame as
     * 0, and only that final write is reported in sb.
     */
    public static void exportMultiFrameDICOM(Context context, Probe imageDCMObj, PatientModel pm, String[] tmp_data, int i, boolean isSkipFrame, String exportDir, StringBuilder sb, SharedPreferences sharedPreferences) {
        String[] pixelSpacingPaths = pm.get_pixelSpacing().split(",");
        String[] imagePaths = pm.get_imagePath().split(",");
        String[] timePaths = pm.get_time().split(",");
        // The date and time lists start with the exam's own entry: image i's are at i + 1.
        String[] datePaths = pm.get_date().split(",");
        String[] ssidPaths = pm.get_ssid().split(",");
        String[] frameTimePaths = pm.get_frameTime().split(",");
        String[] seriesPaths = pm.get_series().split(",");
        String[] accessionNumberPaths = pm.get_accessionNumber().split(",");
        String[] pwInfoPaths = pm.get_pwInfoPath().split(",");
        String[] multiFrameImagePaths = imagePaths[i].split(";");
        String dicomPath;
        int dicomResult;
        // Read once per capture, so all of its frames use the same mode.
        int isDICOMTagFlavor = sharedPreferences.getBoolean("SETTINGS_DICOM_TAG_PROCESSING_FLAVOR", false) ? 1:0;
        outputType = isDICOMTagFlavor;
        for (int k = 0; k < multiFrameImagePaths.length; ++k) {
            String imagePixelSpacings = "";
            String multiFramePixelSpacingPaths = pixelSpacingPaths[i];
            String[] multiFramePixelSpacings = multiFramePixelSpacingPaths.split(";");
            // Frame k takes the k-th ';' part of the capture's pixel spacing, with "x_y" turned
            // into "x\y".
            String multiFrameImagePixelSpacing = multiFramePixelSpacings[k];

            String[] imagePixelSpacingPathArray = multiFrameImagePixelSpacing.split("_");
            imagePixelSpacings = imagePixelSpacingPathArray[0] + "\\" + imagePixelSpacingPathArray[1];

            // With isSkipFrame the date and time come from the next part, so frame k uses part k +
            // 1 and the entry must hold one more date and time part than it has frames.
            if (isSkipFrame == false) {
                tmp_data[4] = timePaths[i + 1].split(";")[k]; // series time
                tmp_data[5] = datePaths[i + 1].split(";")[k]; // series date
            } else {
                tmp_data[4] = timePaths[i + 1].split(";")[k + 1]; // series time, next frame time for the single frame of Multi-frame
                tmp_data[5] = datePaths[i + 1].split(";")[k + 1]; // series date, next frame date for the single frame of Multi-frame
            }

            tmp_data[6] = pm.get_sex().substring(0, 1);

            String multiframeSequenceNumber = ssidPaths[i].split(";")[k];
            tmp_data[7] = multiframeSequenceNumber; // series sequence
            tmp_data[8] = imagePixelSpacings;
            String currentFile = multiFrameImagePaths[k];
            Bitmap bmp = readImgFromDir(context, imageDCMObj, exportDir, currentFile);
            // The target length of the longer side comes from the multi-frame setting; width and
            // height are the recorded frame size from the column and row lists.
            int flagTemp = Integer.valueOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size")).intValue();
            int width = Integer.valueOf(pm.get_columnsNum().split(",")[i].split(";")[k]).intValue();
            int height = Integer.valueOf(pm.get_rowsNum().split(",")[i].split(";")[k]).intValue();
            // Scale fitting the longer side to the target, which can also enlarge: 1000 by 750
            // with a target of 800 gives 0.8, and createBitmap then crops to the recorded size and
            // scales it to 800 by 600.
            float percentage = (width > height) ? (float) flagTemp / width : (float) flagTemp / height;
            Matrix matrix = new Matrix();
            matrix.postScale(percentage, percentage);
            Bitmap bmpSrc = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

            // Per-frame frame time; single-frame exports put "0" in this slot.
            tmp_data[9] = frameTimePaths[i].split(";")[k];
            tmp_data[10] = "";
            tmp_data[11] = "";
            // Only the last accession number is used, as for single-frame captures.
            tmp_data[12] = accessionNumberPaths[accessionNumberPaths.length - 1];
            tmp_data[13] = pm.get_stationName();
            tmp_data[15] = pm.get_referring_physician_name();
            tmp_data[16] = pm.get_referring_record();
            tmp_data[17] = pm.get_indication();
            tmp_data[18] = pm.get_scheduledStationName();
            tmp_data[19] = pm.get_study_description();
            tmp_data[20] = pm.get_performedBy();
            tmp_data[21] = pm.get_middleName(false);
            tmp_data[22] = pm.get_full_name();
            tmp_data[23] = pm.get_study_instance_uid();
            tmp_data[24] = pm.get_study_id();
            tmp_data[25] = pm.get_specific_character_set();
            tmp_data[26] = pm.get_institutionName();
            tmp_data[27] = pm.get_scheduledProcedureStepDescription();


            String dicomSuffix = seriesPaths[i].split(";")[k];
            if (dicomSuffix.equals("1")) {
                dicomSuffix = "";
            } else if (dicomSuffix.equals("2")) {
                dicomSuffix = "";
            } else if (dicomSuffix.equals("3")) {
                dicomSuffix = "";
            } else if (dicomSuffix.equals("4")) {
                dicomSuffix = "";
            } else {
                dicomSuffix = "";
            }
            // dicomPath uses the capture's last date and time part, the same for every frame, so
            // each frame's PW line is appended to one text file. dicomPathNew below uses this
            // frame's own date and time and leaves its name in dicomName for the report.
            dicomPath = exportMultiDicom(context, datePaths[i + 1].split(";")[multiFrameImagePaths.length - 1],
                                                  timePaths[i + 1].split(";")[multiFrameImagePaths.length - 1],
                                                  exportDir, "_" + dicomSuffix);
            String pwInfoResult = exportMultiPWInfo(context, pwInfoPaths[i].split(";")[k], dicomPath); // get PW PART
            String dicomPathNew = exportMultiDicom(context, tmp_data[5], tmp_data[4], exportDir, "_" + dicomSuffix);
            // updateCnt gives 1, 2, ..., n-1 and then 0 for the last of n frames, e.g. 1, 2, 0 for
            // three, and is passed along with the frame count n.
            int updateCnt = (k == multiFrameImagePaths.length - 1) ? 0 : k + 1;
            dicomResult = imageDCMObj.LelSetDICOM(bmpSrc, tmp_data, updateCnt, multiFrameImagePaths.length, dicomPathNew, isDICOMTagFlavor);
            // In tag-flavor mode every frame logs the tag values and nothing is reported, but the
            // loop goes on through all frames instead of ending the export.
            if (outputType == 1) {
                Log.d("", " exportMultiFrameDICOM "+k);
                for (Map.Entry<String, String> entry : CommonId.dicomTagDictionary.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    Log.d("", key+" = "+imageDCMObj.LelGetOutputDICOMTagInfo (value));
                }
            } else {
                // Reporting waits for the last frame, when dicomName holds that frame's name; in
                // custom mode the finished temporary file is copied into the tree and deleted
                // after a successful copy.
                if (updateCnt == 0) {
                    if (dicomName.length() > 1) {
                        if (dicomResult == 1) {
                            // 成功
                            if (toggleExportCustomPath) {
                                try {
                                    File fileTmp = new File(dicomPathNew);
                                    copyFileToCustomPathUsingFileChannels(fileTmp, writeFileToCustomPath(dicomName, exportDir.replace(" ","_"), pickedDir, 4, context), context); //DICOM (index = 4)
                                    fileTmp.delete();
                                    sb.append("\n" + dicomName);
                                } catch (IOException e) {
                                    Log.e("Export", "IOException: " + e.getMessage());
                                    if (isStorageFull(e)) {
                                        sb.append("\n" + context.getString(R.string.ioexception_storage_full) + " " + dicomName);
                                    } else {
                                        sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + dicomName);
                                    }
                                } catch (Exception e) {
                                    Log.e("Export", "Exception: " + e.getMessage());
                                    sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + dicomName);
                                }
                            } else {
                                sb.append("\n" + dicomName);
                            }
                        } else {
                            // failed to export DICOM
                            sb.append("\n(" + "Failed, ErrorCode = " + String.valueOf(dicomResult)+") " + dicomName );
                        }
                    }
                    // The collected PW text of the capture: in custom mode it sits in the
                    // Documents folder beside the temporary DICOM, is copied into the tree under
                    // the returned name and then deleted; locally it already sits in the patient
                    // folder.
                    if (pwInfoResult.length() > 1){
                        if (toggleExportCustomPath) {
                            try {
                                File fileTmp = new File(multiPWInfoPath);
                                copyFileToCustomPathUsingFileChannels(fileTmp, writeFileToCustomPath(pwInfoResult, exportDir.replace(" ","_"), pickedDir, 5, context),context); //TXT (index = 5)
                                fileTmp.delete();
                                sb.append("\n" + pwInfoResult);
                            } catch (IOException e) {
                                Log.e("Export", "IOException: " + e.getMessage());
                                if (isStorageFull(e)) {
                                    sb.append("\n" + context.getString(R.string.ioexception_storage_full) + " " + pwInfoResult);
                                } else {
                                    sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + pwInfoResult);
                                }
                            } catch (Exception e) {
                                Log.e("Export", "Exception: " + e.getMessage());
                                sb.append("\n" + context.getString(R.string.ioexception_export_failed) + " " + pwInfoResult);
                            }
                        } else {
                            sb.append("\n" + pwInfoResult);
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives a language id from the device locale: codes handled in the switch are resolved
     * directly, and any other locale is searched among the ids in
     * UserSettingsActivity.languageOption.
     */
    public static String mappingLangIdFromSys() {
        // e,g, Locale.getDefault().toString() = en_US
        String language = Locale.getDefault().toString();

        // Only the part before the first '_' is switched on: "en_US" gives "en".
        String languageArray[] = language.split("_");
        Boolean mapFlag = false;
        switch (languageArray[0]) {
            case "en" :
                mapFlag = true;
                language = "";
                break;
            case "fr":
                mapFlag = true;
                language = "";
                break;
            case "pt":
                mapFlag = true;
                language = "";
                break;
            case "es":
                mapFlag = true;
                language = "";
                break;
            case "zh":
                if (   language.contains("Hans")
                        || language.contains("")
                        ) {
                    mapFlag = true;
                    language = "";
                }
                else {
                    mapFlag = true;
                    language = "";
                }
                break;
            case "ko":
                mapFlag = true;
                language = "";
                break;
            case "ru":
                mapFlag = true;
                language = "";
                break;
            case "de":
                mapFlag = true;
                language = "";
                break;
            case "it":
                mapFlag = true;
                language = "";
                break;
            case "no":
            case "nb":
                mapFlag = true;
                language = "";
                break;
            default :
                break;
        }

        if ( !mapFlag ) {
            // languageOption holds label and id pairs, so the ids sit at the odd positions:
            // [label0, id0, label1, id1] gives [id0, id1].
            String[] lanSelectiveStrings = UserSettingsActivity.languageOption;
            int arraySize = lanSelectiveStrings.length/2;
            String[] lanSelectiveStrings2 = new String[arraySize];
            for (int i = 0; i < arraySize; ++i) {
                lanSelectiveStrings2[i] = lanSelectiveStrings[i*2+1];
            }
            for ( int i = 0; i < arraySize; ++i ) {
                // A match is either the whole locale text ignoring case or an id contained in it,
                // so a locale with an extra script or variant part after a listed id still
                // matches; the first matching id in list order wins.
                if (language.equalsIgnoreCase(lanSelectiveStrings2[i]) ||
                        language.contains(lanSelectiveStrings2[i])) {
                    language = lanSelectiveStrings2[i];
                    mapFlag = true;
                    break;
                }
            }
        }

        if ( !mapFlag ) {
            // return an empty string if the system language is not supported
            return "";
        }

        return language;
    }

    /**
     * Applies the language chosen in settings, or the one derived from the device locale when none
     * is saved, and recreates the Activity through setLocale_lel.
     */
    public static void loadLanguageSetting(Context context, boolean isCallInit) {
        SharedPreferences shPre = PreferenceManager.getDefaultSharedPreferences(context);
        String lanIdStr = shPre.getString("SETTINGS_LANGUAGE", "");
        Log.d(LelJNI.DEBUG_TAG, "loadLanguageSetting,  lanIdStr= "+ lanIdStr + ", userLanguageStr= "+ userLanguageStr + ", isHomePage= "+ isCallInit);
        if ( lanIdStr.length() < 1 ) {
            // lanIdStr is "" when no customized language is set by user
            lanIdStr = mappingLangIdFromSys();
        }
        // For init calls an unchanged language returns early; without this check every init call
        // would reapply the locale and recreate the Activity again.
        if ( isCallInit && lanIdStr.equalsIgnoreCase(userLanguageStr) ) {
            return;
        }
        // Only init calls record the applied language; other calls always apply it and recreate.
        if (isCallInit) {
            userLanguageStr = lanIdStr;
        }
        setLocale_lel(context, lanIdStr,true);
    }

    /**
     * Resolves languageCode the same way as loadLanguageSetting when it is null or empty, then
     * switches the app's resources to it.
     */
    public static void setLocale_lel(Context context, String languageCode, boolean bHideUI) {
        if ( languageCode == null  || languageCode.length() < 1 ) {
            SharedPreferences shPre = PreferenceManager.getDefaultSharedPreferences(context);
            languageCode = shPre.getString("SETTINGS_LANGUAGE", "");
            if ( languageCode.equals("") ){
                languageCode = mappingLangIdFromSys();
            }
        }
        Locale langLocale = new Locale("", "");
        // A matching id must have the form language_country, since both parts of the split are
        // read; the first matching id in languageOption wins.
        int arraySize = UserSettingsActivity.languageOption.length/2;
        for (int i = 0; i < arraySize; ++i) {
            if ( languageCode.equalsIgnoreCase(UserSettingsActivity.languageOption[2*i+1]) ) {
                String[] languageArray = languageCode.split("_");
                langLocale = new Locale(languageArray[0], languageArray[1]);
                break;
            }
        }
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.setLocale(langLocale);
        // mContextLang gets a context built from the new configuration, and updateConfiguration
        // also applies it to the passed context's resources.
        mContextLang = context.createConfigurationContext(config);
        resources.updateConfiguration(config, dm);
        // With bHideUI the context is cast to Activity and recreated so its views reload in the
        // new language; a non-Activity context then throws ClassCastException.
        if (bHideUI) {
            ((Activity)context).recreate();
        }
    }

    /**
     * Reads a string in the language last applied by setLocale_lel; before the first such call
     * mContextLang is null and this throws NullPointerException.
     */
    public static String getStringCU(int resid) {
        return mContextLang.getText(resid).toString();
    }

    /**
     * Switches exports to the picked document tree. Only the URI permission persists; pickedDir
     * and toggleExportCustomPath live in static fields and are lost when the process ends.
     */
    public static void setExportCustomPermission(Uri uri, Context context) {
        Log.d("Dev_tree", ""+uri.toString());
        pickedDir = DocumentFile.fromTreeUri(context, uri);
        toggleExportCustomPath = true;
        context.grantUriPermission(context.getPackageName(), uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // takePersistableUriPermission keeps tree access across restarts; it throws
        // SecurityException unless the URI was granted with persistable flags, as the document
        // tree picker grants them.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.
                FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /*
    * fileFormat 0 jpg 1 png 2 bmp 3 video 4 dicom 5 text
    * */
    public static DocumentFile writeFileToCustomPath(String fileName, String dir, DocumentFile pickedDir, int fileFormat, Context context) {
        // Makes sure <tree>/<folder_name>/<dir> exists and creates a file document there with the
        // MIME type for fileFormat. Each level is listed again after a creation so the new folder
        // is found. It returns null when fileFormat is outside 0 to 5 or the folder is not found.
        DocumentFile[] files = pickedDir.listFiles();
        DocumentFile newFile = null;
        boolean rootAppFolderExist = false;
        for(DocumentFile df : files) {
            if(df.isDirectory() && df.getName().equals(context.getString(R.string.folder_name))) {
                rootAppFolderExist = true;
            }
        }
        if (!rootAppFolderExist) {
            pickedDir.createDirectory(context.getString(R.string.folder_name));
        }
        DocumentFile[] rootFolder = pickedDir.listFiles();
        for(DocumentFile df : rootFolder) {
            if(df.isDirectory() && df.getName().equals(context.getString(R.string.folder_name))) {
                DocumentFile[] appFolder = df.listFiles();
                boolean dirExist = false;
                for(DocumentFile dirFolder : appFolder) {
                    if(dirFolder.isDirectory() && dirFolder.getName().equals(dir)) {
                        dirExist = true;
                    }
                }
                if(!dirExist) {
                    df.createDirectory(dir);
                }

                DocumentFile[] entirePathFolder = df.listFiles();
                for(DocumentFile df2 : entirePathFolder) {
                    if(df2.isDirectory() && df2.getName().equals(dir)) {
                        // With several folders named dir, a file is created in each and the last
                        // one created is returned.
                        switch (fileFormat) {
                            case 0: //jpg
                                newFile = df2.createFile("image/jpeg",fileName);
                                break;
                            case 1: //png
                                newFile = df2.createFile("image/png",fileName);
                                break;
                            case 2: //bmp
                                newFile = df2.createFile("image/bmp",fileName);
                                break;
                            case 3: //video
                                newFile = df2.createFile("video/mp4",fileName);
                                break;
                            case 4: //dicom
                                newFile = df2.createFile("application/dicom",fileName);
                                Log.d("", "application/octet-stream fileName:"+fileName);
                                break;
                            case 5: //text
                                newFile = df2.createFile("text/plain",fileName);
                                break;
                        }
                    }
                }
            }
        }
        return newFile;
    }

    /**
     * Copies the selected capture's patient fields into pmLoadedPatientInfo, reshaping only the
     * birthday.
     */
    public static void loadSelectedImagePatientInfoPM(PatientModel pmSelectedImage, PatientModel pmLoadedPatientInfo) {

        pmLoadedPatientInfo.set_MRN(pmSelectedImage.get_MRN(true), 0, true);

        Log.d("","loadSelectedImagePatientInfoPM");

        pmLoadedPatientInfo.set_lastName(pmSelectedImage.get_lastName(true), 0, true);
        pmLoadedPatientInfo.set_firstName(pmSelectedImage.get_firstName(true), 0, true);
        pmLoadedPatientInfo.set_middleName(pmSelectedImage.get_middleName(true), 0, true);
        // An 8-character birthday is read as month, day and year digits and stored year first,
        // "MMDDYYYY" becoming "YYYYMMDD"; any other length is copied through get_birthday(true)
        // like the name fields.
        if (pmSelectedImage.get_birthday(false).length() != 8) {
            pmLoadedPatientInfo.set_birthday(pmSelectedImage.get_birthday(true), 0, true);
        }
        else {
            String month = pmSelectedImage.get_birthday(false).substring(0,2);
            String day = pmSelectedImage.get_birthday(false).substring(2,4);
            String year = pmSelectedImage.get_birthday(false).substring(4,8);
            pmLoadedPatientInfo.set_birthday(year+month+day, pmSelectedImage.get_patientId(), false);
        }

        pmLoadedPatientInfo.set_performedBy(pmSelectedImage.get_performedBy());
        pmLoadedPatientInfo.set_time(pmSelectedImage.get_time());
        pmLoadedPatientInfo.set_date(pmSelectedImage.get_date());
        pmLoadedPatientInfo.set_sex(pmSelectedImage.get_sex());

        pmLoadedPatientInfo.set_stationName(pmSelectedImage.get_stationName());
        pmLoadedPatientInfo.set_institutionName(pmSelectedImage.get_institutionName());
        pmLoadedPatientInfo.set_accessionNumber(pmSelectedImage.get_accessionNumber());
        pmLoadedPatientInfo.set_instance(pmSelectedImage.get_instance());
        pmLoadedPatientInfo.set_referring_physician_name(pmSelectedImage.get_referring_physician_name());
        pmLoadedPatientInfo.set_referring_record(pmSelectedImage.get_referring_record());
        pmLoadedPatientInfo.set_indication(pmSelectedImage.get_indication());
        pmLoadedPatientInfo.set_scheduledStationName(pmSelectedImage.get_scheduledStationName());
        pmLoadedPatientInfo.set_study_description(pmSelectedImage.get_study_description());
        pmLoadedPatientInfo.set_full_name(pmSelectedImage.get_full_name());
        pmLoadedPatientInfo.set_study_instance_uid(pmSelectedImage.get_study_instance_uid());
        pmLoadedPatientInfo.set_study_id(pmSelectedImage.get_study_id());
        pmLoadedPatientInfo.set_specific_character_set(pmSelectedImage.get_specific_character_set());
        pmLoadedPatientInfo.set_scheduledProcedureStepDescription(pmSelectedImage.get_scheduledProcedureStepDescription());

    }

    /**
     * True when the message contains "no space left" in any letter case, as in "No space left on
     * device"; a null message counts as not full.
     */
    private static boolean isStorageFull(IOException e) {
        String message = e.getMessage();
        return message != null && message.toLowerCase().contains("no space left");
    }
}
