/*
 * Writes a timed test run to a comma-separated text log in the external Download/burning_test
 * folder, with all state held in static fields. startBurningTest stamps the start time, names the
 * file from its argument and that time, and writes the header row. burningRecord appends rows that
 * end with the current time and the time elapsed since the start. finBurningTest writes its
 * argument as a last line and clears the state. The duration methods cannot parse the empty start
 * time unless startBurningTest has run first.
 */
package com.bradatra.leltekultrasound.model;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Burning {
    public static boolean startBurning = false;
    public static String startBurningTime = "";
    public static String fileName = "";

    public static void startBurningTest(String wifiInfo) {
        startBurning = true;
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Date date = now.getTime();
        // The same "yyyyMMdd_HHmmss.SSS" pattern writes and parses every time here, so the stored
        // start string round-trips to the millisecond.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        String startTime = format.format(date);
        startBurningTime = startTime;
        // Also used as the log file name (writeLog adds ".txt"), so each start gets its own file.
        fileName = wifiInfo + "_" + startTime;
        // burningRecord fills the last three columns, so the burningInfo it is given should supply
        // the first sixteen.
        String title = "SSID,Frame Rate,Scan Lines,Start Time,FPGA,Temperature,BatteryLevel,vbat,Gauge SOC,Gauge Voltage,Gauge Current,Gauge SOH,Gauge Temperature,Gauge Power,FPS,kernel battery level,Current Time,duration,duration (secs)";
        writeLog(title);
    }

    public static void finBurningTest(String startTime) {
        // Written before fileName is cleared, so the line still lands in this run's file.
        writeLog(startTime);
        startBurning = false;
        startBurningTime = "";
        fileName = "";
    }

    public static String burningDurationInfo() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Date date = now.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        String endTime = format.format(date);

        String Time = "";
        SimpleDateFormat endFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        SimpleDateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        try {
            // An empty start time (before startBurningTest or after finBurningTest) makes parse
            // throw, and the method then returns "Exception e".
            Date sdate = startFormat.parse(startBurningTime);
            Date edate = endFormat.parse(endTime);
            // Worked case: diff = 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
            // Days are not wrapped, so long runs keep counting up.
            long diff = -sdate.getTime() + edate.getTime ();
            long diffMilliSeconds = diff % 1000L;
            long diffSeconds = diff / 1000L % 60;
            long diffMinutes = diff / (60 * 1000L) % 60;
            long diffHours = diff / (60 * 60 * 1000L) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000L);
            // Each field is followed by its unit character: day, hour, minute, second,
            // millisecond.
            Time =  diffDays + "天" + diffHours + "時" + diffMinutes + "分" + diffSeconds + "秒" + diffMilliSeconds + "毫秒";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Exception e";
        }
        return Time;
    }

    public static void burningRecord(String burningInfo) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Date date = now.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        String endTime = format.format(date);

        String Time = "";
        double diffSecondsDouble = 0;

        SimpleDateFormat endFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        SimpleDateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        try {
            Date sdate = startFormat.parse(startBurningTime);
            Date edate = endFormat.parse(endTime);
            long diff = -sdate.getTime() + edate.getTime ();
            long diffMilliSeconds = diff % 1000L;
            long diffSeconds = diff / 1000L % 60;
            long diffMinutes = diff / (60 * 1000L) % 60;
            long diffHours = diff / (60 * 60 * 1000L) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000L);
            Time =  diffDays + "天" + diffHours + "時" + diffMinutes + "分" + diffSeconds + "秒" + diffMilliSeconds + "毫秒";
            // Whole elapsed time in seconds with fractions; the same 90061001 ms is written as
            // 90061.001.
            diffSecondsDouble = diff/ 1000.0;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The row is still written on a parse failure, with "null" as the duration text and
            // 0.000 seconds.
            Time = null;
            diffSecondsDouble = 0;
        }
        String record = "";
        // endTime, Time and the seconds value fill the header's "Current Time", "duration" and
        // "duration (secs)" columns.
        record += burningInfo + "," + endTime + "," + Time + "," + String.format(Locale.ENGLISH, "%.3f", diffSecondsDouble);
        writeLog(record);
    }

    public static void writeLog(String log) {
        String filepath =  Environment.getExternalStorageDirectory() + File.separator + "Download/burning_test";
        File sdCardDir = new File(filepath);
        if (!sdCardDir.exists()) {
            // If the folder can't be created, the line is dropped and the caller gets no error.
            if (!sdCardDir.mkdirs()) {
                return;
            }
        }
        File fileLog = new File(sdCardDir, fileName + ".txt");
        try {
            // Append mode keeps earlier rows. The writer is closed in finally, so each call
            // flushes its own line.
            BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(fileLog,true)));// 附加檔案(true)
            try {
                bufWriter.write(log + "\n");
            } finally {
                bufWriter.close();
            }
        } catch (FileNotFoundException e) {
            // File errors are only printed; callers get no signal and the line is lost.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
