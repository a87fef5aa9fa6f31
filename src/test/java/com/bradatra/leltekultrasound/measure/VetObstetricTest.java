package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradatra.leltekultrasound.DeviceConnActivity;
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
     * D6, veterinary: the Medium Canine preset's tab offers the canine OB tools; HD starts as a
     * 100 view px segment. By hand from the canine HD rule: age in days = round(15 * cm + 20),
     * shown as weeks and days.
     */
    @Test
    public void canineHeadDiameterGivesTheFetalAge() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "Medium Canine");
        UsImageView image = FrozenScan.image(scan);
        View menu = FrozenScan.openMeasureMenu(scan);
        menu.findViewById(R.id.tvPresetName).performClick();
        Host.runFor(200);
        for (int id : new int[]{R.id.tvCanineGS, R.id.tvCanineCRL, R.id.tvCanineHD, R.id.tvCanineBD, R.id.tvCanineHDBD})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        menu.findViewById(R.id.tvCanineHD).performClick();
        Host.runFor(300);

        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int cx = image.getWidth() / 3;
        int n = (int) ((cx + 100 - m[2]) / m[0]) - (int) ((cx - m[2]) / m[0]);
        double cm = n * Probe.getDepth() / Probe.getImageHeightPx();
        int days = (int) Math.round(15 * cm + 20);
        List<String> shown = FrozenScan.shownText(image);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "HD %.1fcm", cm)));
        assertTrue(shown.toString(), shown.contains("GA " + days / 7 + "W " + days % 7 + "D"));
    }

    /**
     * D6, feline and livestock: the Feline preset's tab offers feline HD, a 100 view px segment at
     * a third of the view; by hand age = round(25 * cm + 3) days. Then live again, the Bovine
     * preset, frozen: bovine BPD, upright from 0.65 to 1.25 of a third of the height, 200 px left
     * of the middle; age = round(16 * cm + 24.1) days.
     */
    @Test
    public void felineHdAndBovineBpdGiveTheFetalAge() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "Feline");
        UsImageView image = FrozenScan.image(scan);
        View menu = FrozenScan.openMeasureMenu(scan);
        menu.findViewById(R.id.tvPresetName).performClick();
        Host.runFor(200);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvFelineBD).getVisibility());
        menu.findViewById(R.id.tvFelineHD).performClick();
        Host.runFor(300);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int x = image.getWidth() / 3;
        double cm = ((int) ((x + 100 - m[2]) / m[0]) - (int) ((x - m[2]) / m[0])) * Probe.getDepth() / Probe.getImageHeightPx();
        assertAge(FrozenScan.shownText(image), "HD", cm, 25 * cm + 3);

        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive(), 10_000));
        FrozenScan.choosePreset(scan, "Bovine");
        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 10_000));
        Host.runFor(300);
        menu = FrozenScan.openMeasureMenu(scan);
        menu.findViewById(R.id.tvPresetName).performClick();
        Host.runFor(200);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvBovineCRL).getVisibility());
        menu.findViewById(R.id.tvBovineBPD).performClick();
        Host.runFor(300);
        image.getImageMatrix().getValues(m);
        int third = image.getHeight() / 3;
        cm = ((int) ((1.25 * third - m[5]) / m[4]) - (int) ((0.65 * third - m[5]) / m[4])) * Probe.getDepth() / Probe.getImageHeightPx();
        assertAge(FrozenScan.shownText(image), "BPD", cm, 16 * cm + 24.1);
    }

    private static void assertAge(List<String> shown, String name, double cm, double days) {
        int d = (int) Math.round(days);
        assertTrue(cm + " " + shown, shown.contains(String.format(Locale.ENGLISH, "%s %.1fcm", name, cm)));
        assertTrue(days + " " + shown, shown.contains("GA " + d / 7 + "W " + d % 7 + "D"));
    }
}
