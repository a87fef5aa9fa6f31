/*
 * A file writer for XLog that appends each log line to a file and flushes it right away. open must
 * succeed before appendLog is called. close releases the stream and forgets the file so the writer
 * can be opened again.
 */
package com.symetec.logger;

import android.util.Log;

import com.elvishew.xlog.internal.Platform;
import com.elvishew.xlog.printer.file.writer.Writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SimpleWriter extends Writer {
    private BufferedWriter bufferedWriter;
    private String logFileName;
    private File logFile;

    /**
     * A hook for subclasses. The base version does nothing, and open calls it only when open
     * itself created the file.
     */
    public void onNewFileCreated(File newFile) {
    }

    public SimpleWriter() {
    }

    /**
     * Returns false after logging any failure in creating the file or opening the stream, and
     * resets all state through close. An existing file is opened in append mode, so earlier
     * content is kept.
     */
    public boolean open(File file) {
        this.logFileName = file.getName();
        this.logFile = file;
        boolean newFileCreated = false;
        if (!this.logFile.exists()) {
            try {
                newFileCreated = this.logFile.createNewFile();
            } catch (Exception e) {
                Log.e("xlog", "open", e);
                this.close();
                return false;
            }
        }

        try {
            this.bufferedWriter = new BufferedWriter(new FileWriter(this.logFile, true));
            if (newFileCreated) {
                this.onNewFileCreated(this.logFile);
            }

            return true;
        } catch (Exception e) {
            Log.e("xlog", "open", e);
            this.close();
            return false;
        }
    }

    /**
     * Also returns false if the file has been deleted since open, even though the stream is still
     * held.
     */
    public boolean isOpened() {
        return this.bufferedWriter != null && this.logFile.exists();
    }

    public File getOpenedFile() {
        return this.logFile;
    }

    public String getOpenedFileName() {
        return this.logFileName;
    }

    /**
     * Flushing after every line means each entry reaches the file as soon as it is written. Any
     * write error is logged and swallowed rather than passed to the caller.
     */
    public void appendLog(String flattenedLog) {
        try {
            this.bufferedWriter.write(flattenedLog);
            this.bufferedWriter.newLine();
            this.bufferedWriter.flush();
        } catch (Exception e) {
            Log.e("xlog", "appendLog", e);
            Platform.get().warn("append log failed: " + e.getMessage());
        }

    }

    /**
     * Always returns true. A failure while closing is only logged, and the fields are cleared
     * either way.
     */
    public boolean close() {
        if (this.bufferedWriter != null) {
            try {
                this.bufferedWriter.close();
            } catch (Exception e) {
                Log.e("xlog", "close", e);
            }
        }

        this.bufferedWriter = null;
        this.logFileName = null;
        this.logFile = null;
        return true;
    }
}
