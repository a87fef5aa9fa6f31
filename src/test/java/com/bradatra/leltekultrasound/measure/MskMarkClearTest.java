/*
 * Drives the frozen MSK scan through the measure popup: it draws a hip joint, places a star mark
 * and an arrow, then picks cancel. It checks that cancel empties the view's mark and arrow lists
 * and sets its hip joint index to -1. FrozenScan opens the scan with the preset chosen and freezes
 * it, and each tap here is followed by Host time so that the popup and view settle before the next
 * step.
 */
package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import org.junit.Test;

public class MskMarkClearTest extends AppTest {

    /**
     * On the MSK preset: the fat AI measure stays hidden (licence refused); the
     * preset tab's hip joint asks the side and draws the joint; mark and arrow from the general
     * tab are placed; clear removes them all.
     */
    @Test
    public void hipJointMarkArrowAndClear() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "MSK");
        UsImageView image = FrozenScan.image(scan);
        assertEquals(View.GONE, scan.findViewById(R.id.txvAIMeasure).getVisibility());

        // The texts drawn before the hip joint are the baseline, so the joint counts as drawn only
        // if those texts change.
        String before = FrozenScan.shownText(image).toString();
        View menu = FrozenScan.openMeasureMenu(scan);
        assertEquals(View.GONE, menu.findViewById(R.id.tvFatAI).getVisibility());
        menu.findViewById(R.id.tvPresetName).performClick();
        Host.runFor(200);
        menu.findViewById(R.id.tvHipJoint).performClick();
        Host.runFor(200);
        // Choosing a side on the scan screen is what completes the hip joint.
        scan.findViewById(R.id.txvHipJointLeft).performClick();
        Host.runFor(200);
        assertNotEquals("the hip joint is drawn", before, FrozenScan.shownText(image).toString());

        View general = FrozenScan.openMeasureMenu(scan);
        general.findViewById(R.id.tvGeneral).performClick();
        Host.runFor(200);
        // The star on the general tab adds one mark and picking the arrow adds one arrow, so each
        // list should hold exactly one entry.
        general.findViewById(R.id.tvStar).performClick();
        Host.runFor(200);
        FrozenScan.pick(scan, R.id.tvArrow);
        assertEquals(1, image.getAllExportJsonMark().size());
        assertEquals(1, image.getAllExportJsonArrow().size());

        FrozenScan.pick(scan, R.id.tvCancel);
        assertTrue(image.getAllExportJsonMark().isEmpty());
        assertTrue(image.getAllExportJsonArrow().isEmpty());
        assertEquals(-1, image.getHipJointIndex());
    }
}
