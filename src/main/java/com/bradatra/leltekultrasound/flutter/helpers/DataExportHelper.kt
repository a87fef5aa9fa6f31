/*
 * Packs everything under the app's internal files directory into one timestamped ZIP archive in
 * the app-specific external Documents directory. exportFilesDir checks the source and destination,
 * names the archive and calls zipDirectory, which opens the streams and starts the recursive walk
 * in zipFile. Entry names come from getRelativePath, so paths inside the archive are relative to
 * filesDir. IO failures travel back up to exportFilesDir, which logs them and returns null.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.use

object DataExportHelper {

    private const val TAG = "DataExportUtil"
    /**
     * Copy buffer of 1024 * 1024 = 1,048,576 bytes, allocated once for each file added to the
     * archive.
     */
    private const val BUFFER_SIZE = 1024 * 1024

    /**
     * filesDir 到外部存储并压缩
     *
     * @param context Context
     * @return 导出成功的 ZIP 文件路径
     */
    fun exportFilesDir(context: Context): String? {
        val sourceDir = context.filesDir
        if (!sourceDir.exists() || !sourceDir.isDirectory) {
            Log.e(TAG, "源目录不存在或不是目录: ${sourceDir.absolutePath}")
            return null
        }

        return try {
            val externalDir = context.getExternalFilesDir(
                Environment.DIRECTORY_DOCUMENTS
            )
            if (externalDir == null) {
                Log.e(TAG, "外部存储不可用")
                return null
            }

            // The millisecond timestamp in the name keeps exports made at different times apart.
            val timestamp = System.currentTimeMillis()
            val zipFileName = "ultrasound_data_${timestamp}.zip"
            val zipFile = File(externalDir, zipFileName)

            zipDirectory(sourceDir, zipFile)
            Log.d(TAG, "数据已压缩至: ${zipFile.absolutePath}")
            zipFile.absolutePath
        } catch (e: IOException) {
            Log.e(TAG, "压缩导出失败", e)
            null
        }
    }

    @Throws(IOException::class)
    private fun zipDirectory(sourceDir: File, zipFile: File) {
        try {
            // use closes both streams even when copying fails, and closing the ZipOutputStream
            // writes the archive's central directory, so the file is a complete ZIP only after
            // this block returns.
            FileOutputStream(zipFile).use { fos ->
                ZipOutputStream(fos).use { zos ->
                    zipFile(sourceDir, sourceDir, zos)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "压缩文件时出错", e)
            // Rethrown after logging so that exportFilesDir turns the failure into a null result.
            throw e
        }
    }

    @Throws(IOException::class)
    private fun zipFile(rootDir: File, file: File, zos: ZipOutputStream) {
        if (file.isDirectory) {
            // Directory entries end with a slash so that ZIP readers treat them as folders, which
            // keeps empty directories in the archive.
            val relativePath = getRelativePath(rootDir, file) + "/"
            zos.putNextEntry(ZipEntry(relativePath))
            zos.closeEntry()

            // listFiles gives null for an unreadable directory; its entry is still written, but
            // its children are skipped.
            val files = file.listFiles() ?: return
            for (child in files) {
                zipFile(rootDir, child, zos)
            }
        } else {
            val relativePath = getRelativePath(rootDir, file)
            zos.putNextEntry(ZipEntry(relativePath))

            FileInputStream(file).use { fis ->
                val buffer = ByteArray(BUFFER_SIZE)
                var len: Int
                while (fis.read(buffer).also { len = it } > 0) {
                    zos.write(buffer, 0, len)
                }
            }
            zos.closeEntry()
        }
    }

    private fun getRelativePath(rootDir: File, file: File): String {
        // Relativizing URIs gives a forward-slash path below rootDir; for example, root
        // /data/files/ and file /data/files/a/b.png give a/b.png.
        return rootDir.toURI().relativize(file.toURI()).path
    }
}
