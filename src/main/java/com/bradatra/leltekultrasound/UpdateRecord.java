/*
 * Appends text records to two files in a Downloads folder under the path from
 * CommonUtils.getLelStoragePath(), and can ask an Activity for write-storage permission.
 * writeToFile writes a comma-separated column header once, when its file is first created, then
 * appends the caller's content. writeLogToFile does the same append to a separate debug file with
 * no header. Write errors are logged and never thrown, so callers cannot tell whether a record was
 * saved.
 */
package com.bradatra.leltekultrasound;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class UpdateRecord {

    /**
     * The request code is handed to requestPermissions, and the activity's permission-result
     * callback receives it back to identify this request.
     */
    int lel_request_code = 123456;
    /**
     * Set once when the object is built; nothing in this class changes it.
     */
    public Date date = new Date();

    /**
     * The prompt is asynchronous: this method returns before the user answers, and the answer
     * arrives only through the activity's permission callback.
     */
    public void checkPermissions(final Activity mSelf) {
        int permission = mSelf.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d("xxxxx","D permission");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.d("xxxxx","D not permission");
            // We don't have permission so prompt the user

            mSelf.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    lel_request_code
            );

        }
    }

    public void writeToFile(final String content) {
        final String folderLocation = CommonUtils.getLelStoragePath() +  File.separator + Environment.DIRECTORY_DOWNLOADS;
        File folder = new File(folderLocation);

        // If the folders cannot be made, createNewFile below throws IOException, which the catch
        // at the end logs.
        if(!folder.exists())
            folder.mkdirs();

        final File file = new File(folder,"Bit File Upgrade202106.txt");
        try {
            // The header is written only when the file does not yet exist, so each file gets it
            // once and later calls only append.
            if(!file.exists()){
                file.createNewFile();

                // new file: write the column header first
                FileOutputStream fo = new FileOutputStream(file, true);
                try {
                    fo.write(("SSID, Start Time, Current FPGA, New FPGA, Retry 1, Retry 2, Success/Fail, End Time " ).getBytes());
                    fo.flush();
                } finally {
                    fo.close();
                }
            }

            // Append mode keeps earlier records. The caller must supply any separators or line
            // breaks, since content is written exactly as given in the platform default charset.
            FileOutputStream fo = new FileOutputStream(file, true);
            try {
                fo.write(content.getBytes());
                fo.flush();
            } finally {
                // The finally block closes the stream even when write or flush throws.
                fo.close();
            }
        }catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Uses the same folder and append steps as writeToFile but targets a separate debug file and
     * never writes a header.
     */
    public void writeLogToFile(final String content) {
        final String folderLocation = CommonUtils.getLelStoragePath() +  File.separator + Environment.DIRECTORY_DOWNLOADS;
        File folder = new File(folderLocation);

        if(!folder.exists())
            folder.mkdirs();

        final File file = new File(folder,"Bit File Upgrade202106(Debug).txt");
        try {
            if(!file.exists()){
                file.createNewFile();
            }

            FileOutputStream fo = new FileOutputStream(file, true);
            try {
                fo.write(content.getBytes());
                fo.flush();
            } finally {
                fo.close();
            }
        }catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

}
