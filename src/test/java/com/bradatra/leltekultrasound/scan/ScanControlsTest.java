/*
 * Drives the live scan screen's controls through LiveScan and checks the effect on the probe's
 * static state and on the views. Each test opens a fresh screen, clicks or drags, then often polls
 * with Host.runUntil because updates are posted rather than applied on the spot. Probe values are
 * read through the static Probe accessors and the shared DeviceConnActivity.uniqueProbe instance,
 * depending on what each value exposes. Cases cover mode switching, depth and mirror, the auto IQ
 * and needle enhance toggles, the advanced-setting group and float-panel sliders, TGC bars, drag
 * gestures on the image, and annotation and body marks on a frozen image.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.measure.FrozenScan;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;

/** Modes, image settings, presets, annotations and body marks on the live screen. */
public class ScanControlsTest extends AppTest {

    @Test
    public void modeButtonsSwitchTheProbe() {
        LiveScan scan = LiveScan.open(app);
        scan.click(R.id.cMode);
        assertTrue(Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_C, 5_000));
        // Colour mode also brings up its PRF button, which appears only after the layout updates.
        assertTrue(Host.runUntil(() -> scan.view(R.id.mBtnC_colorPrf).getVisibility() == View.VISIBLE, 5_000));
        scan.click(R.id.mMode);
        assertTrue(Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_M, 5_000));
        // The mode-button rules of the Flutter path's scan screen: no colour from M.
        assertTrue(Host.runUntil(() -> !scan.view(R.id.cMode).isClickable(), 5_000));
        // B stays reachable from M, and it ends the test back in the starting mode.
        scan.click(R.id.bMode);
        assertTrue(Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_B, 5_000));
    }

    @Test
    public void depthBarAndMirrorChangeTheImage() {
        LiveScan scan = LiveScan.open(app);
        // dragDepthBar returns the depth after the drag, so a difference larger than 0.001 shows
        // that the bar moved it.
        float before = Probe.getDepth().floatValue();
        assertNotEquals(before, scan.dragDepthBar(), 0.001f);

        // The mirror button sits inside the advanced-setting group, so the group is opened first;
        // one press flips the current value.
        boolean mirrored = DeviceConnActivity.uniqueProbe.getBMirror2();
        scan.click(R.id.mBtnB_advanced_setting);
        scan.click(R.id.mBtnB_mirror);
        assertEquals(!mirrored, DeviceConnActivity.uniqueProbe.getBMirror2());
    }

    /** IQ scan toggles the probe's auto IQ; icon and toast follow the probe's answer. */
    @Test
    public void iqScanTogglesTheProbesAutoIq() {
        LiveScan scan = LiveScan.open(app);
        // Mode and parameter ids used to read the probe's parameter table directly, bypassing the
        // views.
        int b = Probe.EnumMode.MODE_B.getValue(), iq = com.bradatra.utils.CommonId.ParamId.PARAM_AUTO_ADJUST_IQ.getValue();
        android.widget.ImageView icon = scan.view(R.id.imgIQScan);
        assertTrue(icon.isShown());
        // The first pass expects the parameter at 1 and the "on" icons and toast; the second pass
        // expects the reverse.
        for (boolean on : new boolean[]{true, false}) {
            scan.click(R.id.imgIQScan);
            assertEquals(on ? 1f : 0f, Probe.LelGetParam(b, iq), 0f);
            int shown = on ? R.drawable.icon_autoiq_on : R.drawable.icon_autoiq_default;
            // The landscape icon changes through a posted update, so it is polled; the portrait
            // icon and the toast are checked at once.
            assertTrue(Host.runUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == shown, 5_000));
            assertEquals(on ? R.drawable.icon_auto_iq_press : R.drawable.icon_auto_iq,
                    shadowOf(scan.<android.widget.ImageView>view(R.id.imgIQScanPortrait).getDrawable()).getCreatedFromResId());
            assertEquals(app.getString(on ? R.string.iq_scan_on : R.string.iq_scan_off), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /** Needle enhance (on in Settings) is set on the probe and shows its needle entries; a second press turns it off. */
    @Test
    public void needleEnhanceTogglesTheProbe() {
        // The setting must be on before the screen opens, because the needle enhance button only
        // shows when it is.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(com.bradatra.leltekultrasound.constants.AppConstant.SETTINGS_NEEDLE_ENHANCEMENT, true).commit();
        LiveScan scan = LiveScan.open(app);
        int b = Probe.EnumMode.MODE_B.getValue(), needle = com.bradatra.utils.CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue();
        Button button = scan.view(R.id.mBtnB_NeedleEnhance);
        for (boolean on : new boolean[]{true, false}) {
            assertTrue(button.isShown());
            scan.click(R.id.mBtnB_NeedleEnhance);
            assertEquals(on ? 1f : 0f, Probe.LelGetParam(b, needle), 0f);
            assertTrue(Host.runUntil(() -> button.getText().toString().equals(app.getString(on ? R.string.b_needle_enhance_on : R.string.b_needle_enhance_off)), 5_000));
            // The needle angle entry is shown only while enhance is on.
            assertEquals(on, scan.view(R.id.mBtnB_NeedleAngle).isShown());
            // Lets the screen settle before the next press, so the second click isn't lost.
            scan.awaitReady();
        }
    }

    @Test
    public void advancedSettingOffersFreezeTimerAndGrayMap() {
        LiveScan scan = LiveScan.open(app);
        Probe probe = DeviceConnActivity.uniqueProbe;
        // The four entries that belong to B mode's advanced group.
        int[] entries = {R.id.mBtnB_gray_map, R.id.mBtnB_freeze_timer, R.id.mBtnB_mirror, R.id.mBtnB_mirror_up_down};
        scan.click(R.id.mBtnB_advanced_setting);
        for (int id : entries) assertTrue(scan.view(id).isShown());
        // The advanced button's text colour reports whether its group is open.
        assertEquals(app.getColor(R.color.parameter_button_text_on), scan.<Button>view(R.id.mBtnB_advanced_setting).getCurrentTextColor());
        scan.click(R.id.mBtnB_freeze_timer);
        // Slider position 3 gives a freeze timer of 15 here and, for gray map below, a gray map of
        // 3.
        scan.slidePanel(3);
        assertEquals(15, (int) probe.getFreezeTimer());
        scan.click(R.id.mBtnB_gray_map);
        scan.slidePanel(3);
        assertEquals(3, probe.getGrayMap());
        scan.click(R.id.mBtnB_advanced_setting);
        for (int id : entries) assertEquals(View.GONE, scan.view(id).getVisibility());
        assertEquals(app.getColor(R.color.parameter_button_text_off), scan.<Button>view(R.id.mBtnB_advanced_setting).getCurrentTextColor());

        // Colour mode has its own advanced group and freeze timer, where slider position 0 gives a
        // timer of 0.
        scan.click(R.id.cMode);
        assertTrue(Host.runUntil(() -> scan.view(R.id.mBtnC_advanced_setting).isShown(), 5_000));
        scan.awaitReady();
        scan.click(R.id.mBtnC_advanced_setting);
        assertTrue(scan.view(R.id.mBtnC_freeze_timer).isShown());
        scan.click(R.id.mBtnC_freeze_timer);
        scan.slidePanel(0);
        assertEquals(0, (int) probe.getFreezeTimer());
        scan.click(R.id.mBtnC_advanced_setting);
        assertEquals(View.GONE, scan.view(R.id.mBtnC_freeze_timer).getVisibility());
    }

    @Test
    public void valueButtonSetsItsParameterThroughTheFloatPanel() {
        LiveScan scan = LiveScan.open(app);
        int mode = Probe.EnumMode.MODE_B.getValue(), freq = com.bradatra.utils.CommonId.ParamId.PARAM_FREQ.getValue();
        // The frequencies the probe offers; the slider runs over their indices, so its maximum is
        // the last index.
        float[] offered = Probe.LelGetParamArray(mode, freq);
        float before = Probe.LelGetParam(mode, freq);
        scan.click(R.id.mBtnB_freq);
        assertEquals(View.VISIBLE, scan.view(R.id.mPanel_seekbar).getVisibility());
        SeekBar bar = scan.view(R.id.mP_seekbar);
        assertEquals(offered.length - 1, bar.getMax());
        // Picks an index whose value differs from the current one. With offered {2.5, 3.5, 5} and
        // current 2.5, the target is 2 (value 5); otherwise it is 0.
        int target = offered[0] == before ? offered.length - 1 : 0;
        scan.slidePanel(target);
        assertEquals(offered[target], Probe.LelGetParam(mode, freq), 0.001f);
        // The label shows at most two decimals, so 5.0 shows as "5" and 3.5 as "3.5".
        assertEquals(new java.text.DecimalFormat("#.##").format(offered[target]),
                scan.<android.widget.TextView>view(R.id.mtv_value).getText().toString());
        // A second press on the same button closes the panel.
        scan.click(R.id.mBtnB_freq);
        assertNotEquals(View.VISIBLE, scan.view(R.id.mPanel_seekbar).getVisibility());

        // A value set on the float panel shows in the info column at once, as after a preset.
        scan.click(R.id.mBtnB_gain);
        scan.slidePanel(37);
        assertEquals(37, DeviceConnActivity.uniqueProbe.getGain());
        // When sysGainRange0_100 is set, gain shows on a 0 to 100 scale, so slider 37 reads "74";
        // otherwise it reads "37 dB". Dynamic range 72 reads "72" either way, with " dB" added
        // only in the second case.
        assertEquals(Probe.sysGainRange0_100 ? "74" : "37 dB", scan.<android.widget.TextView>view(R.id.txvXGain).getText().toString());
        scan.click(R.id.mBtnB_dynamic_range);
        scan.slidePanel(72);
        assertEquals(Probe.sysGainRange0_100 ? "72" : "72 dB", scan.<android.widget.TextView>view(R.id.txvXDR).getText().toString());
    }

    @Test
    public void tgcPanelDragSetsTheProbesIqGain() {
        LiveScan scan = LiveScan.open(app);
        scan.click(R.id.btnTGC);
        assertEquals(View.VISIBLE, scan.view(R.id.tgc_control).getVisibility());
        View bars = scan.view(R.id.mIQGainSeekBar);
        // Lets layout give the bars a size before the touch coordinates are computed from it.
        Host.runFor(100);
        assertTrue(bars.getWidth() > 0 && bars.getHeight() > 0);
        // A drag along the first of the eight bars (slice 1 of 17) to its right end.
        float y = bars.getHeight() * 1.5f / 17, x = bars.getWidth() - 1;
        bars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        bars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        float[] iq = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(),
                com.bradatra.utils.CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue());
        // The dragged bar reaches about full scale, while the second bar keeps its 0.5 default.
        assertEquals(1.0f, iq[0], 0.02f);
        assertEquals(0.5f, iq[1], 0.001f);
        scan.click(R.id.tgc_back);
        assertNotEquals(View.VISIBLE, scan.view(R.id.tgc_control).getVisibility());
    }

    @Test
    public void dragOnTheLiveImageSetsGainThenDepth() {
        LiveScan scan = LiveScan.open(app);
        // Reads the screen's private image view by field name.
        View image = scan.field("mImageView");
        int gain = DeviceConnActivity.uniqueProbe.getGain();
        float depth = Probe.getDepth().floatValue();
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // A horizontal drag 300 px left from the centre lowers gain.
        Host.drag(image, x, y, x - 300, y);
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.getGain() < gain, 5_000));
        // Downwards on the depth side goes deeper.
        float side = image.getWidth() - 20;
        // A vertical drag near the right edge, 20 px in from the top and bottom.
        Host.drag(image, side, 20, side, image.getHeight() - 20);
        assertTrue(Host.runUntil(() -> Probe.getDepth().floatValue() > depth, 5_000));
    }

    @Test
    public void annotationAndBodyMarkOnTheFrozenImage() {
        LiveScan scan = LiveScan.open(app);
        scan.freeze();
        scan.click(R.id.txvAnnotate);
        assertTrue(Host.runUntil(() -> scan.view(R.id.edtAnnotate).getVisibility() == View.VISIBLE, 3_000));

        // No mark before a pick; one pick on the start preset, one on a vet preset.
        assertEquals(View.GONE, scan.view(R.id.layout_display_bodymarkview).getVisibility());
        // The first mark is dragged to x = 100 in the editor, so the shown mark should start at
        // 50.
        pickMoveAndCloseBodyMark(scan, 100);
        // Unfreezes so that a preset can be chosen, then freezes again for the second mark.
        scan.click(R.id.mToggleScan);
        FrozenScan.choosePreset(scan.screen, "Medium Canine");
        scan.freeze();
        pickMoveAndCloseBodyMark(scan, 60);
        // Tapping Measure on the frozen image opens a popup that shows the preset name.
        tapOn(scan, scan.view(R.id.txvMeasure), 0.5f, 0.5f);
        assertTrue("MEASURE answers", shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvPresetName).isShown());
    }

    /** Picks the sheet's first mark; clickBody opens the editor, a drag there to x moves the shown mark (half size), a tap beside closes it. */
    private void pickMoveAndCloseBodyMark(LiveScan scan, int x) {
        scan.pickBodyMark();
        BodyMarkDiaplayView shown = scan.view(R.id.layout_display_bodymarkview);
        assertEquals(View.VISIBLE, shown.getVisibility());
        tapOn(scan, scan.view(R.id.clickBody), 0.5f, 0.5f);
        BodyMarkWrapperView editor = scan.view(R.id.layout_centerview_bodymarkview);
        assertTrue("editor open", editor.isShown());
        // Window coordinates of the editor's mark, because the drag is sent to the decor view,
        // which works in window coordinates.
        int[] at = new int[2];
        editor.mBodyMarkView.getLocationInWindow(at);
        Host.drag(scan.screen.getWindow().getDecorView(), at[0] + 20, at[1] + 20, at[0] + x, at[1] + 60);
        // The shown mark is drawn at half the editor's size, so a drag to x = 60 puts its start at
        // 30, within 0.5.
        assertEquals(x / 2f, shown.mBodyMarkView.getStartPoint().x, 0.5f);
        // A fraction of -0.1 taps just left of the editor, outside it, which closes the editor.
        tapOn(scan, editor, -0.1f, 0.5f);
        assertFalse("editor closed", editor.isShown());
    }

    /** A finger tap on the screen at a point given in fractions of the view's size. */
    private static void tapOn(LiveScan scan, View v, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Converts the fractions to window coordinates; 0.5, 0.5 on a 200 by 100 view at (10, 20)
        // taps (110, 70).
        FrozenScan.tap(scan.screen.getWindow().getDecorView(), at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight());
    }
}
