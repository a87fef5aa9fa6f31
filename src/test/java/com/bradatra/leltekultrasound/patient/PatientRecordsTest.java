/*
 * Drives one patient record end to end through PatientInfo and SqliteHelper. An older exam is
 * started, moved back in time and ended. A new exam is then filled, saved and checked to be stored
 * with its MRN column not in plain text. After a simulated process restart the record is read back
 * field by field, listed through PatientModelCaller as the Flutter side asks, given two images
 * whose per-image lists grow in step, and deleted. The order matters: CurrentPatientInfo holds the
 * current exam between steps, and each step reads what the one before wrote.
 */
package com.bradatra.leltekultrasound.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.bradatra.leltekultrasound.flutter.methods.impl.PatientModelCaller;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.DatabaseContext;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.SqliteHelper;
import com.symetec.us.dtos.UsMethodDto;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The patient record through PatientInfo over the patient database (SQLCipher stand-in). */
public class PatientRecordsTest extends AppTest {

    /**
     * Goes through SqliteHelper.getInstance with a DatabaseContext, so that after Host.endProcess
     * the read-back runs on a newly opened database, as a new process would.
     */
    private static SqliteHelper openDatabase() {
        // as the splash opens it
        return SqliteHelper.getInstance(new DatabaseContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPatientIsSavedReadBackListedNewestFirstGetsImagesAndIsDeleted() throws Exception {
        // Kept so the raw row can be queried below, without PatientInfo's reading of it.
        SqliteHelper db = openDatabase();
        // an older exam, ended
        PatientInfo info = new PatientInfo(app);
        // Starts a new exam and makes it current; its id is read right after from
        // CurrentPatientInfo.
        assertTrue(info.updateCurrentPatientIndex());
        long older = CurrentPatientInfo.getPatientId();
        PatientModel old = PatientInfo.getPatientInfo(older);
        // Moving the start back one hour (3,600,000 ms) makes this exam older than the next one,
        // so the newest-first list puts it second.
        old.set_startTime(old.get_startTime() - 3_600_000L);
        old.set_MRN("OLD-1", older, false);
        assertTrue(PatientInfo.updatePatientInfo(older, old));
        // Ending this exam clears the current index, so the next updateCurrentPatientIndex creates
        // a second row, as the assertNotEquals below requires.
        assertTrue(PatientInfo.deletePatientIndex());

        // the new exam, saved as PatientActivity.savePatientInfo saves it
        assertTrue(info.updateCurrentPatientIndex());
        long id = CurrentPatientInfo.getPatientId();
        assertNotEquals(older, id);
        PatientModel pm = PatientInfo.getPatientInfo(id);
        pm.set_MRN("MRN-0042", id, false);
        pm.set_lastName("Doe", id, false);
        pm.set_firstName("Jane", id, false);
        pm.set_middleName("Q", id, false);
        pm.set_birthday("03152024", id, false);
        pm.set_sex("Female");
        pm.set_accessionNumber("ACC-9");
        pm.set_study_description("Abdomen");
        // The model is written back in one call, which returns true when the row was updated.
        assertTrue(PatientInfo.updatePatientInfo(id, pm));
        // the identity is not stored in plain text
        try (Cursor c = db.selectData(id)) {
            // Reading the MRN column directly shows a value other than the one entered, while
            // get_MRN(false) below returns it unchanged.
            assertTrue(c.moveToFirst());
            assertNotEquals("MRN-0042", c.getString(c.getColumnIndexOrThrow("MRN")));
        }

        // a new process opens the database again
        Host.endProcess();
        // The database and then PatientInfo are opened again in the order the splash uses, before
        // anything is read back.
        openDatabase();
        new PatientInfo(app);
        PatientModel back = PatientInfo.getPatientInfo(id);
        assertEquals("MRN-0042", back.get_MRN(false));
        assertEquals("Doe", back.get_lastName(false));
        assertEquals("Jane", back.get_firstName(false));
        assertEquals("Q", back.get_middleName(false));
        assertEquals("03152024", back.get_birthday(false));
        assertEquals("Female", back.get_sex());
        assertEquals("ACC-9", back.get_accessionNumber());
        assertEquals("Abdomen", back.get_study_description());
        // The new exam was never ended, so it is still the current one after the restart.
        assertEquals(id, CurrentPatientInfo.getPatientId());

        // the patient list the Flutter side asks for: newest first
        UsMethodDto call = new UsMethodDto();
        // PatientModelCaller dispatches on these class and method strings and returns the list as
        // JSON text in args.
        call.className = "ultrasound.PatientModel";
        call.name = "getPatientModels()";
        JSONArray list = new JSONArray(new PatientModelCaller().onCalled(call).args);
        // Two rows, the current exam first by its later start time, then the ended older one.
        assertEquals(2, list.length());
        assertEquals(id, list.getJSONObject(0).getLong("patientId"));
        assertEquals("MRN-0042", list.getJSONObject(0).getString("MRN"));
        assertTrue(list.getJSONObject(0).getBoolean("current"));
        assertEquals("OLD-1", list.getJSONObject(1).getString("MRN"));

        // two images, each added as MainActivity2.saveImage adds its entries, then stored
        String date = back.get_date(), time = back.get_time();
        for (int i = 1; i <= 2; i++) {
            // Read again on each pass, so the second image is added to a model that already holds
            // the first.
            PatientModel p = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
            p.addImage("/files/MRN-0042_Doe_Jane_Q_2024010" + i + "_100000.jpg");
            p.addImageTime("10:00:0" + i);
            p.addImageDate("01/0" + i + "/2024");
            p.addMeasureData("N");
            p.addPixelSpacing("0.1_0.1");
            p.addRowsNum("600");
            p.addColumnsNum("800");
            p.addSeries("1");
            p.addReviewReEditImage("N");
            assertTrue(PatientInfo.updatePatientInfo(id, p));
        }
        PatientModel imaged = PatientInfo.getPatientInfo(id);
        // Image paths are stored comma-joined, one per image; these paths contain no commas, so
        // split gives exactly two.
        String[] images = imaged.get_imagePath().split(",");
        assertEquals(2, images.length);
        assertTrue(images[1].endsWith("20240102_100000.jpg"));
        // For example, the start date followed by ",01/01/2024,01/02/2024": one leading entry plus
        // one per image.
        assertEquals(date + ",01/01/2024,01/02/2024", imaged.get_date());
        assertEquals(time + ",10:00:01,10:00:02", imaged.get_time());
        assertEquals("600,600", imaged.get_rowsNum());
        assertEquals("1,1", imaged.get_series());

        // deleted as the saved-exams screen deletes it
        assertTrue(openDatabase().deleteData(id));
        assertNull(PatientInfo.getPatientInfo(id));
        assertFalse(PatientInfo.updatePatientInfo(id, imaged));
    }
}
