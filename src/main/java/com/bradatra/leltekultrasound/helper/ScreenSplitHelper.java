/*
 * Saves split-screen captures and their settings for each PID, and reads them back for import.
 * Each export builds root/folder_name/PID/<subfolder> one mkdir at a time, writes one file, asks
 * the media scanner to index it, and returns the subfolder path, or "" on any failure. The static
 * mFolderType picks single or dual subfolders for both writing and reading, so it must hold the
 * same value when data is exported and when it is imported. The Dir readers take the browse-image
 * folder path and rewrite it to the sibling raw or data folder. Every reader reports problems only
 * by setting Probe.CannotImport to a string resource id.
 */
package com.bradatra.leltekultrasound.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSplitHelper {

    // 分割畫面的資料夾類型：0 為單分割，1 為雙分割
    public static int mFolderType;

    // 將分割畫面的圖存成 JPG，並回傳所在資料夾的 path
    public static String exportBrowsePic(Context context, Bitmap mBitmap,
                                         String PID, String fileName) {
        // Builds the browse-image folder, whose returned path is what the Dir readers later
        // rewrite into the matching raw or data folder.
        File mediaStorageDir = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));

        // mkdir creates only one level, so the parent from getLelStoragePath must already exist or
        // the export stops here with "".
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                return "";
            }
        }

        // Only spaces are replaced; for example, PID "A 12 B" becomes folder "A_12_B". Every
        // export and every reader path built from these folders uses the same mapping, so one PID
        // lands in one folder.
        if (PID.contains(" ")) {
            PID = PID.replace(" ", "_");
        }

        File patientPid = new File(mediaStorageDir, PID);

        // Each level is created separately and in order because mkdir fails when its parent is
        // missing. An existing folder is reused as is.
        if (!patientPid.exists()) {
            if (!patientPid.mkdir()) {
                return "";
            }
        }

        String folderName = "ImportImage";
        // Example: mFolderType 1 gives .../PID/DualScreenImportImage, and any other value gives
        // .../PID/ImportImage.
        if (mFolderType == 1) {
            folderName = "DualScreenImportImage";
        }

        File combineImage = new File(patientPid, folderName);

        if (!combineImage.exists()) {
            if (!combineImage.mkdir()) {
                return "";
            }
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // A FileOutputStream replaces any existing file of the same name, so exporting the same
        // fileName twice keeps only the newer image.
        File imageFile = new File(combineImage, fileName + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG quality. Any exception, including one thrown by
            // compress, returns "" instead of the folder, and the scanner is told only after the
            // stream is closed.
            mBitmap.compress(format, 100, os);
            os.flush();
            os.close();
            notifyAlbum(context, imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // The folder is returned rather than the file. The readers take folder and file name as
        // separate arguments.
        return combineImage.getPath();
    }

    /**
     * Same steps as exportBrowsePic but into the raw-image folder. In single mode it shares
     * ImportImageData with the text and JSON exports, while dual mode keeps the images in
     * DualScreenImportImageRaw, apart from DualScreenImportImageData.
     */
    public static String exportImportPic(Context context, Bitmap mBitmap, String PID,
                                         String fileName) {
        File mediaStorageDir = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                return "";
            }
        }

        if (PID.contains(" ")) {
            PID = PID.replace(" ", "_");
        }

        File patientPid = new File(mediaStorageDir, PID);

        if (!patientPid.exists()) {
            if (!patientPid.mkdir()) {
                return "";
            }
        }

        String folderName = "ImportImageData";
        if (mFolderType == 1) {
            folderName = "DualScreenImportImageRaw";
        }

        File combineImage = new File(patientPid, folderName);

        if (!combineImage.exists()) {
            if (!combineImage.mkdir()) {
                return "";
            }
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        File imageFile = new File(combineImage, fileName + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(imageFile);
            mBitmap.compress(format, 100, os);
            os.flush();
            os.close();
            notifyAlbum(context, imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return combineImage.getPath();
    }

    /**
     * Writes the strings into one .txt file in the same data folder that readTextFromDir and
     * readTextFromDocumentFile read back.
     */
    public static String exportImportText(Context context, ArrayList<String> mArrayList,
                                          String PID, String fileName) {
        File mediaStorageDir = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                return "";
            }
        }

        if (PID.contains(" ")) {
            PID = PID.replace(" ", "_");
        }

        File patientPid = new File(mediaStorageDir, PID);

        if (!patientPid.exists()) {
            if (!patientPid.mkdir()) {
                return "";
            }
        }

        String folderName = "ImportImageData";
        if (mFolderType == 1) {
            folderName = "DualScreenImportImageData";
        }

        File combineImage = new File(patientPid, folderName);

        // check 資料夾 是否存在，不存在則建立
        if (!combineImage.exists()) {
            if (!combineImage.mkdir()) {
                return "";
            }
        }

        // 初始化檔案格式
        File textFile = new File(combineImage, fileName + ".txt");

        // The strings are joined with nothing between them, so the readers, which split on ";",
        // only get the entries back if each string already ends with ";". For example, ["P_2;",
        // "G_5;"] is written as "P_2;G_5;". An empty list writes an empty file.
        String text = "";
        for (int i = 0; i < mArrayList.size(); i++) {
            text += mArrayList.get(i);
        }

        try {
            // Writes in the platform default charset. Only IOException is caught, and the new file
            // is reported to the media scanner like the images.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(textFile));

            osw.write(text);
            osw.close();
            notifyAlbum(context, textFile);
        } catch (IOException ignored) {
            return "";
        }
        return combineImage.getPath();
    }

    /**
     * Wraps the objects in one JSON array so that the JSON readers can parse the whole file back
     * with a single new JSONArray.
     */
    public static String exportImportJsonText(Context context, ArrayList<JSONObject> mArrayList, String PID, String fileName) {
        File mediaStorageDir = new File(CommonUtils.getLelStoragePath(), context.getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir())
                return "";
        }

        if (PID.contains(" ")) {
            PID = PID.replace(" ", "_");
        }

        File patientPid = new File(mediaStorageDir, PID);

        if (!patientPid.exists()) {
            if (!patientPid.mkdir()) {
                return "";
            }
        }

        String folderName = "ImportImageData"; // 單分割儲存資料夾
        if (mFolderType == 1) { // 雙分割儲存資料夾
            folderName = "DualScreenImportImageData";
        }

        File combineImage = new File(patientPid, folderName);

        // check 資料夾 是否存在，不存在則建立
        if (!combineImage.exists()) {
            if (!combineImage.mkdir()) {
                return "";
            }
        }

        // 初始化檔案格式
        File jsonFile = new File(combineImage, fileName + ".json");

        // The objects keep their list order, and an empty list is written as "[]".
        JSONArray array = new JSONArray();
        for (int i = 0; i < mArrayList.size(); i++) {
            array.put(mArrayList.get(i));
        }

        try {
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(jsonFile));

            osw.write(array.toString());
            osw.close();
            notifyAlbum(context, jsonFile);
        } catch (IOException e) {
            return "";
        }
        return combineImage.getPath();
    }

    /**
     * Saves one raw frame into a folder named per probeID; for example, probeID "7" gives
     * .../PID/RawImagesForResearch_7. This folder does not depend on mFolderType.
     */
    public static String exportRawImage(Context context, Bitmap mBitmap,
                                        String PID, String fileName, String probeID) {
        File mediaStorageDir = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                return "";
            }
        }
        if (PID.contains(" ")) {
            PID = PID.replace(" ", "_");
        }
        File patientPid = new File(mediaStorageDir, PID);

        if (!patientPid.exists()) {
            if (!patientPid.mkdir()) {
                return "";
            }
        }
        String folderName;
        folderName = "RawImagesForResearch_" + probeID;
        File combineImage = new File(patientPid, folderName);

        if (!combineImage.exists()) {
            if (!combineImage.mkdir()) {
                return "";
            }
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        File imageFile = new File(combineImage, fileName + ".jpg");

        try {
            FileOutputStream os = new FileOutputStream(imageFile);
            mBitmap.compress(format, 100, os);
            os.flush();
            os.close();
            notifyAlbum(context, imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // 輸出RawImage的路徑
        LelJNI.LelSetStr(CommonId.ParamId.STR_OUTPUT_RAW_IMAGE_PATH.getValue(), combineImage + "/" + fileName, 0);

        // Reached only after the JPEG was written, so the path handed to LelSetStr above points at
        // a saved image. That path omits the .jpg extension; for example, f1.jpg is passed as
        // .../RawImagesForResearch_7/f1.
        return combineImage.getPath();
    }

    /*
     *抓取JPG
     * */
    public static Bitmap readImgFromDir(Context context, Probe probe, String fileDir, String fileName) {
        // Returns null both when the file is missing and when it cannot be decoded. CannotImport
        // is set when the file is missing or an exception occurs, but not when decoding simply
        // yields null.
        Bitmap image = null; // 圖
        String folderName = "";

        // Turns the browse folder into its raw sibling by substring replacement:
        // .../PID/ImportImage becomes .../PID/ImportImageData, and .../PID/DualScreenImportImage
        // becomes .../PID/DualScreenImportImageRaw. A path without the substring is used as given.
        if (mFolderType != 0) {
            if (mFolderType == 1) {
                folderName = "DualScreenImportImageRaw";
                if (fileDir.contains("DualScreenImportImage"))
                    fileDir = fileDir.replace("DualScreenImportImage", folderName);
            }
        } else {
            folderName = "ImportImageData";
            if (fileDir.contains("ImportImage"))
                fileDir = fileDir.replace("ImportImage", folderName);
        }

        // fileName must already include the extension, such as "f1.jpg", because the exports add
        // ".jpg" themselves.
        File file = new File(fileDir + "/" + fileName); // 檔案位置
        if (!file.exists()) {
            // CannotImport is a static flag shared by every reader. It holds a string resource id,
            // and nothing in these methods clears it, so it keeps the last error set by any of
            // them.
            Probe.CannotImport = R.string.import_cannot;
            return image;
        }
        String picName = fileDir + "/" + fileName;
        try {
            InputStream is = new FileInputStream(picName);
            image = BitmapFactory.decodeStream(is); // 取得圖片內容，有可能不是圖的話會回傳null
            is.close();

        } catch (Exception e) {
            Probe.CannotImport = R.string.io_exception_jpg;
        }
        return image;
    }

    /**
     * 使用 DocumentFile 讀取相片
     */
    public static Bitmap readImgFromDocumentFile(Context context, DocumentFile root, String fileName) {
        // Same result as readImgFromDir, but read through DocumentFile. Instead of rewriting a
        // path, it looks under root for a child folder named ImportImageData or
        // DualScreenImportImageRaw.
        if (root == null || !root.isDirectory()) {
            Probe.CannotImport = R.string.import_cannot;
            return null;
        }
        String folderName = null;
        if (mFolderType != 0) {
            if (mFolderType == 1) {
                folderName = "DualScreenImportImageRaw";
            }
        } else {
            folderName = "ImportImageData";
        }

        // 確認是否有folderName資料夾
        if (folderName != null) {
            // If no child folder matches, or mFolderType is neither 0 nor 1, root itself is
            // searched for the file. The first name match wins.
            for (DocumentFile file : root.listFiles()) {
                if (file.isDirectory() && folderName.equals(file.getName())) {
                    root = file;
                    break;
                }
            }
        }

        // 確認是否有該圖檔
        DocumentFile textFile = null;
        for (DocumentFile file : root.listFiles()) {
            // Names are compared exactly, so fileName must include the extension and match its
            // case.
            if (file.isFile() && fileName.equals(file.getName())) {
                textFile = file;
                break;
            }
        }

        if (textFile == null) {
            Probe.CannotImport = R.string.import_cannot;
            return null;
        }

        // 讀取圖片
        Bitmap image = null;
        // try-with-resources closes the stream even when decoding throws. A null stream is
        // reported as import_cannot.
        try (InputStream is = context.getContentResolver().openInputStream(textFile.getUri())) {
            if (is != null)
                image = BitmapFactory.decodeStream(is);
            else
                Probe.CannotImport = R.string.import_cannot;
        } catch (Exception e) {
            Probe.CannotImport = R.string.io_exception_jpg;
        }
        return image;
    }

    /*
     *抓取Text
     * */
    public static ArrayList<String> readTextFromDir(Context context, Probe probe, String fileDir, String fileName) {
        // Returns the file's entries split on ";", or an empty list when the file is missing or
        // unreadable. When the probe check fails, CannotImport is set but the entries are still
        // returned.
        ArrayList<String> image = new ArrayList<>();
        image.clear();
        String folderName = "";

        // Text lives in the data folder for both modes: .../ImportImage becomes
        // .../ImportImageData, and .../DualScreenImportImage becomes
        // .../DualScreenImportImageData.
        if (mFolderType != 0) {
            if (mFolderType == 1) {
                folderName = "DualScreenImportImageData";
                if (fileDir.contains("DualScreenImportImage"))
                    fileDir = fileDir.replace("DualScreenImportImage", folderName);
            }
        } else {
            folderName = "ImportImageData";
            if (fileDir.contains("ImportImage"))
                fileDir = fileDir.replace("ImportImage", folderName);
        }

        File file = new File(fileDir + "/" + fileName); // 檔案位置
        String text = null;
        if (!file.exists()) {
            Probe.CannotImport = R.string.import_cannot;
        } else {
            String picName = fileDir + "/" + fileName;
            try {
                InputStream it = new FileInputStream(picName);
                InputStreamReader isr = new InputStreamReader(it);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder builder = new StringBuilder();

                // readLine drops line separators, so an entry split across lines is glued
                // together; for example, "a;b\nc;" reads as "a;bc;".
                while (true) {
                    String line = br.readLine();
                    if (line == null) break;
                    builder.append(line);
                }

                br.close();
                isr.close();
                it.close();
                text = builder.toString();

            } catch (IOException e) {
                Log.d("LesonoDEBUG", "IOException readTextFromDir:" + e.getMessage());
                Probe.CannotImport = R.string.io_exception_txt;
            }
        }

        if (text != null) {
            // split drops trailing empty entries, so "P_2;G_5;" yields ["P_2", "G_5"]. An empty
            // file yields one empty entry, which then fails the probe check below.
            image = new ArrayList<>(Arrays.asList(text.split(";")));
            try {
                // The first entry must carry the probe type after its first underscore; for
                // example, "P_2" gives 2. A missing or non-numeric part is caught and flagged. A
                // type that differs from Probe.getProbeType() is rejected only while the B-mode
                // SYS_MENU_ADV_ON parameter reads 0.
                int probeType = Integer.parseInt(image.get(0).split("_")[1]);
                if (probeType != Probe.getProbeType() && Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(),
                        CommonId.ParamId.SYS_MENU_ADV_ON.getValue()) == 0.0f) {
                    Probe.CannotImport = R.string.import_cannot;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                Probe.CannotImport = R.string.import_cannot;
            }
        }
        return image;
    }

    /**
     * 使用 DocumentFile 讀取txt檔案
     */
    public static ArrayList<String> readTextFromDocumentFile(Context context, Probe probe, DocumentFile root, String fileName) {
        // Same parsing and probe check as readTextFromDir, but the file is found by name under
        // root or under its ImportImageData or DualScreenImportImageData child. A missing root or
        // file gives an empty list with import_cannot.
        ArrayList<String> image = new ArrayList<>();
        image.clear();
        if (root == null || !root.isDirectory()) {
            Probe.CannotImport = R.string.import_cannot;
            return image;
        }
        String folderName = null;
        if (mFolderType != 0) {
            if (mFolderType == 1) {
                folderName = "DualScreenImportImageData";
            }
        } else {
            folderName = "ImportImageData";
        }

        // 確認是否有folderName資料夾
        if (folderName != null) {
            for (DocumentFile file : root.listFiles()) {
                if (file.isDirectory() && folderName.equals(file.getName())) {
                    root = file;
                    break;
                }
            }
        }

        // 確認是否有該txt檔
        DocumentFile textFile = null;
        for (DocumentFile file : root.listFiles()) {
            if (file.isFile() && fileName.equals(file.getName())) {
                textFile = file;
                break;
            }
        }

        if (textFile == null) {
            Probe.CannotImport = R.string.import_cannot;
            return image;
        }

        // 讀取txt
        String text = null;
        try {
            // A null stream leaves text null, so an empty list comes back without any flag being
            // set.
            InputStream isr = context.getContentResolver().openInputStream(textFile.getUri());
            if (isr != null) {
                InputStreamReader reader = new InputStreamReader(isr);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder texts = new StringBuilder();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) break;
                    texts.append(line);
                }
                bufferedReader.close();
                reader.close();
                isr.close();
                text = texts.toString();
            }
        } catch (IOException e) {
            Log.d("LesonoDEBUG", "IOException readTextFromDir: " + e.getMessage());
            Probe.CannotImport = R.string.io_exception_txt;
        }

        if (text != null) {
            image = new ArrayList<>(Arrays.asList(text.split(";")));
            try {
                int probeType = Integer.parseInt(image.get(0).split("_")[1]);
                if (probeType != Probe.getProbeType() && Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(),
                        CommonId.ParamId.SYS_MENU_ADV_ON.getValue()) == 0.0f) {
                    Probe.CannotImport = R.string.import_cannot;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                Probe.CannotImport = R.string.import_cannot;
            }
        }
        return image;
    }

    /**
     * Reads the file written by exportImportJsonText from the same data folder as readTextFromDir
     * and returns its objects in file order. A missing or unreadable file gives an empty list.
     */
    public static ArrayList<JSONObject> readJsonTextFromDir(Context context, Probe probe, String fileDir, String fileName) {
        ArrayList<JSONObject> image = new ArrayList<JSONObject>();
        image.clear();
        String folderName = "";

        if (mFolderType != 0) {
            if (mFolderType == 1) {
                folderName = "DualScreenImportImageData";
                if (fileDir.contains("DualScreenImportImage"))
                    fileDir = fileDir.replace("DualScreenImportImage", folderName);
            }
        } else {
            folderName = "ImportImageData";
            if (fileDir.contains("ImportImage"))
                fileDir = fileDir.replace("ImportImage", folderName);
        }

        String text = null;
        File file = new File(fileDir + "/" + fileName);

        if (!file.exists()) {
            Probe.CannotImport = R.string.import_cannot;
        } else {
            String picName = fileDir + "/" + fileName;
            try {
                InputStream it = new FileInputStream(picName);
                InputStreamReader isr = new InputStreamReader(it);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder builder = new StringBuilder();

                while (true) {
                    String line = br.readLine();
                    if (line == null) break;
                    builder.append(line);
                }

                br.close();
                isr.close();
                it.close();
                text = builder.toString();

            } catch (IOException e) {
                Log.d("LesonoDEBUG", "IOException readTextFromDir:" + e.getMessage());
                Probe.CannotImport = R.string.io_exception_txt;
            }
        }
        // The whole file must be one JSON array of objects. A parse error stops the loop, so
        // objects added before it stay in the returned list while CannotImport is set.
        if (text != null) { // parsing JSON
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    image.add(array.getJSONObject(i));
                    // Every object needs a "tag" key, or get throws JSONException and ends
                    // parsing. For an object tagged "ProbeType", its "value" string is parsed and
                    // checked under the same SYS_MENU_ADV_ON rule as the text readers; for
                    // example, {"tag":"ProbeType","value":"2"} gives 2.
                    if (((String) array.getJSONObject(i).get("tag")).equals("ProbeType")) {
                        try {
                            int probeType = Integer.parseInt((String) array.getJSONObject(i).get("value"));
                            if (probeType != Probe.getProbeType() && Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(),
                                    CommonId.ParamId.SYS_MENU_ADV_ON.getValue()) == 0.0f) {
                                Probe.CannotImport = R.string.import_cannot;
                            }
                        } catch (NumberFormatException ignored) {
                            Probe.CannotImport = R.string.import_cannot;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Probe.CannotImport = R.string.import_cannot;
            }
        }
        return image;
    }

    /**
     * 使用 DocumentFile 讀取json檔案
     */
    public static ArrayList<JSONObject> readJsonTextFromDocumentFile(Context context, Probe probe, DocumentFile root, String fileName) {
        // Combines the DocumentFile lookup of readTextFromDocumentFile with the JSON parsing of
        // readJsonTextFromDir.
        ArrayList<JSONObject> image = new ArrayList<>();
        image.clear();
        if (root == null || !root.isDirectory()) {
            Probe.CannotImport = R.string.import_cannot;
            return image;
        }
        String folderName = null;
        if (mFolderType != 0) {
            if (mFolderType == 1) {
                folderName = "DualScreenImportImageData";
            }
        } else {
            folderName = "ImportImageData";
        }

        // 確認是否有folderName資料夾
        if (folderName != null) {
            for (DocumentFile file : root.listFiles()) {
                if (file.isDirectory() && folderName.equals(file.getName())) {
                    root = file;
                    break;
                }
            }
        }

        // 確認是否有該json檔
        DocumentFile jsonFile = null;
        for (DocumentFile file : root.listFiles()) {
            if (file.isFile() && fileName.equals(file.getName())) {
                jsonFile = file;
                break;
            }
        }

        if (jsonFile == null) {
            Probe.CannotImport = R.string.import_cannot;
            return image;
        }

        // 讀取json
        String text = null;
        try {
            InputStream isr = context.getContentResolver().openInputStream(jsonFile.getUri());
            if (isr != null) {
                InputStreamReader reader = new InputStreamReader(isr);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder texts = new StringBuilder();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) break;
                    texts.append(line);
                }
                bufferedReader.close();
                reader.close();
                isr.close();
                text = texts.toString();
            }
        } catch (IOException e) {
            Log.d("LesonoDEBUG", "IOException readTextFromDir:" + e.getMessage());
            Probe.CannotImport = R.string.io_exception_txt;
            // Unlike readJsonTextFromDir, an IOException returns at once with io_exception_txt, so
            // no partial parsing happens.
            return image;
        }

        if (text != null) { // parsing JSON
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    image.add(array.getJSONObject(i));
                    if (((String) array.getJSONObject(i).get("tag")).equals("ProbeType")) {
                        try {
                            int probeType = Integer.parseInt((String) array.getJSONObject(i).get("value"));
                            if (probeType != Probe.getProbeType() && Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(),
                                    CommonId.ParamId.SYS_MENU_ADV_ON.getValue()) == 0.0f) {
                                Probe.CannotImport = R.string.import_cannot;
                            }
                        } catch (NumberFormatException ignored) {
                            Probe.CannotImport = R.string.import_cannot;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("LesonoDEBUG", "JSONException parsing JSON: " + e.getMessage());
                Probe.CannotImport = R.string.import_cannot;
            }
        }
        return image;
    }

    public static void notifyAlbum(Context context, File file) {
        Uri data = Uri.parse("file://" + file.getAbsolutePath());
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }
}
