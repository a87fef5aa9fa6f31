package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class GeneralDualMeasureTest extends AppTest {

    /**
     * D5 on the default preset: the angle's right arm is dragged straight below its peak, so the
     * angle shown is the left arm's angle to the vertical; a trace drawn as a 100 px square
     * (tap, three drags, tap) shows (100 px * cm per px)²; the polygon tool asks for points.
     * In the frozen dual screen the R and L measure buttons open the right and left tabs; two
     * right volume planes and one left plane switch the bladder volume on.
     */
    @Test
    public void angleTraceAndDualVolumes() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        UsImageView image = FrozenScan.image(scan);
        FrozenScan.pick(scan, R.id.tvAngle);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        float s = m[Matrix.MSCALE_X];
        JSONObject a = image.getAllExportJsonAngle().get(0);
        float px = f(a, "angPeakX") * s + m[Matrix.MTRANS_X], py = f(a, "angPeakY") * s + m[Matrix.MTRANS_Y];
        float rx = f(a, "angRightX") * s + m[Matrix.MTRANS_X], ry = f(a, "angRightY") * s + m[Matrix.MTRANS_Y];
        Host.drag(image, rx, ry, px, py + 100);
        List<String> shown = FrozenScan.shownText(image);
        // By hand from the points kept: the angle between the two arms on screen.
        a = image.getAllExportJsonAngle().get(0);
        double lx = f(a, "angLeftX") - f(a, "angPeakX"), ly = f(a, "angLeftY") - f(a, "angPeakY");
        double qx = f(a, "angRightX") - f(a, "angPeakX"), qy = f(a, "angRightY") - f(a, "angPeakY");
        assertTrue("the right end moved below the peak: " + a + java.util.Arrays.toString(m), Math.abs(qx) < 2 && qy > 0);
        int angle = (int) Math.toDegrees(Math.acos((lx * qx + ly * qy) / Math.hypot(lx, ly) / Math.hypot(qx, qy)));
        assertEquals(String.valueOf(angle), a.getString("angle"));
        assertTrue(shown.toString(), shown.contains("Angle " + angle + "\u00B0"));

        FrozenScan.pick(scan, R.id.tvTrace);
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        tap(image, x, y);
        Host.drag(image, x, y, x + 100, y);
        Host.drag(image, x, y, x, y + 100);
        Host.drag(image, x, y, x - 100, y);
        tap(image, x, y);
        double side = 100 * Probe.getDepth() / Probe.getImageHeightPx() / m[Matrix.MSCALE_Y];
        shown = FrozenScan.shownText(image);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "Area %.2fcm\u00B2", side * side)));
        FrozenScan.pick(scan, R.id.tvPolygon);
        assertTrue(FrozenScan.shownText(image).contains(scan.getString(R.string.area_tip)));

        // Dual screen, frozen: right pane two planes, left pane one.
        scan.findViewById(R.id.imgBtnDual_B).performClick();
        Host.runFor(500);
        UsImageView left = scan.findViewById(R.id.image_view_bladder1);
        assertTrue("both panes shown", left.getHeight() > 0 && image.getHeight() > 0);
        for (int i = 0; i < 2; i++) volume(scan, R.id.txvMeasure_R, R.id.tvVolumeR);
        volume(scan, R.id.txvMeasure_L, R.id.tvVolumeL);
        shown = FrozenScan.shownText(image);
        String r1 = null, r2 = null;
        for (String t : shown) {
            if (t.startsWith("R1Dist ")) r1 = t;
            if (t.startsWith("R2Dist ")) r2 = t;
        }
        assertTrue(shown.toString(), r1 != null && r2 != null && !r1.endsWith(" 0.00cm"));
        List<String> leftShown = FrozenScan.shownText(left);
        boolean plane = false, volume = false;
        for (String t : leftShown) {
            plane |= t.startsWith("L1Dist ");
            volume |= t.startsWith(scan.getString(R.string.bladder_vol) + " ");
        }
        assertTrue(leftShown.toString(), plane && volume);
    }

    /** The pane's measure button, then the volume tool of the tab it opens. */
    private static void volume(MainActivity2 scan, int button, int tool) {
        scan.findViewById(button).performClick();
        Host.runFor(300);
        View menu = org.robolectric.Shadows.shadowOf(scan.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(tool).getVisibility());
        menu.findViewById(tool).performClick();
        Host.runFor(300);
    }

    private static float f(JSONObject o, String key) throws Exception {
        return Float.parseFloat(o.getString(key));
    }

    /** A short tap, then the time a single tap needs to be confirmed. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.runFor(400);
    }
}
