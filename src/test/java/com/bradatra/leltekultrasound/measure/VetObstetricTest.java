package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class VetObstetricTest extends AppTest {

    /**
     * Veterinary: each species preset's tab offers its OB tools; HD starts as a 100 view px
     * segment at a third of the view. By hand from each rule, age in days shown as weeks and days:
     * Medium Canine HD round(15 * cm + 20); then live again, the Feline preset, frozen: feline HD
     * round(25 * cm + 3); then the Bovine preset: bovine BPD, upright from 0.65 to 1.25 of a third
     * of the height, 200 px left of the middle, round(16 * cm + 24.1).
     */
    @Test
    public void canineFelineAndBovineMeasuresGiveTheFetalAge() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "Medium Canine");
        UsImageView image = FrozenScan.image(scan);
        View menu = FrozenScan.presetTab(scan);
        for (int id : new int[]{R.id.tvCanineGS, R.id.tvCanineCRL, R.id.tvCanineHD, R.id.tvCanineBD, R.id.tvCanineHDBD})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        menu.findViewById(R.id.tvCanineHD).performClick();
        Host.runFor(300);
        double cm = hdCm(image);
        assertAge(FrozenScan.shownText(image), "HD", cm, 15 * cm + 20);
        // Saving the image fills the canine HD row of the OB summary.
        scan.findViewById(R.id.imgScreenShot).performClick();
        Host.runFor(1000);
        assertEquals(String.format(Locale.ENGLISH, "%.1f cm", cm), text(scan, R.id.ob_canine_hd_val));

        menu = frozenOn(scan, "Feline");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvFelineBD).getVisibility());
        menu.findViewById(R.id.tvFelineHD).performClick();
        Host.runFor(300);
        cm = hdCm(image);
        assertAge(FrozenScan.shownText(image), "HD", cm, 25 * cm + 3);

        menu = frozenOn(scan, "Bovine");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvBovineCRL).getVisibility());
        menu.findViewById(R.id.tvBovineBPD).performClick();
        Host.runFor(300);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int third = image.getHeight() / 3;
        cm = ((int) ((1.25 * third - m[5]) / m[4]) - (int) ((0.65 * third - m[5]) / m[4])) * Probe.getDepth() / Probe.getImageHeightPx();
        assertAge(FrozenScan.shownText(image), "BPD", cm, 16 * cm + 24.1);

        // Medium Canine applied again starts with an empty HD row.
        frozenOn(scan, "Medium Canine");
        for (int id : new int[]{R.id.ob_canine_hd_val, R.id.ob_canine_hd_age, R.id.ob_canine_hd_edd})
            assertEquals("---", text(scan, id));
    }

    private static String text(MainActivity2 scan, int id) {
        return ((android.widget.TextView) scan.findViewById(id)).getText().toString();
    }

    private static View frozenOn(MainActivity2 scan, String preset) {
        FrozenScan.live(scan);
        FrozenScan.choosePreset(scan, preset);
        FrozenScan.freeze(scan);
        return FrozenScan.presetTab(scan);
    }

    private static double hdCm(UsImageView image) {
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int x = image.getWidth() / 3;
        return ((int) ((x + 100 - m[2]) / m[0]) - (int) ((x - m[2]) / m[0])) * Probe.getDepth() / Probe.getImageHeightPx();
    }

    private static void assertAge(List<String> shown, String name, double cm, double days) {
        int d = (int) Math.round(days);
        assertTrue(cm + " " + shown, shown.contains(String.format(Locale.ENGLISH, "%s %.1fcm", name, cm)));
        assertTrue(days + " " + shown, shown.contains("GA " + d / 7 + "W " + d % 7 + "D"));
    }
}
