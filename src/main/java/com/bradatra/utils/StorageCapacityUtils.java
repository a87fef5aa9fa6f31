/*
 * Decides whether there is enough free space to record, either in the app's own external files
 * folder or in a folder chosen through the Storage Access Framework. For a tree URI, the code
 * finds the volume's root directory from the URI's volume id and reads its free bytes with StatFs.
 * For the app folder, it runs StatFs on the folder directly. In both cases, the amount needed is
 * the required space plus the reserve.
 */
package com.bradatra.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageCapacityUtils {

    /**
     * 檢查儲存空間是否足夠，支援 SAF 和預設的應用外部儲存區域。
     *
     * @param context 應用程式的 Context。
     * @param safUri  SAF URI（如果使用 SAF）。
     * @param requiredCaptureSpace 需要的寫入空間。
     * @param minimumCaptureSpace  最小的保留空間。
     * @return 是否有足夠的儲存空間。
     */
    public static boolean hasEnoughStorage(Context context, Uri safUri, long requiredCaptureSpace, long minimumCaptureSpace) {
        if (safUri != null) {
            return hasEnoughSafStorage(context, safUri, requiredCaptureSpace, minimumCaptureSpace);
        } else {
            return hasEnoughAppStorage(context, requiredCaptureSpace, minimumCaptureSpace);
        }
    }

    /**
     * 檢查預設的應用外部儲存區域是否有足夠空間。
     *
     * @param context 應用程式的 Context。
     * @param requiredCaptureSpace 需要的寫入空間。
     * @param minimumCaptureSpace  最小的保留空間。
     * @return 是否有足夠的儲存空間。
     */
    public static boolean hasEnoughAppStorage(Context context, long requiredCaptureSpace, long minimumCaptureSpace) {
        // For example, 500 MB required plus a 100 MB reserve needs at least 600 MB available. A
        // missing folder or a StatFs failure counts as not enough.
        return hasEnoughAPPStorageStatFs(context.getExternalFilesDir(null), requiredCaptureSpace + minimumCaptureSpace);
    }

    public static boolean hasEnoughAPPStorageStatFs(File path, long minSpace) {
        if (path == null || !path.exists()) {
            return false;
        }

        try {
            StatFs stat = new StatFs(path.getPath());
            long availableBytes = stat.getAvailableBytes(); // 取得可用空間
            Log.d("StorageUtils", "Available bytes: " + availableBytes);
            return availableBytes >= minSpace;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 檢查 SAF 目錄是否有足夠空間。
     *
     * @param context 應用程式的 Context。
     * @param treeUri SAF URI。
     * @param requiredCaptureSpace 需要的寫入空間。
     * @param minimumCaptureSpace  最小的保留空間。
     * @return 是否有足夠的儲存空間。
     */
    public static boolean hasEnoughSafStorage(Context context, Uri treeUri, long requiredCaptureSpace, long minimumCaptureSpace) {
        long availableBytes = getAvailableStorageBytesFromUri(context, treeUri);
        Log.d("StorageUtils", "SAF Available bytes: " + availableBytes);
        // A negative value means the volume could not be found or measured. In that case the check
        // passes instead of blocking capture.
        if (availableBytes < 0) {
            return true;
        }
        return availableBytes >= (requiredCaptureSpace + minimumCaptureSpace);
    }

    /**
     * Returns -1 when the root can't be found or StatFs fails; hasEnoughSafStorage treats that as
     * unknown.
     */
    public static long getAvailableStorageBytesFromUri(Context context, Uri treeUri) {
        File targetFile = resolveStorageRootFromUri(context, treeUri);
        if (targetFile == null || !targetFile.exists()) {
            return -1;
        }
        try {
            StatFs stat = new StatFs(targetFile.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private static File resolveStorageRootFromUri(Context context, Uri treeUri) {
        if (treeUri == null) return null;

        // Decoding turns %3A into ':' so that the "primary:" test and the volume-id pattern see
        // plain text.
        String path = Uri.decode(treeUri.toString());

        // primary:xxxx
        if (path.contains("primary:")) {
            return Environment.getExternalStorageDirectory();
        }

        // SD card or OTG
        // content://.../tree/1234-5678%3A...
        Pattern pattern = Pattern.compile("tree/([^:/]+)");
        Matcher matcher = pattern.matcher(path);
        // Takes the text after "tree/" up to the first ':' or '/'; for example,
        // tree/1234-5678:DCIM yields 1234-5678.
        String volumeId = matcher.find() ? matcher.group(1) : null;

        if (volumeId == null) return null;

        // Match SD card root from external files dirs
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);

        // Each app-specific external folder lies on a different volume. Climbing each one to its
        // root and checking it for the id, by substring, finds the matching volume.
        for (File dir : dirs) {
            if (dir == null) continue;

            File root = getStorageRootFromDir(dir);
            if (root != null && root.getAbsolutePath().contains(volumeId)) {
                return root;
            }
        }

        return null;
    }

    /**
     * Climbs through parent folders until it finds one named storage or emulated, and returns the
     * folder just below it. For example, /storage/1234-5678/Android/data/x/files gives
     * /storage/1234-5678, and /storage/emulated/0/... gives /storage/emulated/0. Returns null if
     * no such parent exists.
     */
    private static File getStorageRootFromDir(File file) {
        if (file == null) return null;
        // /storage/1234-5678/Android/data/xxx/files
        while (file.getParentFile() != null) {
            File parent = file.getParentFile();
            if ("storage".equals(parent.getName()) || "emulated".equals(parent.getName())) {
                return file; // /storage/1234-5678 (external setting path)
            }
            file = parent;
        }
        return null;
    }
}
