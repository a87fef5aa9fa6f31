package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.scan.LiveScan;
import com.bradatra.viewer.model.Probe;

import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The scan screen reached as on the device (LiveScan: the splash boots the Flutter engine, the Dart
 * side connects the probe, the app opens MainActivity2 at 100 %) and the user presses FREEZE. Also what a user does and sees there: taps, drags, the measure menu
 * and the text drawn on a view.
 */
public final class FrozenScan {

    private FrozenScan() {
    }

    static MainActivity2 open(Application app) throws Exception {
        return open(app, null);
    }

    /** As {@link #open(Application)}, picking the preset by its title from the preset panel while live. */
    static MainActivity2 open(Application app, String preset) throws Exception {
        MainActivity2 s = LiveScan.open(app).screen;
        assertTrue("live frames reach the image", Host.runUntil(() -> image(s) != null && image(s).getDrawable() != null
                && DeviceConnActivity.uniqueProbe.isLive(), 20_000));
        if (preset != null) choosePreset(s, preset);
        freeze(s);
        return s;
    }

    /** FREEZE, and the time the frozen frame takes to be shown. */
    static void freeze(MainActivity2 scan) {
        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue("frozen", Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 10_000));
        Host.runFor(300);
    }

    /** FREEZE again to go live. */
    static void live(MainActivity2 scan) {
        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue("live", Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive(), 10_000));
    }

    /** Live again, the M button, and FREEZE once the sweep has run a while. */
    static void frozenInM(MainActivity2 scan) {
        live(scan);
        scan.findViewById(R.id.mMode).performClick();
        assertTrue("M mode", Host.runUntil(() -> Probe.getMode() == Probe.EnumMode.MODE_M, 10_000));
        Host.runFor(1000);
        freeze(scan);
    }

    /** The preset button opens the preset panel; the user taps the preset, which is applied live. */
    public static void choosePreset(MainActivity2 scan, String title) {
        GridView grid = LiveScan.openPresets(scan);
        int pos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("it_text"))) pos = i;
        }
        assertTrue(title + " offered in the preset panel", pos >= 0);
        grid.performItemClick(null, pos, pos);
        TextView shown = scan.findViewById(R.id.txvXPreset);
        assertTrue("preset applied", Host.runUntil(() -> title.contentEquals(shown.getText())
                && DeviceConnActivity.uniqueProbe.isLive(), 20_000));
        Host.runFor(1000);
    }

    /** BODY MARK opens the sheet of the preset's body marks, which offers at least one. */
    static void assertBodyMarksOffered(MainActivity2 scan) {
        scan.findViewById(R.id.txvBodyMark).performClick();
        Host.runFor(200);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        androidx.recyclerview.widget.RecyclerView icons = sheet.findViewById(R.id.dialog_bodymark_recyclerview);
        assertTrue("body marks offered", icons.getAdapter().getItemCount() > 0);
        sheet.dismiss();
        Host.runFor(100);
    }

    static UsImageView image(MainActivity2 scan) {
        return scan.findViewById(R.id.image_view);
    }

    /** Clicks the MEASURE button and returns the measure popup that opens. */
    static View openMeasureMenu(MainActivity2 scan) {
        scan.findViewById(R.id.txvMeasure).performClick();
        Host.advance(300);
        PopupWindow popup = shadowOf(scan.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Opens the measure menu on the preset's tab. */
    static View presetTab(MainActivity2 scan) {
        View menu = openMeasureMenu(scan);
        menu.findViewById(R.id.tvPresetName).performClick();
        Host.runFor(200);
        return menu;
    }

    /** Opens the measure menu and taps the tool. */
    static void pick(MainActivity2 scan, int toolId) {
        View tool = openMeasureMenu(scan).findViewById(toolId);
        assertTrue("tool shown in the menu", tool.getVisibility() == View.VISIBLE);
        tool.performClick();
        Host.advance(200);
    }

    /** A short tap, then the time a single tap needs to be confirmed. */
    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.advance(400);
    }

    /** The texts the view draws, as the screen shows them. */
    public static List<String> shownText(View v) {
        Canvas canvas = new Canvas();
        v.draw(canvas);
        ShadowCanvas sc = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) texts.add(sc.getDrawnTextEvent(i).text);
        return texts;
    }
}
