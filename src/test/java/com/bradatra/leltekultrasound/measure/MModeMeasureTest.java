package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertTrue;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MImageView;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class MModeMeasureTest extends AppTest {

    /**
     * In M mode: the M sweep frozen, measured by hand from the tools' formulas in the view's
     * pixels, the sweep filling the view: its full height is the depth, its width the M buffer's
     * columns at the B frame rate. M distance: the line placed from 0.55 to 2.25 of a third of
     * the height; its lower end dragged 100 px down moves just that end, which the view puts 35 dp
     * above the finger. M T/HR: calipers at w/3 and w/3 + 100, the right one dragged 100 px further:
     * T = 200 px in seconds, HR = 60 / T. LA/AO: AO from 0.55 to 2.25, LA from 0.75 to 1.25 of a
     * third of the height.
     */
    @Test
    public void distanceHeartRateAndLaAoOnTheFrozenSweep() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        FrozenScan.frozenInM(scan);
        MImageView m = scan.findViewById(R.id.imgMMode);
        int w = m.getWidth(), h = m.getHeight(), third = h / 3;
        double cmPerPx = Probe.getDepth() / h;

        FrozenScan.pick(scan, R.id.tvMMeasure);
        int top = (int) (third * 0.55), bottom = (int) (third * 2.25);
        double cm = (bottom - top) * cmPerPx;
        List<String> shown = FrozenScan.shownText(m);
        assertTrue(cm + " " + shown, shown.contains(String.format(Locale.ENGLISH, "Dist %.2fcm", cm)));
        float[] mx = new float[9];
        m.getImageMatrix().getValues(mx);
        int startY = (int) ((third * 0.55 - mx[5]) / mx[4]), endY = (int) ((third * 2.25 - mx[5]) / mx[4]);
        float x = (int) ((w / 2 - mx[2]) / mx[0]) * mx[0] + mx[2], y = endY * mx[4] + mx[5];
        Host.drag(m, x, y, x, y + 100);
        int offset = (int) (35 * m.getResources().getDisplayMetrics().density + 0.5f);
        int dragged = (int) (endY + ((int) (y + 100) - (int) y) / mx[4] - offset);
        cm = (dragged - startY) * Probe.getDepth() / (h * mx[4]);
        shown = FrozenScan.shownText(m);
        assertTrue(cm + " " + shown, shown.contains(String.format(Locale.ENGLISH, "Dist %.2fcm", cm)));

        FrozenScan.pick(scan, R.id.tvMMeasureTHR);
        Host.drag(m, w / 3 + 100, h * 0.9f, w / 3 + 200, h * 0.9f);
        double t = 200.0 / w * DeviceConnActivity.uniqueProbe.LelGetMBufferMax() / Probe.getFrameRateBmode();
        shown = FrozenScan.shownText(m);
        assertTrue(t + " " + shown, shown.contains(String.format(Locale.ENGLISH, "T = %.2f s", t)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "HR = %.0f bpm", 60 / t)));

        FrozenScan.pick(scan, R.id.tvLAAORatio);
        double ao = ((int) (4.5 * third / 2) - (int) (1.1 * third / 2)) * cmPerPx;
        double la = ((int) (2.5 * third / 2) - (int) (1.5 * third / 2)) * cmPerPx;
        shown = FrozenScan.shownText(m);
        assertTrue(ao + " " + shown, shown.contains(String.format(Locale.ENGLISH, "AO Diam %.2fcm", ao)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "LA Diam %.2fcm", la)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "LA/AO %.2f", la / ao)));
    }
}
