package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

public class PwMeasureTest extends AppTest {

    /**
     * D5 in PW Doppler: PW (C and its gate first), enter the Doppler trace, freeze; the PW tab
     * of the measure menu. The PW cursor starts at (80, 80) and moves as a touchpad by the finger's
     * change over the zoom. VTI: a tap places the start, a straight drag traces at the cursor's
     * height, a tap ends it; by hand |v| (height above the baseline, the view's full height being
     * twice the Nyquist speed) times the traced time (the view's width being the PW buffer's columns
     * at the PW rate). RI: taps place PSV at the cursor and EDV 120 px lower: RI = (PSV - EDV) / PSV.
     */
    @Test
    public void vtiAndRiOnTheFrozenSpectrum() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive(), 10_000));
        // One press: C with the gate first, then the app switches on to PW and offers "enter".
        scan.findViewById(R.id.pw).performClick();
        assertTrue(Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_PW
                && scan.findViewById(R.id.mPWMode_enter).getVisibility() == View.VISIBLE, 10_000));
        scan.findViewById(R.id.mPWMode_enter).performClick();
        MImageView pw = scan.findViewById(R.id.imgPWMode);
        assertTrue("the Doppler spectrum is shown", Host.runUntil(() -> pw.getHeight() > 0 && pw.getDrawable() != null, 10_000));
        Host.runFor(1000);
        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 10_000));
        Host.runFor(300);

        View menu = FrozenScan.openMeasureMenu(scan);
        for (int id : new int[]{R.id.tvPWMeasureSTHR, R.id.tvPWMeasureRPE, R.id.tvPWMeasurePI, R.id.tvPWMeasureVTI, R.id.tvPWMeasureEARatio, R.id.tvPWVmax})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        menu.findViewById(R.id.tvPWMeasureVTI).performClick();
        Host.runFor(300);
        float[] m = new float[9];
        pw.getImageMatrix().getValues(m);
        int w = pw.getWidth(), h = pw.getHeight();
        float cx = w / 2f, cy = h / 2f;
        tap(pw, cx, cy);
        long t = SystemClock.uptimeMillis();
        pw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        for (int i = 1; i <= 5; i++)
            pw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, cx + 40 * i, cy, 0));
        pw.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx + 200, cy, 0));
        Host.runFor(100);
        tap(pw, cx, cy);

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
        tap(pw, cx, cy);
        pw.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, cx, cy, 0));
        for (int i = 1; i <= 4; i++)
            pw.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy + 30 * i, 0));
        pw.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, cx, cy + 120, 0));
        Host.runFor(100);
        tap(pw, cx, cy);
        float prop = h / (2 * vmax);
        double psv = (base - 80) / prop, edv = (base - (80 + 120 / m[Matrix.MSCALE_Y])) / prop;
        shown = FrozenScan.shownText(pw);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "PSV: %.2fcm/s", psv)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "EDV: %.2fcm/s", edv)));
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "RI: %.2f", Math.abs((psv - edv) / psv))));
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.runFor(100);
    }
}
