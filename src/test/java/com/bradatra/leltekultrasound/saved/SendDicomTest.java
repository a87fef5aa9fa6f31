/*
 * Drives a saved exam end to end through the DICOM sender under Robolectric. It builds a probe and
 * an exam, starts an external storage receiver on a free local port, and clicks the exam's detail
 * screen to queue its files and launch the sender. It then adds a server through the sender's
 * dialogs and checks what the receiver got. The same test runs the connection and echo checks,
 * deletes the server and ends the exam. Static flags are reset before any screen is built, and the
 * receiver process is destroyed and awaited in finally, even when an assertion fails.
 */
package com.bradatra.leltekultrasound.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.SavedExamActivity;
import com.bradatra.leltekultrasound.SavedExamDetailActivity;
import com.bradatra.leltekultrasound.SendDicomServerActivity;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SendDicomTest extends AppTest {

    /** The last shown alert dialog (the progress dialog shows in between, from the sender's threads). */
    private static AlertDialog alert() {
        // Scans from the newest shown dialog backwards, so a progress dialog opened after the
        // alert does not hide it. Dismissed alerts are skipped because isShowing is false, and the
        // test fails with an AssertionError when no alert is open.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no alert dialog");
    }

    /**
     * The cast requires the id to name an EditText inside the dialog; a missing id gives a
     * NullPointerException rather than an assertion failure.
     */
    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void sendTheExamToAStorageServerWithEchoTestThenEndTheExam() throws Exception {
        SavedExamActivity.isFromSavedExamActivityPage = false;
        GlobalParamInfo.isCompleteSendDICOMQue = true;
        CommonUtils.initMultiSelectionCallback(null);
        Exams.makeProbe(app);
        // The returned patient id is passed to the detail screen and is used at the end to read
        // back the exam's duration.
        long id = Exams.make(app, "Turing", "Alan", "S1", 1, true);
        int port = Exams.freePort();
        // The receiver writes incoming files here; the send step below waits until exactly one
        // file is listed.
        File received = new File(app.getCacheDir(), "storescp/in");
        Process scp = Exams.storescp(port, received);
        try {
            // The exam's screen queues its DICOM files and opens the sender.
            Intent detail = new Intent(app, SavedExamDetailActivity.class).putExtra(SavedExamDetailActivity.PATIENT_ID, id);
            SavedExamDetailActivity shown = Robolectric.buildActivity(SavedExamDetailActivity.class, detail).setup().get();
            shown.findViewById(R.id.saved_exam_detail_txvSendDicom).performClick();
            Intent[] next = new Intent[1];
            // Polls for up to 10 s for the next started intent; the one-element array lets the
            // lambda hand that intent out.
            assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 10_000));
            assertEquals(SendDicomServerActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(next[0].getExtras().containsKey("Re_SSID"));
            // Brings up the sender from the captured intent, then runs 300 ms so it can finish
            // setting up before the queue path is read.
            SendDicomServerActivity sender = (SendDicomServerActivity) Host.bringUp(next[0]);
            Host.runFor(300);
            // An earlier file in a subfolder of the queued file's folder.
            File queued = new File(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path").split(",")[0]);
            // A one-byte file in a subfolder next to the queued file; it is not in the queue, so
            // it must still exist after the sent file is removed.
            File earlier = new File(queued.getParentFile(), "earlier/S1_old");
            earlier.getParentFile().mkdirs();
            java.nio.file.Files.write(earlier.toPath(), new byte[]{1});

            // Add the server through the settings dialogs.
            sender.findViewById(R.id.DicomSendServerSetting).performClick();
            (alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.runFor(100);
            // The server editor: the server name, both AE titles, the loopback address and the
            // receiver's port.
            AlertDialog edit = alert();
            type(edit, R.id.edtServerName, "PACS");
            type(edit, R.id.edtLocalAETitle, "PROBE");
            type(edit, R.id.edtRemoteAETitle, "STORESCP");
            type(edit, R.id.edtIP, "127.0.0.1");
            type(edit, R.id.edtPort, String.valueOf(port));
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Choose it: the sender connects and sends the queue.
            Host.runFor(100);
            // The server list: item 0 is the server just added, and confirming it starts the send.
            AlertDialog servers = alert();
            servers.getListView().performItemClick(null, 0, 0);
            (alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits up to 20 s for one received file, then reads its tags back: patient name
            // 0010,0010 as family^given, rows 0028,0010 equal to Exams.H and columns 0028,0011
            // equal to Exams.W.
            assertTrue(Host.runUntil(() -> received.list() != null && received.list().length == 1, 20_000));
            File dcm = received.listFiles()[0];
            assertTrue(Exams.dump(dcm, "0010,0010").contains("Turing^Alan"));
            assertTrue(Exams.dump(dcm, "0028,0010").contains(String.valueOf(Exams.H)));
            assertTrue(Exams.dump(dcm, "0028,0011").contains(String.valueOf(Exams.W)));
            assertTrue(Host.runUntil(() -> sender.getString(R.string.scu_send_all_dcm_complete)
                    .contentEquals(((android.widget.TextView) sender.findViewById(R.id.txvSendServerProgress)).getText()), 10_000));
            // Only the sent file is removed.
            assertTrue(Host.runUntil(() -> !queued.exists(), 5_000));
            assertTrue(earlier.exists());

            // Echo test from the server's dialog.
            sender.findViewById(R.id.DicomSendServerSetting).performClick();
            (alert()).getListView().performItemClick(null, 0, 0);
            (alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button must end in the scu_init_server_success toast, and the neutral
            // button in scu_response_success; each is polled for up to 10 s.
            assertTrue(Host.runUntil(() -> sender.getString(R.string.scu_init_server_success).equals(ShadowToast.getTextOfLatestToast()), 10_000));
            sender.findViewById(R.id.DicomSendServerSetting).performClick();
            (alert()).getListView().performItemClick(null, 0, 0);
            (alert()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            assertTrue(Host.runUntil(() -> sender.getString(R.string.scu_response_success).equals(ShadowToast.getTextOfLatestToast()), 10_000));

            // Deleting the server also clears it as the send target.
            sender.findViewById(R.id.DicomSendServerSetting).performClick();
            (alert()).getListView().performItemClick(null, 0, 0);
            (alert()).findViewById(R.id.imgBtnDelete).performClick();
            (alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.runFor(100);
            // After deletion the last-used server name is the empty string, so no send target is
            // left.
            assertEquals("", PrefrenceData.getInstance().getServerNameSendDICOMLast());

            // End the exam.
            sender.findViewById(R.id.txvEndExam).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.runFor(100);
            // Confirming the end finishes the sender, gives the exam a positive duration and sets
            // the current patient id to -1.
            assertTrue(sender.isFinishing());
            assertTrue(PatientInfo.getPatientInfo(id).get_duration() > 0);
            assertEquals(-1, CurrentPatientInfo.getPatientId());
        } finally {
            // waitFor blocks until the receiver has exited, so its port is released before the
            // next test.
            scp.destroy();
            scp.waitFor();
        }
    }
}
