package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;

import java.util.Locale;

public class FetalWeightTest extends AppTest {

    /**
     * On OB Mid Late: AC is measured and saved (no weight yet: "---"), then BPD, lengthened
     * by dragging its first end 200 px outwards into the chart (>= 1.7 cm), and saved again. The
     * OB summary shows the weight of the AB formula worked by hand from the two values shown:
     * 10^(0.05845 ac + 1.1134 - 0.000604 ac² - 0.007365 bpd² + 0.000595 bpd ac + 0.1694 bpd).
     * Then FL, its second end dragged 100 px right: just that end moves, put 17 dp up and left of
     * the finger by the view, so FL is that distance by hand, and the ABF formula gives the weight:
     * 10^(1.335 - 0.0034 ac fl + 0.0316 bpd + 0.0457 ac + 0.1623 fl).
     */
    @Test
    public void fetalWeightFromAcThenBpd() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "OB Mid Late");
        UsImageView image = FrozenScan.image(scan);
        View menu = FrozenScan.presetTab(scan);
        menu.findViewById(R.id.tvAC).performClick();
        Host.runFor(300);
        FrozenScan.shownText(image); // on screen before the user saves
        scan.findViewById(R.id.imgScreenShot).performClick();
        Host.runFor(1000);
        double ac = cm(text(scan, R.id.ob_ac_val));
        assertTrue("AC within the weight chart", ac >= 4.6);
        assertEquals("---", text(scan, R.id.ob_weight));

        FrozenScan.pick(scan, R.id.tvBPD);
        int cx = image.getWidth() / 3, cy = image.getHeight() / 3;
        Host.drag(image, cx, cy, cx - 200, cy);
        FrozenScan.shownText(image);
        scan.findViewById(R.id.imgScreenShot).performClick();
        Host.runFor(1000);
        double bpd = cm(text(scan, R.id.ob_bpd_val));
        assertTrue("BPD within the weight chart: " + bpd, bpd >= 1.7);
        double efw = Math.pow(10, 0.05845 * ac + 1.1134 - 0.000604 * ac * ac - 0.007365 * bpd * bpd
                + 0.000595 * bpd * ac + 0.1694 * bpd);
        String weight = text(scan, R.id.ob_weight);
        assertTrue(weight, weight.endsWith("  g"));
        // The values shown are rounded to 0.1 cm; the weight uses the unrounded ones.
        assertEquals(efw, Double.parseDouble(weight.replace("  g", "")), efw * 0.03);

        FrozenScan.pick(scan, R.id.tvFL);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int x1 = (int) ((cx - m[2]) / m[0]), x2 = (int) ((cx + 100 - m[2]) / m[0]), y = (int) ((cy - m[5]) / m[4]);
        float sx = x2 * m[0] + m[2], sy = y * m[4] + m[5];
        Host.drag(image, sx, sy, sx + 100, sy);
        int offset = (int) (17 * image.getResources().getDisplayMetrics().density + 0.5f);
        int dragged = (int) (x2 + ((int) (sx + 100) - (int) sx) / m[0] - offset / m[0]);
        double fl = Math.hypot(dragged - x1, y - (int) (y - offset / m[4])) * Probe.getDepth() / Probe.getImageHeightPx();
        FrozenScan.shownText(image);
        scan.findViewById(R.id.imgScreenShot).performClick();
        Host.runFor(1000);
        assertEquals(String.format(Locale.ENGLISH, "%.1f cm", fl), text(scan, R.id.ob_fl_val));
        efw = Math.pow(10, 1.335 - 0.0034 * ac * fl + 0.0316 * bpd + 0.0457 * ac + 0.1623 * fl);
        weight = text(scan, R.id.ob_weight);
        assertEquals(efw, Double.parseDouble(weight.replace("  g", "")), efw * 0.03);
    }

    private static double cm(String shown) {
        return Double.parseDouble(shown.replace(" cm", ""));
    }

    private static String text(MainActivity2 scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }
}
