package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MImageView;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PwMeasureTest extends AppTest {

    /**
     * In PW Doppler: PW (C and its gate first), enter the Doppler trace, freeze; the PW tab
     * of the measure menu. The PW cursor starts at (80, 80) and moves as a touchpad by the finger's
     * change over the zoom. VTI: a tap places the start, a straight drag traces at the cursor's
     * height, a tap ends it; by hand |v| (height above the baseline, the view's full height being
     * twice the Nyquist speed) times the traced time (the view's width being the PW buffer's columns
     * at the PW rate). RI: taps place PSV at the cursor and EDV 120 px lower: RI = (PSV - EDV) / PSV;
     * a PSV selected before RI is started again leaves the new PSV where it is placed.
     */
    @Test
    public void vtiAndRiOnTheFrozenSpectrum() throws Exception {
        MainActivity2 scan = frozenPw();
        MImageView pw = scan.findViewById(R.id.imgPWMode);
        View menu = FrozenScan.openMeasureMenu(scan);
        for (int id : new int[]{R.id.tvPWMeasureSTHR, R.id.tvPWMeasureRPE, R.id.tvPWMeasurePI, R.id.tvPWMeasureVTI, R.id.tvPWMeasureEARatio, R.id.tvPWVmax})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        menu.findViewById(R.id.tvPWMeasureVTI).performClick();
        Host.runFor(300);
        float[] m = new float[9];
        pw.getImageMatrix().getValues(m);
        int w = pw.getWidth(), h = pw.getHeight();
        float cx = w / 2f, cy = h / 2f;
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx + 200, cy);
        FrozenScan.tap(pw, cx, cy);

        // Points at x = 80 + 40 k / zoom (k = 1..5), all at y = 80.
        float vmax = Probe.getColorMaxFlowSpeedWithAngle();
        float base = h * (1 - DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100f);
        double v = Math.abs(base - 80) * 2 * vmax / h;
        double secPerPx = (double) DeviceConnActivity.uniqueProbe.LelGetPWBufferMax() / w / DeviceConnActivity.uniqueProbe.LelGetPWFPS();
        double vti = v * (160 / m[Matrix.MSCALE_X]) * secPerPx;
        List<String> shown = FrozenScan.shownText(pw);
        assertTrue(vti + " " + shown, shown.contains(String.format(Locale.ENGLISH, "VTI: %.2f cm", vti)));

        FrozenScan.pick(scan, R.id.tvPWMeasureRPE);
        pw.getImageMatrix().getValues(m);
        // PSV and EDV placed, the cursor back on PSV and a tap selects it; RI started again.
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx, cy + 120);
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx, cy - 120);
        FrozenScan.tap(pw, cx, cy);
        FrozenScan.pick(scan, R.id.tvPWMeasureRPE);
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx, cy + 120);
        FrozenScan.tap(pw, cx, cy);
        float prop = h / (2 * vmax);
        double psv = (base - 80) / prop, edv = (base - (80 + 120 / m[Matrix.MSCALE_Y])) / prop;
        shown = FrozenScan.shownText(pw);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "PSV: %.2fcm/s", psv)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "EDV: %.2fcm/s", edv)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "RI: %.2f", Math.abs((psv - edv) / psv))));
    }

    /**
     * The other PW tools on the frozen spectrum, by hand from the views' formulas in the view's
     * pixels, the spectrum filling the view: its full height is twice the Nyquist speed with zero
     * on the baseline, its width the PW buffer's columns at the PW rate. S/T: calipers at w/3 and
     * w/3 + 100, the right one dragged 100 px further: T = 200 px in seconds, HR = 60 / T; the
     * scale line dragged from mid height 60 px down, then its plus adds a second line at mid
     * height: Range = their difference. PI (cursor from (80, 80)): start, a flat trace to PSV, a
     * trace 150 px down to D; PI = |PSV - D| / mean of the traced heights, VFM = mean * d^2 * pi *
     * 15 with d the vessel caliper, 200 px upright amid the image. E/A: E at the cursor, DT 200 px
     * right on the baseline, A half way up from it. Vmax: its line dragged from mid height 100 px up.
     */
    @Test
    public void hrPiEaVmaxAndScaleOnTheFrozenSpectrum() throws Exception {
        MainActivity2 scan = frozenPw();
        MImageView pw = scan.findViewById(R.id.imgPWMode);
        int w = pw.getWidth(), h = pw.getHeight();
        float vmax = Probe.getColorMaxFlowSpeedWithAngle();
        float base = h * (1 - DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100f), prop = h / (2 * vmax);
        double secPerPx = (double) DeviceConnActivity.uniqueProbe.LelGetPWBufferMax() / w / DeviceConnActivity.uniqueProbe.LelGetPWFPS();

        FrozenScan.pick(scan, R.id.tvPWMeasureSTHR);
        Host.drag(pw, w / 3 + 100, h * 0.9f, w / 3 + 200, h * 0.9f);
        double t = 200 * secPerPx;
        List<String> shown = FrozenScan.shownText(pw);
        assertTrue(t + " " + shown, shown.contains(String.format(Locale.ENGLISH, "T = %.2f s", t)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "HR = %.0f bpm", 60 / t)));
        Host.drag(pw, w / 2f, h / 2, w / 2f, h / 2 + 60);
        FrozenScan.tap(pw, w - 30, h / 2 + 60);
        float middle = (base - h / 2) / prop, dragged = (base - h / 2 - 60) / prop;
        shown = FrozenScan.shownText(pw);
        assertTrue(dragged + " " + shown, shown.contains(String.format(Locale.ENGLISH, "%.2f", dragged)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "Range: %.2f cm/s", Math.abs(dragged - middle))));

        FrozenScan.pick(scan, R.id.tvPWMeasurePI);
        float cx = w / 2f, cy = h / 2f;
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx + 200, cy);
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx + 200, cy + 150);
        FrozenScan.tap(pw, cx, cy);
        double sum = 7 * 80 + 230;
        for (int k = 1; k <= 5; k++) sum += 80 + 30 * k;
        double psv = (base - 80) / prop, d = (base - 230) / prop, mean = (base - sum / 13) / prop;
        UsImageView image = FrozenScan.image(scan);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        int my = (int) ((Math.max(0, m[5]) + Math.min(image.getHeight(), m[5] + image.getDrawable().getIntrinsicHeight() * m[4])) / 2);
        int n = (int) ((my + 100 - m[5]) / m[4]) - (int) ((my - 100 - m[5]) / m[4]);
        double cm = n * Probe.getDepth() / Probe.getImageHeightPx();
        shown = FrozenScan.shownText(pw);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "PSV: %.2f cm/s", psv)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "D: %.2f cm/s", d)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "PI: %.2f", Math.abs((psv - d) / mean))));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "Diam: %.2f mm", cm * 10)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "VFM Max: %.2f ml/min", mean * cm * cm * Math.PI * 15)));

        FrozenScan.pick(scan, R.id.tvPWMeasureEARatio);
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx + 200, cy);
        FrozenScan.tap(pw, cx, cy);
        Host.drag(pw, cx, cy, cx + 200, cy - base / 2);
        FrozenScan.tap(pw, cx, cy);
        double e = (base - 80) / prop, a = base / 2 / prop, dt = 200 * secPerPx;
        shown = FrozenScan.shownText(pw);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "E Val: %.2f cm/s", e)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "A Val: %.2f cm/s", a)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "E/A Ratio: %.2f", e / a)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "DT: %.2f ms", dt * 1000)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "DT Slope: %.2f cm/s²", e / dt)));

        FrozenScan.pick(scan, R.id.tvPWVmax);
        Host.drag(pw, cx, h / 2, cx, h / 2 - 100);
        float v = (base - h / 2 + 100) / prop;
        shown = FrozenScan.shownText(pw);
        assertTrue(v + " " + shown, shown.contains(String.format(Locale.ENGLISH, "Vmax: %.2f cm/s", v)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "Max PG: %.2f mmHg", Math.pow(v / 100, 2) * 4)));
    }

    /**
     * In PW Doppler, live: the baseline button's float panel moves the baseline, reverse flips
     * the spectrum, both read back from the probe; auto envelope has the probe draw its envelope
     * line (the colour Probe gives it) on the live spectrum.
     */
    @Test
    public void baselineReverseAndEnvelopeButtonsActOnTheProbe() throws Exception {
        MainActivity2 scan = livePw();
        scan.findViewById(R.id.mBtnPW_baseline).performClick();
        SeekBar bar = scan.findViewById(R.id.mP_seekbar);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.mPanel_seekbar).getVisibility());
        assertEquals(50, bar.getProgress());
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
        assertEquals(30, DeviceConnActivity.uniqueProbe.getBaselinePWmode());
        assertEquals("30", scan.<TextView>findViewById(R.id.mtv_value).getText().toString());

        scan.findViewById(R.id.mBtnPW_reverse).performClick();
        assertTrue(DeviceConnActivity.uniqueProbe.getPWReverse());
        scan.findViewById(R.id.mBtnPW_reverse).performClick();
        assertFalse(DeviceConnActivity.uniqueProbe.getPWReverse());

        assertEquals(0, envelopePixels(scan));
        scan.findViewById(R.id.mBtnPW_autoEnvelope).performClick();
        assertTrue("the envelope line is drawn", Host.runUntil(() -> envelopePixels(scan) > 100, 5_000));
    }

    /**
     * Auto measure, live: the statistics of the envelope the probe traces on the spectrum (72
     * beats a minute, rising to 95 % of the top speed and falling back to about a fifth of it; the
     * baseline mid height, so the top speed is the Nyquist speed) are shown beside it: HR, PSV and
     * EDV, and the indices worked out of them. A mode switch turns auto measure off.
     */
    @Test
    public void autoMeasureShowsTheStatisticsOfTheLiveSpectrum() throws Exception {
        MainActivity2 scan = livePw();
        scan.findViewById(R.id.mBtnPW_autoMeasure).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.lytPWInfo).getVisibility());
        assertTrue("HR of two beats or more", Host.runUntil(() -> "HR: 72 bpm".equals(shown(scan, R.id.txvHR)), 20_000));
        float vmax = Probe.getColorMaxFlowSpeedWithAngle();
        double psv = value(scan, R.id.txvPSV), edv = value(scan, R.id.txvEDV);
        assertEquals(0.95 * vmax, psv, 0.01 * vmax);
        assertEquals(0.207 * vmax, edv, 0.008 * vmax);
        assertEquals((psv - edv) / psv, value(scan, R.id.txvRI), 0.006);
        assertEquals(psv / edv, value(scan, R.id.txvSD), 0.01 * psv / edv);
        double tavMax = value(scan, R.id.txvTAVMax);
        assertEquals((psv - edv) / tavMax, value(scan, R.id.txvPI), 0.01);
        // Without a mean envelope the mean speed is half the peak's.
        assertEquals(tavMax / 2, value(scan, R.id.txvTAV), 0.006);

        scan.findViewById(R.id.bMode).performClick();
        assertTrue(Host.runUntil(() -> scan.findViewById(R.id.lytPWInfo).getVisibility() == View.GONE, 10_000));
    }

    /**
     * PW entered after an M-mode session, several times in one screen (B, M, freeze,
     * live, PW and enter, back to B), throws on no thread.
     */
    @Test
    public void pwEnteredAfterMModeAgainAndAgain() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        for (int i = 0; i < 3; i++) {
            FrozenScan.frozenInM(scan);
            FrozenScan.live(scan);
            enterPw(scan);
            scan.findViewById(R.id.bMode).performClick();
            assertTrue(Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_B, 10_000));
            FrozenScan.freeze(scan);
        }
    }

    /** The scan live in PW Doppler. */
    private MainActivity2 livePw() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        FrozenScan.live(scan);
        enterPw(scan);
        return scan;
    }

    /**
     * From live: C with its gate first, then PW, "enter" the trace. No thread of the app throws
     * on the way (on a device that would end the process).
     */
    private static void enterPw(MainActivity2 scan) {
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            // One press: C with the gate first, then the app switches on to PW and offers "enter".
            scan.findViewById(R.id.pw).performClick();
            assertTrue(Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_PW
                    && scan.findViewById(R.id.mPWMode_enter).getVisibility() == View.VISIBLE, 10_000));
            scan.findViewById(R.id.mPWMode_enter).performClick();
            MImageView pw = scan.findViewById(R.id.imgPWMode);
            assertTrue("the Doppler spectrum is shown", Host.runUntil(() -> pw.getHeight() > 0 && pw.getDrawable() != null, 10_000));
            Host.runFor(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    /** The scan frozen in PW Doppler. */
    private MainActivity2 frozenPw() throws Exception {
        MainActivity2 scan = livePw();
        FrozenScan.freeze(scan);
        return scan;
    }

    /** Pixels of the envelope line's colour (Probe's green) in the live spectrum. */
    private static int envelopePixels(MainActivity2 scan) {
        Bitmap spectrum = ((BitmapDrawable) scan.<MImageView>findViewById(R.id.imgPWMode).getDrawable()).getBitmap();
        int[] px = new int[spectrum.getWidth() * spectrum.getHeight()];
        spectrum.getPixels(px, 0, spectrum.getWidth(), 0, 0, spectrum.getWidth(), spectrum.getHeight());
        int n = 0;
        for (int p : px) if (p == 0xFF00FF00) n++;
        return n;
    }

    private static String shown(MainActivity2 scan, int id) {
        return scan.<TextView>findViewById(id).getText().toString();
    }

    /** The number a PW info line shows, e.g. 61.8 of "PSV: 61.80 cm/s". */
    private static double value(MainActivity2 scan, int id) {
        String[] parts = shown(scan, id).split(" ");
        for (String part : parts) if (part.matches("-?[0-9.]+")) return Double.parseDouble(part);
        throw new AssertionError(shown(scan, id));
    }
}
