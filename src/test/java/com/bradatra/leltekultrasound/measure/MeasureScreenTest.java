package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.view.View;
import android.widget.PopupWindow;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UIFeature;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.helper.PresentOrPastValueHelper;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MeasureScreenTest extends AppTest {

    /**
     * The AI measure behind its licence: the preset's AI flag (a licensed MSK preset on a linear probe would
     * set it) shows the AI button on the frozen B image; it opens the AI menu, and the fat measure
     * chosen there runs its inference, which the probe library refuses without the licence.
     */
    @Test
    public void aiButtonOpensTheAiMenuAndTheChosenMeasureEndsAtTheLicenceRefusal() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        try {
            UIFeature.isFatMeasureAI = true;
            scan.findViewById(R.id.mToggleScan).performClick();
            assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive()
                    && DeviceConnActivity.uniqueProbe.getCineBufferSize() > 0, 10_000));
            scan.findViewById(R.id.mToggleScan).performClick();
            assertTrue(Host.runUntil(() -> scan.findViewById(R.id.txvAIMeasure).getVisibility() == View.VISIBLE, 10_000));
            scan.findViewById(R.id.txvAIMeasure).performClick();
            PopupWindow menu = shadowOf(app).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            View fat = menu.getContentView().findViewById(R.id.tvFatAI);
            assertEquals(View.VISIBLE, fat.getVisibility());
            assertEquals(View.GONE, menu.getContentView().findViewById(R.id.tvDistance).getVisibility());
            fat.performClick();
            assertTrue(Host.runUntil(() -> "AI: abnormal return".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        } finally {
            UIFeature.isFatMeasureAI = false;
        }
    }

    /**
     * On the frozen frame a distance and an ellipse are drawn by touch from the
     * measure menu; the values drawn follow the depth; their JSON, as the saved image's info file
     * keeps it, redraws them in a fresh view with the same values.
     */
    @Test
    public void distanceAndEllipseByTouchSurviveTheJsonRoundTrip() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        UsImageView image = FrozenScan.image(scan);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);

        FrozenScan.pick(scan, R.id.tvDistance);
        JSONObject d = image.getAllExportJsonMeasure().get(0);
        float x2 = Integer.parseInt(d.getString("distPoint2X")) * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float y2 = Integer.parseInt(d.getString("distPoint2Y")) * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        // The lower end is dragged 147 screen px (100 image px at this zoom) down.
        Host.drag(image, x2, y2, x2, y2 + 100 * m[Matrix.MSCALE_Y]);
        d = image.getAllExportJsonMeasure().get(0);
        int dy = Integer.parseInt(d.getString("distPoint2Y")) - Integer.parseInt(d.getString("distPoint1Y"));
        assertEquals(d.getString("distPoint1X"), d.getString("distPoint2X"));
        // Length = image px * depth / frame height (3 cm over 512 px for the Superficial preset).
        double cm = dy * com.bradatra.viewer.model.Probe.getDepth() / com.bradatra.viewer.model.Probe.getImageHeightPx();
        String distance = String.format(Locale.ENGLISH, "%.2fcm", cm);
        assertTrue(FrozenScan.shownText(image).contains("1Dist " + distance));

        FrozenScan.pick(scan, R.id.tvEllipse);
        image.getImageMatrix().getValues(m); // as fitted when the tools were drawn
        JSONObject e = image.getAllExportJsonEllipse().get(0);
        String before = areaShown(image);
        float ex = Integer.parseInt(e.getString("elliPoint2X")) * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float ey = Integer.parseInt(e.getString("elliPoint2Y")) * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        Host.drag(image, ex, ey, ex + 60, ey);
        String area = areaShown(image);
        assertNotEquals("dragging an end changes the area shown", before, area);

        // The info file: the frame's parameters, then the measurements.
        ArrayList<JSONObject> info = new ArrayList<>();
        info.add(JsonData.getTagValue("Depth", com.bradatra.viewer.model.Probe.getDepth() + ""));
        info.add(JsonData.getTagValue("HeightPx", com.bradatra.viewer.model.Probe.getImageHeightPx() + ""));
        info.addAll(image.getAllExportJsonMeasure());
        info.addAll(image.getAllExportJsonEllipse());
        ArrayList<JSONObject> reread = new ArrayList<>();
        for (JSONObject o : info) reread.add(new JSONObject(o.toString()));

        UsImageView fresh = new UsImageView(scan);
        ((android.view.ViewGroup) image.getParent()).addView(fresh, image.getWidth(), image.getHeight());
        PresentOrPastValueHelper helper = new PresentOrPastValueHelper(DeviceConnActivity.uniqueProbe);
        helper.redrawReviewEditUsImageParas(reread);
        fresh.init(scan, DeviceConnActivity.uniqueProbe, "REVIEW_EDIT", helper);
        fresh.setImageBitmap(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
        helper.redrawReviewEditJsonMeasureAndAnnotate(reread, fresh);
        fresh.layout(0, 0, image.getWidth(), image.getHeight());

        List<String> shown = FrozenScan.shownText(fresh);
        assertTrue(shown.toString(), shown.contains("1Dist " + distance));
        assertEquals(area, areaShown(fresh));
        assertEquals(image.getReportMeasure(), fresh.getReportMeasure());
        assertEquals(image.getReportEllipse(), fresh.getReportEllipse());
    }

    private static String areaShown(UsImageView v) {
        for (String t : FrozenScan.shownText(v)) if (t.contains("cm\u00B2") || t.contains("cm2")) return t;
        throw new AssertionError("no area shown: " + FrozenScan.shownText(v));
    }
}
