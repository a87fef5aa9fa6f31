/*
 * Exercises the portrait tool row of the live scan screen. Each test sets the portrait qualifier
 * before any screen is built and opens the screen live through LiveScan. It then presses row
 * buttons, each of which opens a popup page held in the screen's popupWindowPortrait field. Items
 * on those pages switch the probe's mode, open the float panel for gain, dynamic range and gray
 * map, toggle needle enhancement, start an annotation or open the dual screen. Each result is read
 * back from the probe or the screen's views. Probe changes land asynchronously, so the checks poll
 * with Host.runUntil.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.measure.FrozenScan;
import com.bradatra.viewer.model.Probe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** With the device upright: the portrait tool row's Mode, Parameter, Annotate and More pages. */
public class PortraitToolsTest extends AppTest {

    @Before
    public void upright() {
        // Runs before LiveScan.open, so every screen in these tests starts upright; page() asserts
        // that orientation.
        RuntimeEnvironment.setQualifiers("+port");
    }

    /** Presses a button of the portrait tool row and returns the page it opened. */
    private static View page(LiveScan scan, int button) {
        // Fails unless the screen is really in portrait and the button is visible. It then clicks
        // the button and returns the popup's content; the popup field is null when no page opened.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, scan.screen.getResources().getConfiguration().orientation);
        assertTrue("the button is not shown", scan.view(button).isShown());
        scan.click(button);
        PopupWindow page = scan.field("popupWindowPortrait");
        assertNotNull("no page opened", page);
        assertTrue(page.isShowing());
        return page.getContentView();
    }

    /**
     * performClick returns true only when the item has a click listener, so a tap on an inert view
     * fails; the 200 ms run lets the result land.
     */
    private static void tap(View page, int item) {
        View v = page.findViewById(item);
        assertTrue(v.isShown());
        assertTrue(v.performClick());
        Host.runFor(200);
    }

    /**
     * Maps the probe's current mode index to an EnumMode through MODE_B's getNewModeByIdx and
     * polls for up to 10 s until it matches.
     */
    private static void probeIn(Probe.EnumMode mode) {
        assertTrue("probe not in " + mode, Host.runUntil(
                () -> Probe.EnumMode.MODE_B.getNewModeByIdx(Probe.LelGetMode()) == mode, 10_000));
    }

    @Test
    public void modePageSwitchesBToCToMToPw() {
        LiveScan scan = LiveScan.open(app);
        probeIn(Probe.EnumMode.MODE_B);
        // The page stays open while the probe switches, so each mode is picked on it in turn.
        View page = page(scan, R.id.imgModePortrait);
        tap(page, R.id.cModePortrait);
        probeIn(Probe.EnumMode.MODE_C);
        // Waits until the progress spinner is gone before the next tap, so that tap reaches the
        // page and not a busy screen.
        scan.awaitReady();
        tap(page, R.id.mModePortrait);
        probeIn(Probe.EnumMode.MODE_M);
        scan.awaitReady();
        tap(page, R.id.pwModePortrait);
        probeIn(Probe.EnumMode.MODE_PW);
    }

    @Test
    public void parameterPageSetsGainThenItsDepthBarSetsDepth() {
        // Settings: depth bar on (it is off by default).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConstant.SETTINGS_DEPTH_ADJUSTMENT, true).commit();
        LiveScan scan = LiveScan.open(app);
        SeekBar depth = scan.view(R.id.depth_seekBar);
        assertEquals(View.VISIBLE, depth.getVisibility());
        int gain = DeviceConnActivity.uniqueProbe.getGain();
        View page = page(scan, R.id.imgParasTuningPortrait);
        // The page takes the depth bar's place while it is open.
        assertEquals(View.GONE, depth.getVisibility());
        tap(page, R.id.bGainPortrait);
        assertEquals(View.VISIBLE, scan.view(R.id.mPanel_seekbar).getVisibility());
        SeekBar bar = scan.view(R.id.mP_seekbar);
        // Slides toward the end that lies farther from the current gain. With a max of 100, a gain
        // of 60 gives 0 and a gain of 40 gives 100, so the gain must change.
        int target = gain > bar.getMax() / 2 ? 0 : bar.getMax();
        scan.slidePanel(target);
        assertNotEquals(gain, DeviceConnActivity.uniqueProbe.getGain());
        // The panel's value label must show the probe's new gain exactly.
        assertEquals(String.valueOf(DeviceConnActivity.uniqueProbe.getGain()),
                scan.<TextView>view(R.id.mtv_value).getText().toString());

        // Closing the page (a touch outside it) brings the depth bar back; a drag on it sets the depth.
        scan.<PopupWindow>field("popupWindowPortrait").dismiss();
        assertEquals(View.VISIBLE, depth.getVisibility());
        float before = Probe.getDepth().floatValue();
        // dragDepthBar moves the bar to its opposite end and waits for the probe to take that
        // depth, so the new depth must differ from before by more than 0.001.
        assertNotEquals(before, scan.dragDepthBar(), 0.001f);
    }

    @Test
    public void parameterPageTogglesNeedleEnhance() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConstant.SETTINGS_NEEDLE_ENHANCEMENT, true).commit();
        LiveScan scan = LiveScan.open(app);
        // The needle parameter is read for B mode as a float, 1 when on and 0 when off; the loop
        // turns it on and then off.
        int b = Probe.EnumMode.MODE_B.getValue(), needle = com.bradatra.utils.CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue();
        for (boolean on : new boolean[]{true, false}) {
            tap(page(scan, R.id.imgParasTuningPortrait), R.id.bNeedleEnhancePortrait);
            assertEquals(on ? 1f : 0f, Probe.LelGetParam(b, needle), 0f);
            scan.awaitReady();
            // The page is closed and reopened so that its labels are built from the new state.
            scan.<PopupWindow>field("popupWindowPortrait").dismiss();
            // The page opened again shows the new state and, when on, the needle angle.
            View page = page(scan, R.id.imgParasTuningPortrait);
            assertEquals(app.getString(on ? R.string.b_needle_enhance_on : R.string.b_needle_enhance_off),
                    page.<TextView>findViewById(R.id.bNeedleEnhancePortrait).getText().toString());
            assertEquals(on, page.findViewById(R.id.bNeedleAnglePortrait).isShown());
            scan.<PopupWindow>field("popupWindowPortrait").dismiss();
        }
    }

    @Test
    public void floatPanelRefreshesTheUprightInfoColumn() {
        LiveScan scan = LiveScan.open(app);
        View page = page(scan, R.id.imgParasTuningPortrait);
        tap(page, R.id.bDynamicRangePortrait);
        scan.slidePanel(80);
        // The expected text depends on sysGainRange0_100: with it set, step 80 must read "81";
        // otherwise it must read "80 dB".
        assertEquals(Probe.sysGainRange0_100 ? "81" : "80 dB", scan.<TextView>view(R.id.txvDRPortrait).getText().toString());
        tap(page, R.id.bGrayMapPortrait);
        scan.slidePanel(3);
        assertEquals("3", scan.<TextView>view(R.id.txvGrayMapPortrait).getText().toString());
    }

    @Test
    public void annotatePageAddsAnAnnotationDrawnOnTheImage() {
        LiveScan scan = LiveScan.open(app);
        // Freezes with the portrait toggle first, so the annotation is placed on a frozen image.
        scan.click(R.id.mToggleScanPortrait);
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        tap(page(scan, R.id.imgAnnotatePortrait), R.id.tvUpPortrait);
        // Choosing the item closes the page, which leaves the popup field null.
        assertNull("the page stays open", scan.field("popupWindowPortrait"));
        EditText text = scan.view(R.id.edtAnnotate);
        assertTrue(Host.runUntil(() -> text.getVisibility() == View.VISIBLE, 3_000));
        text.setText("Left lobe");
        // The IME done action commits the typed text as a label.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.runFor(200);

        // FrozenScan.shownText returns the text drawn by the image view, which must include the
        // new label.
        assertTrue("annotation not drawn", FrozenScan.shownText(scan.field("mImageView")).contains("Left lobe"));

        // A long press on the label shows its delete icon; going live clears the labels and the
        // image still draws.
        View image = scan.field("mImageView");
        long t = SystemClock.uptimeMillis();
        // The press point is a third of the way in, shifted by 10; for example, a 900 by 600 view
        // gives (310, 190).
        float x = image.getWidth() / 3 + 10, y = image.getHeight() / 3 - 10;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing 1000 ms between down and up makes the touch a long press.
        Host.advance(1000);
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        scan.click(R.id.mToggleScanPortrait);
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        // Once the probe is live again, the label text is no longer drawn.
        assertFalse(FrozenScan.shownText(image).contains("Left lobe"));
    }

    @Test
    public void morePageOpensTheDualScreen() {
        LiveScan scan = LiveScan.open(app);
        tap(page(scan, R.id.imgMorePortrait), R.id.imgDualBPortrait);
        // Polls the screen's private dualStatus flag for up to 3 s until it is true.
        assertTrue(Host.runUntil(() -> scan.<Boolean>field("dualStatus"), 3_000));
    }
}
