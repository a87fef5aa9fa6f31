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
}
