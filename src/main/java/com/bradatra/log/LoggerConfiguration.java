/*
 * Collects logging settings through chained setters and, in initLog, installs them into XLog. It
 * registers XLogReporitory with ILogger and builds a file printer whose files are named by date,
 * never backed up and deleted once older than the keeping time. The setters only change fields, so
 * they must run before initLog, which reads them once. Debug mode logs every level to both logcat
 * and file; otherwise DEBUG and above go to the file only.
 */
package com.bradatra.log;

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

    private String mLogPath;
    private String mLogTag;
    private long mFileKeepingMaxTime;
    private boolean mDebug;
    private String defaultDir;

    public LoggerConfiguration(String defDir)
    {
        mLogPath = defDir;
        mLogTag = "ProbeApp";
        // The default keeping time is five days, 432,000,000 ms; the long factor makes the final
        // product a long.
        mFileKeepingMaxTime = 5* 24 * 3600 * 1000L;
        mDebug = true;
        defaultDir = defDir;
    }
    /**
     * 设置日志文件保留时间
     *
     * @param fileKeepingMaxTime
     * @return
     */
    public LoggerConfiguration setFileKeepingMaxTime(long fileKeepingMaxTime) {
        mFileKeepingMaxTime = fileKeepingMaxTime;
        return this;
    }

    /**
     * 日志保存的路径
     *
     * @param logPath
     * @return
     */
    public LoggerConfiguration setLogPath(String logPath) {
        // If the directory is missing and cannot be created, the path falls back to the
        // constructor's directory instead of failing.
        File dir = new File(logPath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {//创建失败
                mLogPath = defaultDir;//set default dir
                return this;
            }
        }
        mLogPath = logPath;
        return this;
    }

    /**
     * 日志tag
     *
     * @param logTag
     * @return
     */
    public LoggerConfiguration setLogTag(String logTag) {
        mLogTag = logTag;
        return this;
    }

    /**
     * 是否为测试模式
     * @param debug
     * @return
     */
    public LoggerConfiguration setDebug(boolean debug){
        mDebug = debug;
        return this;
    }
    /**
     * 初始化
     */
    public void initLog() {
        // Hands ILogger an XLogReporitory, which forwards its calls to the XLog setup built below.
        ILogger.setLogRepository(new XLogReporitory());
        FilePrinter printer = new FilePrinter
                .Builder(mLogPath)
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new NeverBackupStrategy())
                .cleanStrategy(new FileLastModifiedCleanStrategy(mFileKeepingMaxTime))
                .flattener(new PatternFlattener("{d} {L}/{t}: {m}"))
                .build();
        // The AndroidPrinter is added only in debug mode, so with debug off nothing is written to
        // logcat.
        if (mDebug) {
            AndroidPrinter androidPrinter = new AndroidPrinter(true);
            XLog.init(new LogConfiguration.Builder()
                            .logLevel(LogLevel.ALL)
                            .tag(mLogTag)
                            .enableThreadInfo()
                            .disableStackTrace()
                            .build(),
                    androidPrinter, printer);
        } else
            XLog.init(new LogConfiguration.Builder()
                            .logLevel(LogLevel.DEBUG)
                            .tag(mLogTag)
                            .enableThreadInfo()
                            .disableStackTrace()
                            .build(),
                    printer);
    }

}
