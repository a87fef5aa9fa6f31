/*
 * Collects the log directory, tag, file retention time and debug flag through chainable setters,
 * then applies them once in initLog. initLog points ILogger at an XLogReporitory and creates a
 * dated file printer in the chosen directory. It then starts XLog with that printer, adding logcat
 * output in debug mode. Settings changed after initLog has run are not applied, because initLog is
 * the only place that reads them.
 */
package com.symetec.logger;

import android.text.TextUtils;

import com.symetec.us.modules.ILogger;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

import java.io.File;

public final class LoggerConfiguration {
    private String mLogPath = "";
    private String mLogTag = "SymetecUS";
    /**
     * 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms. FileLastModifiedCleanStrategy uses it as the age
     * limit for log files.
     */
    private long mFileKeepingMaxTime = 5 * 24 * 60 * 60 * 1000L; // 5Day
    private boolean mDebug = true;
    private String defaultDir;

    public LoggerConfiguration(String defaultDir) {
        this.defaultDir = defaultDir;
    }

    public LoggerConfiguration setFileKeepingMaxTime(long maxKeepingTime) {
        mFileKeepingMaxTime = maxKeepingTime;
        return this;
    }

    /**
     * The directory is created if it is missing. If mkdirs fails, defaultDir is stored without any
     * check, so the configured path may silently become the default one.
     */
    public LoggerConfiguration setLogPath(String path) {
        File configLogPath = new File(path);
        if (!configLogPath.exists()) {
            if (!configLogPath.mkdirs()) {
                mLogPath = defaultDir;
                return this;
            }
        }
        mLogPath = path;
        return this;
    }

    public LoggerConfiguration setLogTag(String name) {
        mLogTag = name;
        return this;
    }

    public LoggerConfiguration setDebug(boolean isDebug) {
        mDebug = isDebug;
        return this;
    }

    public void initLog() {

        // 日志路径为空，取用默认路径
        if (TextUtils.isEmpty(mLogPath)) {
            // An empty path falls back to defaultDir, which also runs the directory creation in
            // setLogPath.
            setLogPath(defaultDir);
        }

        // 设置日志仓库
        ILogger.setLogRepository(new XLogReporitory());

        // 设置日志打印器
        FilePrinter filePrinter = new FilePrinter
                .Builder(mLogPath)
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new NeverBackupStrategy())
                .cleanStrategy(new FileLastModifiedCleanStrategy(mFileKeepingMaxTime))
                .flattener(new PatternFlattener("{d} {L}/{t}: {m}"))
                .build();

        // Debug mode accepts every level and prints to both logcat and the file. Otherwise only
        // DEBUG and higher levels are kept, and they go to the file alone.
        if (mDebug) {
            AndroidPrinter androidPrinter = new AndroidPrinter(true);
            XLog.init(
                    new LogConfiguration.Builder()
                            .logLevel(LogLevel.ALL)
                            .tag(mLogTag)
                            .enableThreadInfo()
                            .disableStackTrace()
                            .build(),
                    androidPrinter,
                    filePrinter
            );
        } else {
            XLog.init(
                    new LogConfiguration.Builder()
                            .logLevel(LogLevel.DEBUG)
                            .tag(mLogTag)
                            .enableThreadInfo()
                            .disableStackTrace()
                            .build(),
                    filePrinter
            );
        }
    }
}
