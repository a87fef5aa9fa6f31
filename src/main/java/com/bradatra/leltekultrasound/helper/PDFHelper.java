/*
 * Exports a scrolling report view as a multi-page PDF. The file goes either into a folder tree the
 * user granted through the storage access framework or into a directory under the app's storage
 * path. savePdfFile draws page slices on the caller's looper thread, then writes and closes the
 * document on a new thread and reports through the single static PDFCallback. Static state links
 * the calls: initCallback must set the callback before a save completes. setExportCustomPermission
 * sets pickedDirPDF and switches later saves to the branch that passes that tree to
 * writeFileToCustomPath.
 */
package com.bradatra.leltekultrasound.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;

import com.bradatra.leltekultrasound.R;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PDFHelper {
    /**
     * Selects the save branch: false writes under the app storage path, true writes into
     * pickedDirPDF. Only setExportCustomPermission sets it to true here, and as a static field it
     * resets when the process restarts.
     */
    public static boolean toggleExportCustomPathPDF = false;
    /**
     * Root of the tree the user picked. The custom-path branch dereferences it, so it must be set
     * whenever the toggle is true.
     */
    public static DocumentFile pickedDirPDF;
    public interface PDFCallback {
        /**
         * Receives the success text, the error text and a display path. It is called on the
         * background writer thread, so UI work inside it must be posted to the main thread.
         */
        void onPDFDoneCallback(String exportSuccessString, String exportErrorString, String absolutePathString);
    }

    /**
     * The single shared listener. savePdfFile calls it without a null check, so initCallback has
     * to run before the first save finishes.
     */
    private static PDFCallback pdfCallback;

    public static void savePdfFile(Context context, NestedScrollView view, String statisticName) {
        // The Handler binds to the calling thread's Looper. The caller therefore needs a Looper,
        // and the drawing runs on that thread after the current message.
        new Handler().post(() -> {
            SimpleDateFormat fileDateFormatString = new SimpleDateFormat("YYMMdd_HHmm", Locale.ENGLISH);
            final PdfDocument document = new PdfDocument();
            int height = view.getChildAt(0).getHeight();
            int width = view.getWidth();
            // A4 proportions (297 x 210)
            int pageHeight = width * 297 / 210;
            // The page count is a ceiling division. A width of 1050 gives pageHeight 1050*297/210
            // = 1485, and a content height of 3000 gives 2 full pages plus a remainder of 30, so 3
            // pages. A zero width makes pageHeight 0, and this modulo throws ArithmeticException;
            // a zero height produces no pages.
            int remainder = height % pageHeight;
            int pageSizes = height / pageHeight;
            if (remainder != 0) {
                pageSizes = pageSizes + 1;
            }
            for (int pages = 0; pages < pageSizes; pages++) {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, pageHeight, 1).setContentRect(new Rect(0, 0, width, pageHeight)).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                // Shifting the canvas up by pages*pageHeight makes view.draw land only the slice
                // for this page on it. With pageHeight 1485, page index 2 starts at content y
                // 2970.
                int offsetY = -pages * pageHeight;
                canvas.translate(0, offsetY);
                view.draw(canvas);
                document.finishPage(page);
            }
            // Naming, writing and the callback run on a new thread, started only after every page
            // is finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only spaces are replaced, so "Liver Scan" becomes Liver_Scan. That value
                    // serves as both the subfolder name and the file name prefix.
                    String statName = statisticName.replace(" ", "_");
                    Date date = Calendar.getInstance().getTime();
                    // The second-resolution stamp keeps repeated exports of one report apart,
                    // unless two of them land in the same second.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(date);
                    if (toggleExportCustomPathPDF) {
                        String outputPdfFileName = statName + "_" + timeStamp + ".pdf";
                        // May return null when the folders cannot be found or created. pdfPath
                        // then falls back to the bare file name for the error text.
                        DocumentFile pdfDocumentFile = writeFileToCustomPath(outputPdfFileName, statName, pickedDirPDF, context);
                        String exportSuccess = "";
                        String exportError = "";
                        String pdfPath = pdfDocumentFile != null ? pdfDocumentFile.getUri().getPath() : outputPdfFileName;
                        ContentResolver resolver = context.getContentResolver();
                        // With a null document file, getUri throws here, and the generic catch
                        // below reports an export failure.
                        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(pdfDocumentFile.getUri(), "w");
                             FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor())) {
                            document.writeTo(outputStream);
                            outputStream.flush();
                            FileChannel channel = outputStream.getChannel();
                            // force(true) pushes data and metadata to storage before the success
                            // message is built.
                            channel.force(true);
                            channel.close();
                            outputStream.close();
                            descriptor.close();
                            exportSuccess = context.getString(R.string.report_save) + "\n/" + pdfDocumentFile.getUri().getPath();
                        } catch (IOException e) {
                            Log.e("Export", "IOException: " + e.getMessage());
                            // The storage-full check reads only the exception message. Every other
                            // IOException gets the generic export-failed text.
                            if (isStorageFull(e)) {
                                exportError = context.getString(R.string.ioexception_storage_full) + " " + context.getString(R.string.report_save) + "\n/" + pdfPath;
                            } else {
                                exportError = context.getString(R.string.ioexception_export_failed) + " " + context.getString(R.string.report_save) + "\n/" + pdfPath;
                            }
                        } catch (Exception e) {
                            Log.e("Export", "Exception: " + e.getMessage());
                            exportError = context.getString(R.string.ioexception_export_failed) + " " + context.getString(R.string.report_save) + "\n/" + pdfPath;
                        }
                        document.close();
                        // The third argument is built from the tree name, folder_name, statName
                        // and the file name, not from the URI. It is sent even when the write
                        // failed.
                        pdfCallback.onPDFDoneCallback(exportSuccess, exportError, context.getString(R.string.report_save) + "\n/" + pickedDirPDF.getName() + "/" + context.getString(R.string.folder_name) + "/" + statName + "/" + outputPdfFileName);
                    } else {
                        // mkdir creates one level only. When it fails, the failure surfaces as the
                        // FileOutputStream error below.
                        File lelDir = new File(CommonUtils.getLelStoragePath(), context.getString(R.string.folder_name));
                        boolean isLelDirExists = lelDir.exists();
                        if (!isLelDirExists) {
                            lelDir.mkdir();
                        }
                        File statisticDir = new File(lelDir, statName);
                        isLelDirExists = statisticDir.exists();
                        if (!isLelDirExists) {
                            statisticDir.mkdir();
                        }
                        File pdfFile = new File(statisticDir, statName + "_" + timeStamp + ".pdf");
                        String exportSuccess = "";
                        String exportError = "";
                        try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                            document.writeTo(outputStream);
                            outputStream.flush();
                            outputStream.close();
                            // Unlike the custom branch, this success text joins report_save
                            // directly to the absolute directory, with no newline or leading
                            // slash.
                            exportSuccess = context.getString(R.string.report_save) + statisticDir + "/" + pdfFile.getName();
                        } catch (IOException e) {
                            Log.e("Export", "IOException: " + e.getMessage());
                            if (isStorageFull(e)) {
                                exportError = context.getString(R.string.ioexception_storage_full) + " " + context.getString(R.string.report_save) + statisticDir + "/" + pdfFile.getName();
                            } else {
                                exportError = context.getString(R.string.ioexception_export_failed) + " " + context.getString(R.string.report_save) + statisticDir + "/" + pdfFile.getName();
                            }
                        } catch (Exception e) {
                            Log.e("Export", "Exception: " + e.getMessage());
                            exportError = context.getString(R.string.ioexception_export_failed) + " " + context.getString(R.string.report_save) + statisticDir + "/" + pdfFile.getName();
                        }
                        document.close();
                        pdfCallback.onPDFDoneCallback(exportSuccess, exportError, statisticDir + "/" + pdfFile.getName());
                    }
                }
            }).start();
        });
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Divides by the logical density: with a density of 2, 20 px gives 10 dp.
        int dp = Math.round(px / displayMetrics.density);
        return dp;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Multiplies by the logical density: with a density of 2, 10 dp gives 20 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    public static void initCallback(PDFCallback callback) {
        pdfCallback = callback;
    }

    /**
     * Expects a tree URI from a directory picker. The persistable grant outlasts a restart, but
     * the two static fields set here do not.
     */
    public static void setExportCustomPermission(Uri uri, Context context) {
        Log.d("Alex_tree", uri.toString() + "");
        pickedDirPDF = DocumentFile.fromTreeUri(context, uri);
        toggleExportCustomPathPDF = true;
        context.grantUriPermission(context.getPackageName(), uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        context.getContentResolver().takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * Makes sure folder_name/outputFolderNam exists under customPathDirectory, creates the PDF
     * there and returns its DocumentFile, or null. Each existence check is a linear scan by name,
     * and each creation is followed by a fresh listFiles so that the new directory is picked up.
     */
    public static DocumentFile writeFileToCustomPath(String outputFileName, String outputFolderNam, DocumentFile customPathDirectory, Context context) {
        DocumentFile[] documentFiles = customPathDirectory.listFiles();
        boolean lelFolderExists = false;
        for (DocumentFile file : documentFiles) {
            boolean fileCondition = file.isDirectory() && file.getName().equals(context.getString(R.string.folder_name));
            if (fileCondition) {
                lelFolderExists = true;
            }
        }
        if (!lelFolderExists) {
            customPathDirectory.createDirectory(context.getString(R.string.folder_name));
        }
        documentFiles = customPathDirectory.listFiles();
        DocumentFile pdfDocumentFile = null;
        for (DocumentFile list : documentFiles) {
            if (list.isDirectory() && list.getName().equals(context.getString(R.string.folder_name))) {
                DocumentFile[] documentFiles2 = list.listFiles();
                boolean outputFolderExists = false;
                for (DocumentFile file : documentFiles2) {
                    boolean fileCondition = file.isDirectory() && file.getName().equals(outputFolderNam);
                    if (fileCondition) {
                        outputFolderExists = true;
                    }
                }
                if (!outputFolderExists) {
                    list.createDirectory(outputFolderNam);
                }
                documentFiles2 = list.listFiles();
                for (DocumentFile file : documentFiles2) {
                    boolean fileCondition = file.isDirectory() && file.getName().equals(outputFolderNam);
                    if (fileCondition) {
                        // If several directories share the output folder name, a file is created
                        // in each one, and the last file created is returned.
                        pdfDocumentFile = file.createFile("application/pdf", outputFileName);
                    }
                }
            }
        }
        return pdfDocumentFile;
    }

    private static boolean isStorageFull(IOException e) {
        String message = e.getMessage();
        // Matches the message case-insensitively, so "write failed: ENOSPC (No space left on
        // device)" counts as full. A null message counts as not full.
        return message != null && message.toLowerCase().contains("no space left");
    }

}
