/*
 * Builds saved exams as the scan screen stores them, for the saved-exam and DICOM tests. make
 * starts an exam through PatientInfo and names it. For each image it writes a real JPEG, a
 * base-map JPEG and an empty JSON info file into the app's files folder. It also appends one entry
 * to every per-image list of the model, so the lists stay equally long. The other helpers draw
 * test JPEGs, create the probe, find a free port, start dcmtk's storescp and read tags back with
 * dcmdump.
 */
package com.bradatra.leltekultrasound.saved;

import android.content.Context;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Saved exams as the scan screen leaves them (MainActivity2.saveImage): a database row per exam,
 * each B-mode image a real JPEG in the app's files dir with its re-edit base map and info, and
 * the per-image lists filled entry for entry. Also the dcmtk tools the DICOM jobs are read with.
 */
public final class Exams {
    /**
     * Image size in pixels; each image's stored rows and columns use these same numbers, so they
     * match the JPEG.
     */
    static final int W = 400, H = 300;

    private Exams() {
    }

    /** Starts an exam for the patient, saves the images, and ends it unless inProgress. */
    static long make(Context app, String last, String first, String mrn, int images, boolean inProgress) throws IOException {
        // Begins a new current exam; its id is read right after from CurrentPatientInfo.
        new PatientInfo(app).updateCurrentPatientIndex();
        long id = CurrentPatientInfo.getPatientId();
        PatientModel pm = PatientInfo.getPatientInfo(id);
        pm.set_lastName(last, id, false);
        pm.set_firstName(first, id, false);
        pm.set_middleName("", id, false);
        pm.set_MRN(mrn, id, false);
        pm.set_sex("Female");
        for (int i = 0; i < images; i++) {
            // For example, mrn "B1", last "Brown", first "Bo" and i 0 give
            // B1_Brown_Bo__20250101_100000; spaces become underscores.
            String base = (mrn + "_" + last + "_" + first + "__20250101_10000" + i).replace(" ", "_");
            File jpg = new File(app.getFilesDir(), base + ".jpg");
            // Red is 40*i+60, so 60 then 100, 140 and so on. Color rejects values over 255, so
            // this works only up to i = 4, that is, five images.
            writeJpeg(jpg, new Color(40 * i + 60, 90, 120));
            File basemap = new File(app.getFilesDir(), base + "_basemap.jpg");
            writeJpeg(basemap, Color.DARK_GRAY);
            File info = new File(app.getFilesDir(), base + ".json");
            java.nio.file.Files.write(info.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
            // Every list gets exactly one entry per pass, so index i refers to the same image in
            // all of them.
            pm.addImage(jpg.getAbsolutePath());
            pm.addImageTime("10:00:0" + i);
            pm.addImageDate("01/01/2025");
            pm.addMeasureData("N");
            pm.addEllipseData("N");
            pm.addPolygonData("N");
            pm.addBladderLeftData("N");
            pm.addBladderRightData("N");
            pm.addBladderVolumeData("N");
            pm.addMVerticalMeasureData("N");
            pm.addPixelSpacing("0.200000_0.200000");
            pm.addRowsNum(H + "");
            pm.addColumnsNum(W + "");
            pm.addSSID("1a.49CD");
            pm.addFrameTime("40.00");
            pm.addSeries("1");
            pm.addPWInfo("N");
            pm.addReviewReEditImage(basemap.getAbsolutePath());
            pm.addReviewReEditInfo(info.getAbsolutePath());
        }
        // Only a finished exam gets a 60,000 ms duration and has the current index cleared after
        // saving; an in-progress exam stays current.
        if (!inProgress) {
            pm.set_duration(60_000);
        }
        // Written once, after all images, so the row stores every list together.
        PatientInfo.updatePatientInfo(id, pm);
        if (!inProgress) {
            PatientInfo.deletePatientIndex();
        }
        return id;
    }

    public static void writeJpeg(File file, Color color) throws IOException {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, W, H);
        g.setColor(Color.WHITE);
        // A white ellipse inset by a quarter on each side, so the JPEG is not a single flat
        // colour.
        g.fillOval(W / 4, H / 4, W / 2, H / 2);
        g.dispose();
        ImageIO.write(img, "jpg", file);
    }

    /** The probe as the Flutter path makes it, with the kernel version the splash sets. */
    static void makeProbe(Context app) {
        // The version is set before initProbe, as the splash would have set it.
        DeviceConnActivity.versionName = "1.26.1.50";
        AppHelper.initProbe(app);
    }

    /** dcmdump's line for a tag, e.g. "(0010,0010)". */
    public static String dump(File dcm, String tag) throws Exception {
        // +P prints only the lines for that tag. stderr is merged, so a failure returns dcmdump's
        // message instead of an empty string.
        Process p = new ProcessBuilder("dcmdump", "+P", tag, dcm.getAbsolutePath()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(20, TimeUnit.SECONDS);
        return out.trim();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick an unused port; the socket closes on return, leaving the port
        // for the caller to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Debian's storescp on 127.0.0.1, writing what it receives to dir. */
    static Process storescp(int port, File dir) throws Exception {
        dir.mkdirs();
        // The log goes into dir's parent, not dir, so dir holds only the received files.
        Process p = new ProcessBuilder("storescp", "-aet", "STORESCP", "-od", dir.getAbsolutePath(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(dir.getParentFile(), "storescp.log")).start();
        // Polls every 50 ms for up to 10 s; the process is returned even if it never accepted a
        // connection.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        return p;
    }

    static String read(InputStream in) throws IOException {
        // Reads the whole stream as UTF-8 text.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
