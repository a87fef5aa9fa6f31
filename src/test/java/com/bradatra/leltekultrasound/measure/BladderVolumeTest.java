package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Point;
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

public class BladderVolumeTest extends AppTest {

    /**
     * Bladder volume in the frozen dual screen: "update" puts the right image in the left pane,
     * the right pane takes two planes and the left one; the left pane shows its plane (placed 100
     * screen px wide about the image centre, or from a third of the pane, kept in whole image px)
     * at the frozen frame's depth / image height, and the volume R1 x R2 x L1 x 0.52.
     */
    @Test
    public void threePlanesGiveTheVolume() throws Exception {
        MainActivity2 scan = FrozenScan.open(app);
        Host.runFor(1000); // the screen's delayed dual-screen setup
        scan.findViewById(R.id.imgBtnDual_B).performClick();
        Host.runFor(500);
        scan.findViewById(R.id.imgRightImportUpdate).performClick();
        Host.runFor(300);
        UsImageView right = FrozenScan.image(scan), left = scan.findViewById(R.id.image_view_bladder1);
        for (int i = 0; i < 2; i++) plane(scan, R.id.txvMeasure_R, R.id.tvVolumeR);
        plane(scan, R.id.txvMeasure_L, R.id.tvVolumeL);

        float[] m = new float[9];
        left.getImageMatrix().getValues(m);
        Point c = UsImageView.getInitialCenter(left.getWidth(), left.getHeight(), m);
        int x0 = c != null ? c.x - 50 : left.getWidth() / 3;
        int p1 = (int) ((x0 - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X]);
        int p2 = (int) ((x0 + 100 - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X]);
        String l1 = String.format(Locale.ENGLISH, "%.2f", (p2 - p1) * Probe.getDepth() / Probe.getImageHeightPx());
        double r = value(FrozenScan.shownText(right), "R1Dist ") * value(FrozenScan.shownText(right), "R2Dist ");
        // A pane's draw reports its plane lengths to the screen, which sets the volume drawn next.
        FrozenScan.shownText(left);
        List<String> shown = FrozenScan.shownText(left);
        assertTrue(shown.toString(), shown.contains("L1Dist " + l1 + "cm"));
        String volume = String.format(Locale.ENGLISH, "%.2f", r * Double.parseDouble(l1) * 0.52);
        assertTrue(volume + " " + shown, shown.contains(scan.getString(R.string.bladder_vol) + " " + volume + "cm\u00B3"));
    }

    /** The pane's measure button, then the volume plane of the tab it opens. */
    private static void plane(MainActivity2 scan, int button, int tool) {
        scan.findViewById(button).performClick();
        Host.runFor(300);
        View menu = org.robolectric.Shadows.shadowOf(scan.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(tool).getVisibility());
        menu.findViewById(tool).performClick();
        Host.runFor(300);
    }

    private static double value(List<String> shown, String label) {
        for (String t : shown) {
            if (t.startsWith(label)) return Double.parseDouble(t.substring(label.length(), t.length() - 2));
        }
        assertNotNull(label + " in " + shown, null);
        return 0;
    }
}
