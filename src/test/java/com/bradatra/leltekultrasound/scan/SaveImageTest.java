/*
 * Runs the live scan screen, freezes the image, and checks what Share and Save Image produce. The
 * first test counts the current patient's stored image paths before and after Share. It then
 * checks that the new path is a real file and that the app started a chooser wrapping a send
 * intent. The second test serves a loopback HTTP endpoint on a free port and points the custom
 * patient-info upload setting at it. It then checks the multipart request that arrives, the dialog
 * that follows, and that network callbacks registered for the upload are released.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** Saving the frozen image to the exam, sharing it, and the custom-processing upload. */
public class SaveImageTest extends AppTest {

    /**
     * Splits the patient's comma-separated path field. A null or empty field gives an empty array,
     * because splitting "" would yield one empty element and make the count 1 instead of 0.
     */
    private static String[] images(long patientId) {
        PatientModel pm = PatientInfo.getPatientInfo(patientId);
        String paths = pm.get_imagePath();
        return paths == null || paths.isEmpty() ? new String[0] : paths.split(",");
    }

    @Test
    public void saveWithAnEmptyPatientGivesTheFileAndARecordThenShares() {
        LiveScan scan = LiveScan.open(app);
        long id = CurrentPatientInfo.getPatientId();
        // Counted before the save, so the new record is expected at index before, where the save
        // appends it.
        int before = images(id).length;
        scan.freeze();

        scan.click(R.id.txvShare);
        // The save finishes asynchronously, so this polls for up to ten seconds until exactly one
        // more path is listed.
        assertTrue("no record", Host.runUntil(() -> images(id).length == before + 1, 10_000));
        String saved = images(id)[before];
        assertTrue(saved, new File(saved).isFile());
        // The share goes through a chooser; the real send intent travels in its EXTRA_INTENT
        // extra.
        Intent chooser = Host.nextStarted(app);
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void customProcessingPostsTheImageToTheServer() throws Exception {
        // Written on the server's thread and polled from the test thread, hence an atomic
        // reference.
        AtomicReference<String> body = new AtomicReference<>();
        // Port 0 lets the system choose a free port, read back through getAddress when the upload
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/prod-api/lan/palmarUltrasound", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(out);
            }
            // ISO-8859-1 maps each byte to one char, so binary image bytes survive and the text
            // part headers stay searchable.
            body.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + out.toString(StandardCharsets.ISO_8859_1));
            byte[] reply = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
            // The reply length is given up front, so the response is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // commit writes synchronously, so the scan screen opened next already sees both
            // settings.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(AppConstant.SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING, true)
                    .putString(AppConstant.SETTINGS_CUSTOM_PATIENT_INFO_UPLOAD_URL,
                            "http://127.0.0.1:" + server.getAddress().getPort() + "/prod-api/lan/palmarUltrasound")
                    .commit();
            LiveScan scan = LiveScan.open(app);
            scan.freeze();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Callbacks registered before the save; the upload adds one for mobile data, and the
            // last assertion expects the count to return to this number.
            int requests = shadowOf(cm).getNetworkCallbacks().size();
            scan.click(R.id.txvSaveImage);
            assertTrue("no upload", Host.runUntil(() -> body.get() != null, 15_000));
            String got = body.get();
            assertTrue(got, got.startsWith("multipart/form-data"));
            assertTrue(got.contains("name=\"remark\""));
            assertTrue(got.contains("name=\"file\";filename=\""));
            assertTrue(Host.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5_000));
            // The upload over, the app no longer holds the mobile data it asked for.
            assertTrue(Host.runUntil(() -> shadowOf(cm).getNetworkCallbacks().size() == requests, 5_000));
        } finally {
            // Zero delay stops the server at once, and the finally block frees the port even when
            // an assertion fails.
            server.stop(0);
        }
    }
}
