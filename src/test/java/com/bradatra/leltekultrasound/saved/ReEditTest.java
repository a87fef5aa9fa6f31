/*
 * Drives one saved image through the re-edit screen as a user would. The exam gets an info file
 * written beside its image, the exam's detail screen opens the editor, and the editor's
 * measurement and body-mark sheets are tapped through their Compose semantics, while the
 * annotation goes through its EditText. After overwrite, the test reads the info JSON and the
 * patient record back to check that the distance, annotation and body mark were stored and that
 * the image was rewritten in place. After save as new, it checks that the record's comma-joined
 * image, info and measurement lists each gained a second entry. The helpers search every Compose
 * root in the window and poll with Host.runUntil, because the sheets fill in asynchronously.
 */
package com.bradatra.leltekultrasound.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.ReviewEditActivity;
import com.bradatra.leltekultrasound.SavedExamDetailActivity;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A saved image re-edited from its exam (measure, annotate, body mark), overwritten, then saved as new. */
public class ReEditTest extends AppTest {

    /** The info file the scan writes beside a B-mode image of the linear probe (ProbeR 0, part 4911). */
    private static void writeInfo(File info) throws Exception {
        // Each name and value pair becomes one tag object through JsonData. The width and height
        // are those of the images Exams makes.
        JSONArray a = new JSONArray();
        String[][] tags = {{"ProbeType", "1"}, {"Depth", "4.0"}, {"WidthPx", String.valueOf(Exams.W)}, {"HeightPx", String.valueOf(Exams.H)},
                {"ColorPrf", "1.0"}, {"OriginXPx", "0.0"}, {"OriginYPx", "0.0"}, {"RPx", "0.0"}, {"Theta", "0.0"}, {"Mode", "0"},
                {"Speed", "0.0"}, {"Focus", "2"}, {"RatioPx", "1.0"}, {"DepthPercentageFocus", "50.0"}, {"PWReverse", "false"},
                {"BaselinePWmode", "0"}, {"Mirror", "false"}, {"ProbeR", "0.0"}, {"DefpartIdx", "4911"}, {"RealProbeType", "1"},
                {"PresetPartId", "4911"}, {"IsBBMode", "false"}, {"Gain", "50"}, {"TransducerInfo", "L1"}, {"DepthInfo", "4.0cm"}};
        for (String[] t : tags) a.put(JsonData.getTagValue(t[0], t[1]));
        // Adds four indexed AllDepth entries, index i with depth i + 2: index 0 is 2.0 and index 3
        // is 5.0.
        for (int i = 0; i < 4; i++) a.put(JsonData.getTagIndexValue("AllDepth", i + "", (2 + i) + ".0"));
        // The body mark starts as "N" with all positions zero; after the overwrite it is checked
        // for an icon path.
        a.put(JsonData.getBodyMark("BodyMark", "N", 0, 0, 0, 0, 0, 0, 0, 0));
        Files.write(info.toPath(), a.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONArray read(String path) throws Exception {
        // Reads the whole file as UTF-8, the encoding writeInfo uses.
        return new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject tag(JSONArray a, String tag) throws Exception {
        // Returns the first object whose "tag" matches, or null when none does. optString gives an
        // empty string for objects without a tag, so those never match a named tag.
        for (int i = 0; i < a.length(); i++) if (tag.equals(a.getJSONObject(i).optString("tag"))) return a.getJSONObject(i);
        return null;
    }

    // The Compose sheets, through their semantics as a user's tap reaches them.

    private static void roots(View v, List<ViewRootForTest> out) {
        // Collects every Compose root below v, depth first and in child order, including roots
        // nested inside other Compose views.
        if (v instanceof ViewRootForTest) out.add((ViewRootForTest) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) roots(((ViewGroup) v).getChildAt(i), out);
    }

    private static SemanticsNode find(SemanticsNode n, java.util.function.Predicate<SemanticsConfiguration> p) {
        // Pre-order search: a node is tested before its children, so the outermost matching node
        // is returned.
        if (p.test(n.getConfig())) return n;
        for (SemanticsNode c : n.getChildren()) {
            SemanticsNode f = find(c, p);
            if (f != null) return f;
        }
        return null;
    }

    private static SemanticsNode node(Activity a, java.util.function.Predicate<SemanticsConfiguration> p) {
        List<ViewRootForTest> rs = new ArrayList<>();
        roots(a.getWindow().getDecorView(), rs);
        // The sheet's icons are loaded in the background into Compose state; under the host the
        // write is not announced by itself, so it is announced here and the sheets measured anew,
        // as the device's next frame would.
        Snapshot.Companion.sendApplyNotifications();
        for (ViewRootForTest r : rs) ((View) r).requestLayout();
        // Roots are searched in the order found and the first match wins; a null result lets
        // Host.runUntil poll again.
        for (ViewRootForTest r : rs) {
            SemanticsNode n = find(r.getSemanticsOwner().getRootSemanticsNode(), p);
            if (n != null) return n;
        }
        return null;
    }

    private static boolean hasText(SemanticsConfiguration c, String text) {
        // The Text property holds a list of strings, and one exact, case-sensitive match is
        // enough. Nodes without the property never match.
        if (!c.contains(SemanticsProperties.INSTANCE.getText())) return false;
        for (AnnotatedString s : c.get(SemanticsProperties.INSTANCE.getText())) if (s.getText().equals(text)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void tap(SemanticsNode n) {
        // Invokes the node's onClick action directly, the entry an accessibility click uses. The
        // node must carry onClick, as both callers require. The cast is unchecked because the
        // action's function type is generic.
        AccessibilityAction<kotlin.jvm.functions.Function0<Boolean>> click = n.getConfig().get(SemanticsActions.INSTANCE.getOnClick());
        click.getAction().invoke();
        // Lets the work the click posted run before the next step.
        Host.runFor(200);
    }

    /** The sheet's tile with this label. */
    private static void tapTile(Activity a, String label) {
        // A one-slot array lets the polling lambda hand the node out. The search repeats for up to
        // 5000 ms until a clickable node with the label appears.
        SemanticsNode[] n = new SemanticsNode[1];
        assertTrue("no tile " + label, Host.runUntil(() -> (n[0] = node(a,
                c -> c.contains(SemanticsActions.INSTANCE.getOnClick()) && hasText(c, label))) != null, 5_000));
        tap(n[0]);
    }

    /** The first icon of the body-mark sheet's grid. */
    private static void tapFirstGridItem(Activity a) {
        SemanticsNode[] n = new SemanticsNode[1];
        assertTrue("no body-mark grid", Host.runUntil(() -> {
            // The grid is the first node carrying CollectionInfo, and its first direct child with
            // onClick is the item tapped. Returning false keeps polling while the grid or its
            // items are missing.
            SemanticsNode grid = node(a, c -> c.contains(SemanticsProperties.INSTANCE.getCollectionInfo()));
            if (grid == null) return false;
            for (SemanticsNode c : grid.getChildren()) {
                if (c.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) return (n[0] = c) != null;
            }
            return false;
        }, 5_000));
        tap(n[0]);
    }

    private static void click(Activity a, int id) {
        // A plain View click, followed by 200 ms for the screen to react.
        a.findViewById(id).performClick();
        Host.runFor(200);
    }

    @Test
    public void measureAnnotateBodyMarkThenOverwriteAndSaveAsNew() throws Exception {
        // The home screen, which every run passes first, has cleared the restart flag.
        ApplicationInitializer.isAppRestarted = false;
        // An exam with one image; its record supplies the image and info paths used throughout.
        Exams.makeProbe(app);
        long id = Exams.make(app, "Edit", "Ed", "R1", 1, false);
        PatientModel pm = PatientInfo.getPatientInfo(id);
        String image = pm.get_imagePath(), info = pm.get_reviewReEditInfoPath();
        writeInfo(new File(info));
        // Kept to show below that the overwrite changed the image's bytes.
        byte[] before = Files.readAllBytes(new File(image).toPath());

        SavedExamDetailActivity exam = (SavedExamDetailActivity) Host.bringUp(
                new Intent(app, SavedExamDetailActivity.class).putExtra(SavedExamDetailActivity.PATIENT_ID, id));
        RecyclerView grid = exam.findViewById(R.id.saved_exam_detail_recyclerview);
        // Waits up to 3000 ms for the grid to bind its first cell before tapping it.
        Host.runUntil(() -> grid.findViewHolderForAdapterPosition(0) != null, 3_000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap starts the editor, which is then brought up from the recorded intent.
        Intent edit = Host.nextStarted(app);
        assertEquals(ReviewEditActivity.class.getName(), edit.getComponent().getClassName());
        ReviewEditActivity screen = (ReviewEditActivity) Host.bringUp(edit);
        // Gives the editor time to settle before the first tool.
        Host.runFor(300);

        // A distance from the measurement sheet.
        click(screen, R.id.reEdit_txvMeasure);
        tapTile(screen, app.getString(R.string.distance));

        // An annotation, typed and committed.
        click(screen, R.id.reEdit_txvAnnotate);
        EditText text = screen.findViewById(R.id.reEdit_edtAnnotate);
        assertTrue(Host.runUntil(() -> text.getVisibility() == View.VISIBLE, 3_000));
        text.setText("Left lobe");
        // The done action commits the typed text as the annotation.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.runFor(100);

        // A body mark from the body-mark sheet.
        click(screen, R.id.reEdit_txvBodyMark);
        tapFirstGridItem(screen);
        // The tap placed a mark, so its display is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reEdit_layout_display_bodymarkview).getVisibility());

        // Overwrite: the same image and info files are rewritten, the exam keeps one image.
        click(screen, R.id.reEdit_txvOverwriteFile);
        // The info file at the same path now holds the edits.
        JSONArray saved = read(info);
        assertNotNull("no distance in " + saved, tag(saved, "Distance"));
        assertEquals("Left lobe", tag(saved, "Ann").getString("annText"));
        // The icon path begins with 1 and 4911, the probe type and part values given in writeInfo.
        assertTrue(tag(saved, "BodyMark").getString("iconPath").startsWith("1/4911/"));
        // Same path, different bytes: the image was rewritten in place.
        assertFalse("image not rewritten", java.util.Arrays.equals(before, Files.readAllBytes(new File(image).toPath())));
        // Read again because pm still holds the values from before the overwrite. The image path
        // stays the same and the measurement field is no longer "N".
        pm = PatientInfo.getPatientInfo(id);
        assertEquals(image, pm.get_imagePath());
        assertNotEquals("N", pm.get_measureData());

        // Save as new: a second image entry on the exam, with its own info.
        click(screen, R.id.reEdit_txvSaveAsNewFile);
        pm = PatientInfo.getPatientInfo(id);
        // Image, info and measurement entries are joined by commas in the record, and index 1 is
        // the new copy.
        String[] images = pm.get_imagePath().split(",");
        assertEquals(2, images.length);
        assertTrue(new File(images[1]).isFile());
        String[] infos = pm.get_reviewReEditInfoPath().split(",");
        assertEquals(2, infos.length);
        // The new copy's own info also carries the distance.
        assertNotNull(tag(read(infos[1]), "Distance"));
        assertEquals(2, pm.get_measureData().split(",").length);
    }
}
