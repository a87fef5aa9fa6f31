/*
 * Drives the live scan screen, opened through LiveScan, through its session features. These are
 * the overflow menu's about dialog and the activities it starts, battery and temperature reports
 * including overheat, the first-open guidance, ending the exam, a restore in a new process, the
 * five-minute background exit, and the engineering register and burning panels. Tests check
 * results through started intents, dialogs, view text or the static state of Probe and
 * CurrentPatientInfo. Host.runUntil waits wherever the screen answers later.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.ExitActivity;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.PatientActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.SavedExamActivity;
import com.bradatra.leltekultrasound.SavedExamDetailActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Overflow menu, probe status, guidance, ending the exam and the background exit. */
public class ScanSessionTest extends AppTest {

    @Test
    public void overflowMenuOpensAboutAndTheExamScreens() {
        LiveScan scan = LiveScan.open(app);
        scan.menuItem(R.id.txvAbout).performClick();
        // The about entry opens a dialog, not an activity, so it is read from ShadowDialog; an
        // empty FPGA field would mean the version text was never filled.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView fpga = about.findViewById(R.id.txvFPGAVer);
        assertFalse(fpga.getText().toString().isEmpty());

        scan.menuItem(R.id.txvSavedExam).performClick();
        // Host.nextStarted takes the next started intent, so each menu item is checked against the
        // intent its own click started.
        assertEquals(SavedExamActivity.class.getName(), Host.nextStarted(app).getComponent().getClassName());
        scan.menuItem(R.id.txvEditParentInfo).performClick();
        Intent edit = Host.nextStarted(app);
        assertEquals(PatientActivity.class.getName(), edit.getComponent().getClassName());
        // getBooleanExtra falls back to false, so a missing From_MainActivity2 extra fails this
        // check.
        assertTrue(edit.getBooleanExtra("From_MainActivity2", false));

        // performClick returns true only when a click listener handled the click, so this also
        // checks that the review entry is wired.
        assertTrue(scan.menuItem(R.id.txvReviewExam).performClick());
        Intent review = Host.nextStarted(app);
        assertEquals(SavedExamDetailActivity.class.getName(), review.getComponent().getClassName());
        // The review must carry the current patient's id; -1 is the fallback, so a missing extra
        // fails.
        assertEquals(CurrentPatientInfo.getPatientId(), review.getLongExtra(SavedExamDetailActivity.PATIENT_ID, -1));
        // Builds the detail screen from that same intent and checks that it accepts the id, stays
        // open and fills its title.
        SavedExamDetailActivity detail = Robolectric.buildActivity(SavedExamDetailActivity.class, review).setup().get();
        assertFalse(detail.isFinishing());
        assertFalse(((TextView) detail.findViewById(R.id.saved_exam_detail_txvTitle)).getText().toString().isEmpty());
    }

    @Test
    public void batteryAndTemperatureReportsShowTheirIcons() {
        LiveScan scan = LiveScan.open(app);
        TextView battery = scan.view(R.id.textViewBatteryLevel);
        // probeInfo feeds a probe report with its value; the text updates later, hence the wait.
        LiveScan.probeInfo(LelJNI.ON_BATTERY_LEVEL_UPDATE, 42);
        assertTrue(Host.runUntil(() -> battery.getText().toString().contains("42"), 3_000));
        ImageView thermometer = scan.view(R.id.imgTemperature);
        LiveScan.probeInfo(LelJNI.ON_TEMPERATURE_UPDATE, 44);
        // Passes on either the temperature text showing 44 or the thermometer holding a drawable.
        assertTrue(Host.runUntil(() -> scan.<TextView>view(R.id.mTextViewTemperature).getText().toString().contains("44")
                || thermometer.getDrawable() != null, 3_000));
        // Overheating ends the exam and goes home, where the reason is shown; the alert is taken
        // once the screen has finished applying its preset.
        assertTrue(Host.runUntil(() -> !Probe.isPresetApplyGoing, 15_000));
        // A report of 60 is sent as an overheat error, after which the screen must start
        // DeviceConnActivity within the wait.
        LiveScan.probeInfo(LelJNI.ON_TEMPERATURE_OVERHEAT_ERROR, 60);
        assertTrue(Host.runUntil(() -> {
            Intent next = Host.nextStarted(app);
            return next != null && DeviceConnActivity.class.getName().equals(next.getComponent().getClassName());
        }, 15_000));
        // The reason is left in Probe's static AlertTempAndBattery. Resetting it to 0 keeps it
        // from carrying into later tests that read the same static.
        assertEquals(R.string.status_probe_over_heat, Probe.AlertTempAndBattery);
        Probe.AlertTempAndBattery = 0;
    }

    @Test
    public void guidanceShowsOnFirstOpenAndCloses() {
        // Opened with the false flag, the screen still has its guidance overlay, which the next
        // line checks first.
        LiveScan scan = LiveScan.open(app, false);
        assertNotNull(scan.screen.findViewById(R.id.frmAppGuidance));
        // Three Next presses step through the guidance; after the last one the overlay must be
        // gone from the view tree and a dialog left showing.
        for (int i = 0; i < 3; i++) {
            scan.screen.findViewById(R.id.txvAppGuidanceNext).performClick();
        }
        Host.runFor(200);
        assertNull(scan.screen.findViewById(R.id.frmAppGuidance));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void endingTheExamSavesItsDurationAndGoesHome() {
        LiveScan scan = LiveScan.open(app);
        // The id is taken before ending, because the saved duration is read back for this patient
        // after the screen has finished.
        long id = CurrentPatientInfo.getPatientId();
        scan.click(R.id.txvEndExam);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 3_000));
        assertEquals(DeviceConnActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(scan.screen.isFinishing());
        // A duration of 0 or more means the end step stored one for this patient.
        assertTrue(PatientInfo.getPatientInfo(id).get_duration() >= 0);
    }

    /** In a new process Android restores the scan screen first; its base finishes it, and it goes quietly. */
    @Test
    public void aScanScreenRestoredInANewProcessFinishesWithoutAnException() {
        // A non-null Bundle makes create see saved state, as after a process restart. The screen
        // must mark itself finishing, and destroy must then run without throwing.
        ActivityController<MainActivity2> restored = Robolectric.buildActivity(MainActivity2.class).create(new Bundle());
        assertTrue(restored.get().isFinishing());
        restored.destroy();
    }

    @Test
    public void fiveMinutesInTheBackgroundLeavesTheApp() {
        LiveScan scan = LiveScan.open(app);
        // Pausing and stopping puts the screen in the background, which is what the exit waits on.
        scan.controller.pause().stop();
        // 299 s of main-looper time, just short of five minutes, must start nothing; 2 s more
        // passes 300 s, and the exit must then have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertNull(Host.nextStarted(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent exit = Host.nextStarted(app);
        assertNotNull(exit);
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the exit screen starts in a fresh
        // task with nothing behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
        // The exit screen releases the probe and ends the process.
        Host.exitTrapped(() -> Robolectric.buildActivity(ExitActivity.class, exit).create());
        assertTrue(Probe.checkKernelIsNull());
    }

    @Test
    public void engineeringPanelsActOnTheProbe() {
        LiveScan scan = LiveScan.open(app);
        // The register panel opens as a popup window, read from the app's shadow.
        scan.click(R.id.engRegRW);
        View regs = shadowOf(app).getLatestPopupWindow().getContentView();
        android.widget.NumberPicker d0 = regs.findViewById(R.id.numberPickerData0);
        android.widget.NumberPicker d2 = regs.findViewById(R.id.numberPickerData2);
        ((android.widget.NumberPicker) regs.findViewById(R.id.numberPickerAddr0)).setValue(4);
        d0.setValue(0xA);
        d2.setValue(0x3);
        regs.findViewById(R.id.buttonWrite16).performClick();
        d0.setValue(0);
        d2.setValue(0);
        regs.findViewById(R.id.buttonRead16).performClick();
        assertEquals(0xA, d0.getValue());
        assertEquals(0x3, d2.getValue());
        // The table dump sends each checked row (hex) to the probe.
        regs.findViewById(R.id.buttonExportAllTables).performClick();
        androidx.appcompat.app.AlertDialog dump = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dump.findViewById(R.id.cbR_Table)).setChecked(true);
        ((android.widget.EditText) dump.findViewById(R.id.edtR_Table)).setText("1A");
        dump.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        int table = com.bradatra.utils.CommonId.ParamId.RD_TABLE_LOG.getValue();
        assertTrue(Host.runUntil(() -> Probe.LelGetParam(Probe.getMode().getValue(), table) == 26f, 3_000));

        scan.click(R.id.engBtnB_Burning);
        // The first burning click shows a Time readout; the second click toggles burning again, so
        // the probe is not left burning.
        assertTrue(Host.runUntil(() -> scan.<TextView>view(R.id.txvBurningTime).getText().toString().startsWith("Time"), 3_000));
        scan.click(R.id.engBtnB_Burning);
    }
}
