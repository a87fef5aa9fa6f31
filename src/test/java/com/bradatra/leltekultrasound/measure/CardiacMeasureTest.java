package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import org.junit.Test;

import java.util.List;

public class CardiacMeasureTest extends AppTest {

    /**
     * On the Cardiac preset: the preset tab offers the cardiac tools, ED Length is
     * measured and the cardiac summary shows the length drawn on the image; the EF AI measure
     * stays hidden because the licence is refused. In M mode the ventricle measure opens its
     * drawer and takes height, weight and HR from the ventricle edit panel.
     */
    @Test
    public void cardiacSummaryAndVentricleInMMode() throws Exception {
        MainActivity2 scan = FrozenScan.open(app, "Cardiac");
        FrozenScan.assertBodyMarksOffered(scan);
        UsImageView image = FrozenScan.image(scan);
        assertEquals("AI measure hidden: the licence is refused", View.GONE, scan.findViewById(R.id.txvAIMeasure).getVisibility());

        View menu = FrozenScan.presetTab(scan);
        for (int id : new int[]{R.id.tvEDArea, R.id.tvEDLength, R.id.tvESArea, R.id.tvESLength, R.id.tvLVOT, R.id.tvLAAORatio})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.tvEFAI).getVisibility());
        menu.findViewById(R.id.tvEDLength).performClick();
        Host.runFor(300);
        List<String> shown = FrozenScan.shownText(image);
        String length = null;
        for (String t : shown) if (t.matches(".*\\d+\\.\\d+cm")) length = t.replaceAll(".* (\\d+\\.\\d+)cm", "$1");
        assertTrue(shown.toString(), length != null);
        // The info button opens the cardiac summary with the same ED length.
        scan.findViewById(R.id.imgMeasureInfoPortrait).performClick();
        Host.runFor(200);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.cardiac_summary_table).getVisibility());
        assertEquals(length + " cm", ((TextView) scan.findViewById(R.id.cardiac_length_ed)).getText().toString());

        // M mode: live again, M button, freeze, ventricle measure.
        FrozenScan.frozenInM(scan);
        FrozenScan.pick(scan, R.id.tvVentricleMeasure);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.ventricle_drawer).getVisibility());
        scan.findViewById(R.id.ventricle_height_edit).performClick();
        Host.runFor(100);
        ((EditText) scan.findViewById(R.id.edtVentricleHeight)).setText("170");
        ((EditText) scan.findViewById(R.id.edtVentricleWeight)).setText("70");
        ((EditText) scan.findViewById(R.id.edtVentricleHR)).setText("60");
        scan.findViewById(R.id.edtVentricleConfirm).performClick();
        Host.runFor(200);
        String height = ((TextView) scan.findViewById(R.id.ventricle_height)).getText().toString();
        assertTrue(height, height.startsWith("Height 170"));
        assertTrue(((TextView) scan.findViewById(R.id.ventricle_hr)).getText().toString().contains(" 60"));
    }
}
