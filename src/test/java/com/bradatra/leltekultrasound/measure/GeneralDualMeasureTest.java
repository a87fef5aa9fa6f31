package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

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
     * On the default preset: the angle's right arm is dragged straight below its peak, so the
     * angle shown is the left arm's angle to the vertical; a trace drawn as a 100 px square
     * (tap, three drags, tap) shows (100 px * cm per px)²; the polygon tool asks for points.
     * (The dual screen's volume planes: BladderVolumeTest.)
     */
    @Test
    public void angleTraceAndPolygon() throws Exception {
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
        FrozenScan.tap(image, x, y);
        Host.drag(image, x, y, x + 100, y);
        Host.drag(image, x, y, x, y + 100);
        Host.drag(image, x, y, x - 100, y);
        FrozenScan.tap(image, x, y);
        double side = 100 * Probe.getDepth() / Probe.getImageHeightPx() / m[Matrix.MSCALE_Y];
        shown = FrozenScan.shownText(image);
        assertTrue(shown.toString(), shown.contains(String.format(Locale.ENGLISH, "Area %.2fcm\u00B2", side * side)));
        FrozenScan.pick(scan, R.id.tvPolygon);
        assertTrue(FrozenScan.shownText(image).contains(scan.getString(R.string.area_tip)));
    }

    private static float f(JSONObject o, String key) throws Exception {
        return Float.parseFloat(o.getString(key));
    }
}
