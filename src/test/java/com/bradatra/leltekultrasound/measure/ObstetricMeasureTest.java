package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ObstetricMeasureTest extends AppTest {

    /**
     * On the OB Mid Late preset: the preset tab of the measure menu offers the OB tools; BPD
     * starts as a 100 px segment (about 1 cm, below the chart's 1.7 cm: age "---"); FL of the
     * same length lies in its chart and gets an age. The LMP dialog refuses a date in the future
     * and a day that does not exist, and takes 01/15/2020: EDD + 280 days = 10/21/2020,
     * DOC + 14 = 01/29/2020. Saving the image fills the OB summary's FL row, the mean age and
     * the FL's EDD (today + 280 days - age); an FL dragged shorter than the chart has neither.
     */
    @Test
    public void bpdFetalAgeLmpAndSummary() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "OB Mid Late");
        FrozenScan.assertBodyMarksOffered(scan);
        UsImageView image = FrozenScan.image(scan);
        assertEquals(8.0, Probe.getDepth(), 1e-6);

        View menu = FrozenScan.presetTab(scan);
        for (int id : new int[]{R.id.tvAC, R.id.tvHC, R.id.tvFL, R.id.tvBPD})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        menu.findViewById(R.id.tvBPD).performClick();
        Host.runFor(200);
        List<String> shown = FrozenScan.shownText(image);
        assertTrue(shown.toString(), shown.contains("GA ---"));

        // FL starts as the same segment, 100 view px: (int) image px apart, at 8 cm over the
        // frame height. By hand from the FL chart rows 0.7244 cm = 12.0 w, 0.89625 = 12.5,
        // 1.0664 = 13.0, 1.23485 = 13.5 (linear between rows, days rounded up).
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int cx = image.getWidth() / 3;
        int n = (int) ((cx + 100 - m[2]) / m[0]) - (int) ((cx - m[2]) / m[0]);
        double cm = n * Probe.getDepth() / Probe.getImageHeightPx();
        double[] len = {0.7244, 0.89625, 1.0664, 1.23485}, ga = {12.0, 12.5, 13.0, 13.5};
        int i = 1;
        while (cm > len[i]) i++;
        double weeks = ga[i - 1] + (cm - len[i - 1]) * (ga[i] - ga[i - 1]) / (len[i] - len[i - 1]);
        int w = (int) Math.floor(weeks), d = (int) Math.ceil((weeks - w) * 7);
        if (d == 7) { w++; d = 0; }
        String age = w + "W " + d + "D";
        FrozenScan.pick(scan, R.id.tvFL);
        shown = FrozenScan.shownText(image);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "FL %.1fcm", cm)));
        assertTrue(shown.toString(), shown.contains("GA " + age));

        // LMP / EDD dialog from the calendar button.
        TextView calendar = scan.findViewById(R.id.txvOBCalendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        calendar.performClick();
        Host.runFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        enterDate(dialog, "01", "01", "2999");
        assertEquals("Invalid date: 01/01/2999", ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays open", dialog.isShowing());
        enterDate(dialog, "02", "30", "2020");
        assertEquals("Invalid date: 02/30/2020", ShadowToast.getTextOfLatestToast());
        enterDate(dialog, "01", "15", "2020");
        assertTrue("closed", !dialog.isShowing());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.ob_summary_table).getVisibility());
        assertEquals("01/15/2020", text(scan, R.id.ob_lmp_val));
        assertEquals("10/21/2020", text(scan, R.id.ob_edd_val));
        assertEquals("01/29/2020", text(scan, R.id.ob_doc_val));

        // Saving the image refreshes the summary rows from the measurement.
        scan.findViewById(R.id.imgScreenShot).performClick();
        Host.runFor(1000);
        assertEquals(age, text(scan, R.id.ob_fl_age));
        assertEquals(String.format(Locale.ENGLISH, "%.1f cm", cm), text(scan, R.id.ob_fl_val));
        assertEquals(age, text(scan, R.id.ob_summary_age));
        Calendar edd = Calendar.getInstance();
        edd.add(Calendar.DAY_OF_MONTH, 280 - (w * 7 + d));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(edd.getTime()), text(scan, R.id.ob_fl_edd));

        // FL's right end dragged 80 px left, below the chart: neither age nor EDD is given.
        Host.drag(image, cx + 100, image.getHeight() / 3, cx + 20, image.getHeight() / 3);
        assertTrue(FrozenScan.shownText(image).contains("GA ---"));
        scan.findViewById(R.id.imgScreenShot).performClick();
        Host.runFor(1000);
        assertEquals("---", text(scan, R.id.ob_fl_age));
        assertEquals("---", text(scan, R.id.ob_fl_edd));
    }

    private static void enterDate(Dialog dialog, String month, String day, String year) {
        ((EditText) dialog.findViewById(R.id.edtOBMonth)).setText(month);
        ((EditText) dialog.findViewById(R.id.edtOBDay)).setText(day);
        ((EditText) dialog.findViewById(R.id.edtOBYear)).setText(year);
        dialog.findViewById(R.id.ob_input_confirm).performClick();
        Host.runFor(200);
    }

    private static String text(MainActivity2 scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }
}
