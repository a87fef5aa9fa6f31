/*
 * Serves ultrasound display parameters, color maps and overlays either from the live probe or from
 * values stored when a saved image was imported, with a fragment tag string choosing the source on
 * every call. The tags "SCREEN_SPLIT", REVIEW_EDIT and SCREEN_SPLIT_VOLUME read the stored fields,
 * and any other tag reads the probe. The import and redraw methods parse underscore-separated text
 * lines or JSON objects keyed by "tag", fill those fields, and replay mirroring, measurements,
 * annotations and ROI onto a UsImageView. Importing must therefore happen before the stored-tag
 * getters are called. Setters reach the probe only for an empty tag.
 */
package com.bradatra.leltekultrasound.helper;

import android.graphics.Color;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one imported snapshot at a time: each import or redraw call overwrites fields written by
 * the previous one, so two views reading from one instance see the same stored values.
 */
public class PresentOrPastValueHelper {

    /**
     * Used only for the instance getters (getAllDepth, getGain, getAllColorPrf, getFocusBmode,
     * getPWReverse, getBaselinePWmode) and for the lookup in setColorPrfValue; every other live
     * read goes through static Probe methods or DeviceConnActivity.uniqueProbe.
     */
    private Probe probe;
    /**
     * The line list from the last text import, held as the same list object the caller passed in.
     */
    private ArrayList<String> textData = new ArrayList<>();
    /**
     * The JSON entries from the last JSON redraw, held as the same list object the caller passed
     * in; each entry is read by its "tag" key.
     */
    private ArrayList<JSONObject> textJsonData = new ArrayList<>();
    //0: B, 1: M, 2: C, 3: PW, 4: PD
    private int mode;
    /**
     * Stored depth; setImportDepth pushes it to the view at the end of each JSON redraw.
     */
    private float depth;
    /**
     * Rebuilt from allDepthArrayList on every stored read, so it always matches the list as it
     * stands at that moment.
     */
    private Float[] allDepth;
    /**
     * Starts at 0 and is set only by JSON imports; the text import reads a "Gain" entry but does
     * nothing with it.
     */
    private int gain = 0;
    private int focus;
    private float rPx;
    private float originXPx;
    private float originYPx;
    private float theta;
    private int probeType;
    private float colorPrf;
    /**
     * The initial 15-slot array is replaced on the first stored read by the list contents, so its
     * length then equals the number of imported AllColorPrf entries.
     */
    private Float[] allColorPrf = new Float[15];
    private boolean PWReverse;
    private int imageWidthPx;
    private int imageHeightPx;
    private int baselinePWmode;
    /**
     * Set only by JSON imports; stays false when no "ColorPolarity" entry was read.
     */
    private boolean colorPolarity = false;
    private float speed;
    /**
     * -1 means no "ColorBarSpeed" entry was imported; every redraw resets it to -1 before parsing,
     * and getColorBarSpeedValue tests for this value.
     */
    private float colorBarSpeed = -1.0f;
    /**
     * Live cache refreshed only while the probe is in mode C. After leaving C the last speed seen
     * is still returned, and -1 is returned until C has been seen once.
     */
    private float curr_colorBarSpeed = -1.0f;
    private float ratioPx;
    private float depthPercentageFocus;
    /**
     * Filled in entry order by the text import, and at the given index by the JSON imports;
     * cleared at the start of each import.
     */
    private ArrayList<Float> allDepthArrayList = new ArrayList<>();
    private ArrayList<Float> allColorPrfArrayList = new ArrayList<>();
    /**
     * Imported color maps. null means no map of that kind was imported, and the getters then build
     * a map from the probe instead; each redraw resets all of them to null.
     */
    private int[] colorMapArr_B;
    private int[] colorMapArr_C;
    private int[] colorMapArr_PD;
    /**
     * Live B-mode map; getColorMapBValue allocates and fills a new array on each live call.
     */
    private int[] curr_colorMapArr_B;
    /**
     * Preallocated at 256 entries because setCurrColorArray writes into it in place and never
     * allocates; before that call it holds zeros, that is fully transparent black.
     */
    private int[] curr_colorMapArr_C = new int[256];
    /**
     * Same in-place rule as the C map, filled by setCurrColorArray(4).
     */
    private int[] curr_colorMapArr_PD = new int[256];
    /**
     * These defaults (-1, -1, -1, -1, false) stay in place until a JSON import sets them; live
     * reads of part index, preset id and BB mode return constants rather than these fields.
     */
    private float probe_r = -1.0f;
    private int mDefpart_idx = -1;
    private int realProbeType = -1;
    private int presetPartId = -1;
    private boolean isBBMode = false;
    /**
     * Imported elastography compress bar map; null when none was imported.
     */
    private int[] colorMapArr_ElastographyCompress;
    /**
     * Preallocated because setCurrElastographyCompressColorArray fills it in place.
     */
    private int[] curr_colorMapArr_ElastographyCompress = new int[256];
    private boolean needleEnhance = false;
    private float needleAngle = -1.0f;
    /**
     * Imported needle area vertices; null until a "NeedleAreaVertex" entry parses, and its length
     * is whatever the entry held.
     */
    private float[] needleAreaVertexArr;
    private boolean multiFocus = false;
    /**
     * Default returned by the stored getter when no "MultiFocusPoint" entry was imported.
     */
    private float multiFocusPoint = 50.0F;
    private float colorAngle;
    private float colorAngleTan;
    private boolean elastography = false;
    /**
     * Compared with equals() against the caller's tag; the third stored-view tag, "SCREEN_SPLIT",
     * is written as a literal in each check.
     */
    final public String ReviewEdit = "REVIEW_EDIT";
    final public String ScreenSplitVolume = "SCREEN_SPLIT_VOLUME";


    /**
     * Only stores the reference; nothing is read from the probe until a getter or setter is
     * called.
     */
    public PresentOrPastValueHelper(Probe probe) {
        this.probe = probe;
    }

    /**
     * Shows the pattern shared by the getters below: the three stored-view tags return the field
     * filled by the last import, and any other tag asks the probe. The tag must be non-null, since
     * equals() is called on it.
     */
    public int getProbeType(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return probeType;
        } else {
            // Static call, so the live answer does not depend on the probe held by this helper.
            return Probe.getProbeType();
        }
    }

    /**
     * Setters act only when the tag is the empty string; the stored-view tags and any other tag
     * make the call a no-op, so a stored snapshot never writes to the probe.
     */
    public void setDepthPercentageFocusValue(String fromWhereFragmentTag, float currDepthPercentageFocus) {
        if (fromWhereFragmentTag.equals("")) {
            Probe.setDepthPercentageFocus(currDepthPercentageFocus);
        }
    }

    /**
     * Looks the value up by position in probe.getAllColorPrf() and writes it as the mode C PRF; an
     * index past that array's end throws ArrayIndexOutOfBoundsException.
     */
    public void setColorPrfValue(String fromWhereFragmentTag, int colorPrfIdx) {
        if (fromWhereFragmentTag.equals("")) {
            Probe.setColorPrf(Probe.EnumMode.MODE_C.getValue(), probe.getAllColorPrf()[colorPrfIdx]);
        }
    }

    /**
     * Forwards the depth to the probe only for the empty tag; the stored depth field is not
     * touched.
     */
    public void setDepthValue(String fromWhereFragmentTag, float currDepth) {
        if (fromWhereFragmentTag.equals("")) {
            Probe.setDepth(currDepth);
        }
    }

    /**
     * Returns the probe's recomputed linear ROI location for the empty tag and null for any other
     * tag, so callers must handle null.
     */
    public float[] updateLinearRoiLocation(String fromWhereFragmentTag, float currentX, float currentY, float imageXMinRPx, float diffTheta, float startTheta, int direction) {
        if (fromWhereFragmentTag.equals("")) {
            return Probe.LelUpdateLinearRoiLocation(currentX, currentY, imageXMinRPx, diffTheta, startTheta, direction);
        }
        return null;
    }

    /**
     * Same rule as the linear case: the convex ROI is recomputed by the probe only for the empty
     * tag, otherwise null is returned.
     */
    public float[] updateConvexRoiLocation(String fromWhereFragmentTag, float displayScanDepthPx, float diffTheta, float startTheta, float currentX, int direction) {
        if (fromWhereFragmentTag.equals("")) {
            return Probe.LelUpdateConvexRoiLocation(displayScanDepthPx, diffTheta, startTheta, currentX, direction);
        }
        return null;
    }

    /**
     * Passes the linear ROI bounds to the probe only for the empty tag.
     */
    public void setLinearRoiData(String fromWhereFragmentTag, float r0, float r1, float theta0, float theta1, float startPer) {
        if (fromWhereFragmentTag.equals("")) {
            Probe.setLinearRoiData(r0, r1, theta0, theta1, startPer);
        }
    }

    /**
     * Passes the convex ROI bounds to the probe only for the empty tag.
     */
    public void setConvexRoiData(String fromWhereFragmentTag, float pr0, float pr1, float pTheta0, float pTheta1) {
        if (fromWhereFragmentTag.equals("")) {
            Probe.setConvexRoiData(pr0, pr1, pTheta0, pTheta1);
        }
    }

    /**
     * Stored width is 0 until a "WidthPx" entry has been imported.
     */
    public int getImageWidthPxValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return imageWidthPx;
        } else {
            return Probe.getImageWidthPx();
        }
    }

    /**
     * Stored height is 0 until a "HeightPx" entry has been imported.
     */
    public int getImageHeightPxValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return imageHeightPx;
        } else {
            return Probe.getImageHeightPx();
        }
    }

    /**
     * For a stored view a fresh array is built from the list on every call; with no AllDepth
     * entries imported it is an empty array, not null.
     */
    public Float[] getAllDepthValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            allDepth = allDepthArrayList.toArray(new Float[0]);
            return allDepth;
        } else {
            return probe.getAllDepth();
        }
    }

    /**
     * The primitive field is boxed on return, so a stored read never yields null and gives 0.0
     * when no "Depth" entry was imported.
     */
    public Float getDepthValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return depth;
        } else {
            return Probe.getDepth();
        }
    }

    /**
     * The live value comes from the probe instance passed to the constructor.
     */
    public int getGainValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return gain;
        } else {
            return probe.getGain();
        }
    }

    /**
     * Built the same way as the depth list: a new array per stored call, empty when nothing was
     * imported.
     */
    public Float[] getAllColorPrfValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            allColorPrf = allColorPrfArrayList.toArray(new Float[0]);
            return allColorPrf;
        } else {
            return probe.getAllColorPrf();
        }
    }

    /**
     * The live read asks for the PRF of mode C specifically, whatever mode the probe is in.
     */
    public Float getColorPrfValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return colorPrf;
        } else {
            return Probe.getColorPrf(Probe.EnumMode.MODE_C.getValue());
        }
    }

    /**
     * Stored origin X in pixels; 0 until an "OriginXPx" entry is imported.
     */
    public float getOriginXPxValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return originXPx;
        } else {
            return Probe.getOriginXPx();
        }
    }

    /**
     * Stored origin Y in pixels; 0 until an "OriginYPx" entry is imported.
     */
    public float getOriginYPxValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return originYPx;
        } else {
            return Probe.getOriginYPx();
        }
    }

    /**
     * Stored RPx; 0 until an "RPx" entry is imported.
     */
    public float getRPxValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return rPx;
        } else {
            return Probe.getRPx();
        }
    }

    /**
     * Stored theta; only the JSON imports and the text redraw set it, the plain text import does
     * not.
     */
    public float getThetaValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return theta;
        } else {
            return Probe.getTheta();
        }
    }

    /**
     * Maps the stored integer with the 0..4 table noted on the field, for example 3 gives MODE_PW.
     */
    public Probe.EnumMode getModeValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            switch (mode) {
                case 0:
                    return Probe.EnumMode.MODE_B;
                case 1:
                    return Probe.EnumMode.MODE_M;
                case 2:
                    return Probe.EnumMode.MODE_C;
                case 3:
                    return Probe.EnumMode.MODE_PW;
                case 4:
                    return Probe.EnumMode.MODE_PD;
            }
        } else {
            return Probe.getMode();
        }
        // Reached only for a stored-view tag whose mode is outside 0..4, so callers of the stored
        // path must handle null.
        return null;
    }

    /**
     * The live value is the probe's mode C polarity parameter, and any value of 1 or more counts
     * as true: 0 gives false, 1 or 2 give true.
     */
    public boolean getColorPolarityValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return colorPolarity;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_POLARITY.getValue()) >= 1;
        }
    }

    /**
     * Stored value comes from a "Speed" entry; the live one is the probe's maximum color flow
     * speed with angle.
     */
    public float getColorMaxFlowSpeedWithAngleValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return speed;
        } else {
            return Probe.getColorMaxFlowSpeedWithAngle();
        }
    }

    /**
     * Each of the three tag groups resolves the -1 sentinel differently, so callers see different
     * fallbacks per view.
     */
    public float getColorBarSpeedValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            // Split views fall back to the stored speed when no bar speed was imported:
            // colorBarSpeed -1 and speed 0.5 returns 0.5.
            return (colorBarSpeed == -1) ? speed : colorBarSpeed;
        } else if (fromWhereFragmentTag.equals(ReviewEdit)) {
            // Review edit returns the field as is, so -1 comes back when no "ColorBarSpeed" entry
            // was imported.
            return colorBarSpeed;
        } else {
            // Refreshed only in mode C; in any other mode the last cached speed is returned, or -1
            // if mode C has not been seen yet.
            if (Probe.getMode() == Probe.EnumMode.MODE_C) {
                //now in mode c
                curr_colorBarSpeed = Probe.getColorMaxFlowSpeedWithAngle();
            }
            return curr_colorBarSpeed;
        }
    }

    /**
     * The live B-mode focus comes from the probe instance.
     */
    public int getFocusBmodeValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return focus;
        } else {
            return probe.getFocusBmode();
        }
    }

    /**
     * Stored pixel ratio; 0 until a "RatioPx" entry is imported.
     */
    public float getRatioPxValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return ratioPx;
        } else {
            return Probe.getRatioPx();
        }
    }

    /**
     * Stored focus position as a depth percentage; 0 until imported.
     */
    public float getDepthPercentageFocusValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return depthPercentageFocus;
        } else {
            return Probe.getDepthPercentageFocus();
        }
    }

    /**
     * The live PW reverse flag comes from the probe instance.
     */
    public boolean getPWReverseValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return PWReverse;
        } else {
            return probe.getPWReverse();
        }
    }

    /**
     * The live PW baseline comes from the probe instance.
     */
    public int getBaselinePWmodeValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return baselinePWmode;
        } else {
            return probe.getBaselinePWmode();
        }
    }

    /**
     * Split views use the imported B map when there is one and otherwise build one from the probe;
     * review edit returns the imported map even when it is null; the live path rebuilds from the
     * probe on every call.
     */
    public int[] getColorMapBValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            // With no imported map the result replaces curr_colorMapArr_B, so the same array is
            // returned by later live calls only until they rebuild it.
            if (colorMapArr_B == null) {
                curr_colorMapArr_B = new int[256];
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());
                int A, R, G, B;
                // The probe array must hold at least 1024 floats, 256 entries of four values in A,
                // R, G, B order; entry 2, for example, reads indices 8 to 11. A null or shorter
                // array takes the fallback branch.
                if (colorMapArr != null && colorMapArr.length >= 1024) {
                    for (int i = 0; i < 256; i++) {
                        // The (int) cast truncates, so 127.9 becomes 127; Color.argb packs the
                        // four components into one ARGB int.
                        A = (int) colorMapArr[i * 4];
                        R = (int) colorMapArr[i * 4 + 1];
                        G = (int) colorMapArr[i * 4 + 2];
                        B = (int) colorMapArr[i * 4 + 3];
                        curr_colorMapArr_B[i] = Color.argb(A, R, G, B);
                    }
                } else {
                    for (int i = 0; i < 256; i++) {
                        // The fallback is an opaque gray ramp: entry 128 becomes argb(255, 128,
                        // 128, 128).
                        curr_colorMapArr_B[i] = Color.argb(255, i, i, i);
                    }
                }
                return curr_colorMapArr_B;
            } else {
                return colorMapArr_B;
            }
        } else if (fromWhereFragmentTag.equals(ReviewEdit)) {
            // No fallback here, so a review edit whose import had no "ColorMapB" entry gets null.
            return colorMapArr_B;
        } else {
            // Rebuilt on each live call, so every caller receives a new array reflecting the
            // probe's current B map.
            curr_colorMapArr_B = new int[256];
            float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());
            int A, R, G, B;
            if (colorMapArr != null && colorMapArr.length >= 1024) {
                for (int i = 0; i < 256; i++) {
                    A = (int) colorMapArr[i * 4];
                    R = (int) colorMapArr[i * 4 + 1];
                    G = (int) colorMapArr[i * 4 + 2];
                    B = (int) colorMapArr[i * 4 + 3];
                    curr_colorMapArr_B[i] = Color.argb(A, R, G, B);
                }
            } else {
                for (int i = 0; i < 256; i++) {
                    curr_colorMapArr_B[i] = Color.argb(255, i, i, i);
                }
            }
            return curr_colorMapArr_B;
        }
    }

    /**
     * Split and review paths match the B map, but the live path returns curr_colorMapArr_C without
     * reading the probe; setCurrColorArray(2) must run first, or the result is all transparent
     * black.
     */
    public int[] getColorMapCValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            if (colorMapArr_C == null) {
                // Allocating here replaces the array that setCurrColorArray fills, so later live
                // reads return this freshly built map until setCurrColorArray writes into it
                // again.
                curr_colorMapArr_C = new int[256];
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());
                int A, R, G, B;
                if (colorMapArr != null && colorMapArr.length >= 1024) {
                    for (int i = 0; i < 256; i++) {
                        A = (int) colorMapArr[i * 4];
                        R = (int) colorMapArr[i * 4 + 1];
                        G = (int) colorMapArr[i * 4 + 2];
                        B = (int) colorMapArr[i * 4 + 3];
                        curr_colorMapArr_C[i] = Color.argb(A, R, G, B);
                    }
                } else {
                    for (int i = 0; i < 256; i++) {
                        // Unlike the B map, the C fallback is fully transparent, so no color
                        // overlay appears when the probe has no usable map.
                        curr_colorMapArr_C[i] = Color.argb(0, 0, 0, 0);
                    }
                }
                return curr_colorMapArr_C;
            } else {
                return colorMapArr_C;
            }
        } else if (fromWhereFragmentTag.equals(ReviewEdit)) {
            return colorMapArr_C;
        } else {
            return curr_colorMapArr_C;
        }
    }

    /**
     * Same layout as the C map, read from the mode PD parameter; the live path depends on
     * setCurrColorArray(4) having run.
     */
    public int[] getColorMapPDValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            if (colorMapArr_PD == null) {
                // Replaces the live PD array, as in the C case, so later live reads see this built
                // map.
                curr_colorMapArr_PD = new int[256];
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());
                int A, R, G, B;
                if (colorMapArr != null && colorMapArr.length >= 1024) {
                    for (int i = 0; i < 256; i++) {
                        A = (int) colorMapArr[i * 4];
                        R = (int) colorMapArr[i * 4 + 1];
                        G = (int) colorMapArr[i * 4 + 2];
                        B = (int) colorMapArr[i * 4 + 3];
                        curr_colorMapArr_PD[i] = Color.argb(A, R, G, B);
                    }
                } else {
                    for (int i = 0; i < 256; i++) {
                        // With no usable probe map every PD entry is transparent.
                        curr_colorMapArr_PD[i] = Color.argb(0, 0, 0, 0);
                    }
                }
                return curr_colorMapArr_PD;
            } else {
                return colorMapArr_PD;
            }
        } else if (fromWhereFragmentTag.equals(ReviewEdit)) {
            return colorMapArr_PD;
        } else {
            return curr_colorMapArr_PD;
        }
    }

    /**
     * Refreshes the live C map for MODE 2 and the live PD map for MODE 4 by overwriting the
     * preallocated 256-entry arrays in place; any other MODE leaves both unchanged.
     */
    public void setCurrColorArray(int MODE) {
        int R, G, B, A;
        switch (MODE) {
            case 2:
                float[] C_colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());
                // The same 1024-float A, R, G, B layout is required as in the getters; otherwise
                // every entry becomes transparent.
                if (C_colorMapArr != null && C_colorMapArr.length >= 1024) {
                    for (int i = 0; i < 256; i++) {
                        A = (int) C_colorMapArr[i * 4];
                        R = (int) C_colorMapArr[i * 4 + 1];
                        G = (int) C_colorMapArr[i * 4 + 2];
                        B = (int) C_colorMapArr[i * 4 + 3];
                        curr_colorMapArr_C[i] = Color.argb(A, R, G, B);
                    }
                } else {
                    for (int i = 0; i < 256; i++) {
                        curr_colorMapArr_C[i] = Color.argb(0, 0, 0, 0);
                    }
                }
                break;
            case 4:
                float[] PD_colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());
                // Uses j instead of i, but otherwise decodes the PD map the same way as the C map
                // above.
                if (PD_colorMapArr != null && PD_colorMapArr.length >= 1024) {
                    for (int j = 0; j < 256; j++) {
                        A = (int) PD_colorMapArr[j * 4];
                        R = (int) PD_colorMapArr[j * 4 + 1];
                        G = (int) PD_colorMapArr[j * 4 + 2];
                        B = (int) PD_colorMapArr[j * 4 + 3];
                        curr_colorMapArr_PD[j] = Color.argb(A, R, G, B);
                    }
                } else {
                    for (int j = 0; j < 256; j++) {
                        curr_colorMapArr_PD[j] = Color.argb(0, 0, 0, 0);
                    }
                }
                break;
        }
    }

    /**
     * The elastography compress bar map follows the C map rules: imported map first, a probe-built
     * map for split views when none was imported, and the in-place live array otherwise.
     */
    public int[] getColorMapElastographyCompressValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            if (colorMapArr_ElastographyCompress == null) {
                curr_colorMapArr_ElastographyCompress = new int[256];
                // The compress bar array is read under the mode C parameter group, not under a
                // separate mode.
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_ELASTOGRTAPHY_COMPRESS_BAR_ARRAY.getValue());
                int A, R, G, B;
                if (colorMapArr != null && colorMapArr.length >= 1024) {
                    for (int i = 0; i < 256; i++) {
                        A = (int) colorMapArr[i * 4];
                        R = (int) colorMapArr[i * 4 + 1];
                        G = (int) colorMapArr[i * 4 + 2];
                        B = (int) colorMapArr[i * 4 + 3];
                        curr_colorMapArr_ElastographyCompress[i] = Color.argb(A, R, G, B);
                    }
                } else {
                    for (int i = 0; i < 256; i++) {
                        curr_colorMapArr_ElastographyCompress[i] = Color.argb(0, 0, 0, 0);
                    }
                }
                // This array replaces curr_colorMapArr_ElastographyCompress, which later live
                // reads then return.
                return curr_colorMapArr_ElastographyCompress;
            } else {
                return colorMapArr_ElastographyCompress;
            }
        } else if (fromWhereFragmentTag.equals(ReviewEdit)) {
            return colorMapArr_ElastographyCompress;
        } else {
            return curr_colorMapArr_ElastographyCompress;
        }
    }

    /**
     * Fills the live compress bar map in place from the probe;
     * getColorMapElastographyCompressValue returns zeros for the live path until this has run.
     */
    public void setCurrElastographyCompressColorArray() {
        int R, G, B, A;
        float[] C_colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_ELASTOGRTAPHY_COMPRESS_BAR_ARRAY.getValue());
        // The 1024-float check and the transparent fallback match the other color maps.
        if (C_colorMapArr != null && C_colorMapArr.length >= 1024) {
            for (int i = 0; i < 256; i++) {
                A = (int) C_colorMapArr[i * 4];
                R = (int) C_colorMapArr[i * 4 + 1];
                G = (int) C_colorMapArr[i * 4 + 2];
                B = (int) C_colorMapArr[i * 4 + 3];
                curr_colorMapArr_ElastographyCompress[i] = Color.argb(A, R, G, B);
            }
        } else {
            for (int i = 0; i < 256; i++) {
                curr_colorMapArr_ElastographyCompress[i] = Color.argb(0, 0, 0, 0);
            }
        }
    }

    /**
     * The live value is the static field Probe.r, read directly; the stored value stays -1 until a
     * "ProbeR" entry is imported.
     */
    public float getProbeR(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return probe_r;
        } else {
            return Probe.r;
        }
    }

    /**
     * Live views always get 0; only imported snapshots carry a real part index, -1 when none was
     * imported.
     */
    public int getDefpartIdx(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return mDefpart_idx;
        } else {
            return 0;
        }
    }

    /**
     * The stored real probe type is kept separately from probeType and is -1 until a
     * "RealProbeType" entry is imported.
     */
    public int getRealProbeType(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return realProbeType;
        } else {
            return Probe.getRealProbeType();
        }
    }

    /**
     * Live views always get 0; stored views get the imported id or -1.
     */
    public int getPresetPartId(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return presetPartId;
        } else {
            return 0;
        }
    }

    /**
     * Live views always get false; BB mode is known only from an imported "IsBBMode" entry.
     */
    public boolean getIsBBMode(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return isBBMode;
        } else {
            return false;
        }
    }

    /**
     * The live flag is the probe's B-mode needle enhance parameter read as true when it is 1 or
     * more.
     */
    public boolean getNeedleEnhanceValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return needleEnhance;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue()) >= 1;
        }
    }

    /**
     * The live angle is the raw B-mode parameter; the stored default is -1 when no "NeedleAngle"
     * entry was imported.
     */
    public float getNeedleAngleValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return needleAngle;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue());
        }
    }

    /**
     * Stored views may get null when no vertex entry was imported or when the entry held the text
     * "null"; the live array comes straight from the probe.
     */
    public float[] getNeedleAreaVertex(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return needleAreaVertexArr;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_NEEDLE_ENHANCE_VERTEX_LOCATION.getValue());
        }
    }

    /**
     * Multi-focus is on when the B-mode parameter is 1 or more; stored views default to false.
     */
    public boolean getMultiFocusBmodeValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return multiFocus;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue()) >= 1;
        }
    }

    /**
     * The live point is the raw B-mode parameter; stored views default to 50.
     */
    public float getMultiFocusPointBmodeValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return multiFocusPoint;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS_POINT.getValue());
        }
    }

    /**
     * Stored color angle; 0 until a "ColorAngle" entry is imported.
     */
    public float getColorAngleValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return colorAngle;
        } else {
            return Probe.getColorAngle();
        }
    }

    /**
     * The tangent is stored separately from the angle, so an import may carry one without the
     * other.
     */
    public float getColorAngleTanValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return colorAngleTan;
        } else {
            return Probe.getColorAngleTan();
        }
    }

    /**
     * The live flag is the B-mode elastography enable parameter read as true when it is 1 or more.
     */
    public boolean getElastographyValue(String fromWhereFragmentTag) {
        if (fromWhereFragmentTag.equals("SCREEN_SPLIT") || fromWhereFragmentTag.equals(ReviewEdit) || fromWhereFragmentTag.equals(ScreenSplitVolume)) {
            return elastography;
        } else {
            return DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE.getValue()) >= 1;
        }
    }

    /**
     * Parses only the probe geometry and depth/PRF lists from underscore-separated lines; tags not
     * tested below are skipped. A line with too few fields throws ArrayIndexOutOfBoundsException
     * and a bad number throws NumberFormatException, neither of which is caught here.
     */
    public void importImgProbeValue(ArrayList<String> textData) {
        this.textData = textData;
        // Clearing first keeps entries from an earlier import from mixing into this one.
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();
        for (int i = 0; i < this.textData.size(); i++) {
            // Example: "Depth_12.5" splits into ["Depth", "12.5"], so the tag is "Depth" and the
            // value is field 1.
            String arrayStr[] = this.textData.get(i).split("_");
            String tag = arrayStr[0];
            if (tag.equals("ProbeType")) {
                probeType = Integer.parseInt(arrayStr[1]);
            }
            if (tag.equals("Depth")) {
                depth = Float.parseFloat(arrayStr[1]);
            }
            // AllDepth lines carry the value in field 2 and field 1 is not read: "AllDepth_0_4.5"
            // appends 4.5.
            if (tag.equals("AllDepth")) {
                allDepthArrayList.add(Float.parseFloat(arrayStr[2]));
            }
            if (tag.equals("WidthPx")) {
                imageWidthPx = Integer.parseInt(arrayStr[1]);
            }
            if (tag.equals("HeightPx")) {
                imageHeightPx = Integer.parseInt(arrayStr[1]);
            }
            if (tag.equals("ColorPrf")) {
                colorPrf = Float.parseFloat(arrayStr[1]);
            }
            if (tag.equals("AllColorPrf")) {
                // Same three-field layout as AllDepth: field 2 is appended and field 1 is not
                // read.
                allColorPrfArrayList.add(Float.parseFloat(arrayStr[2]));
            }
            if (tag.equals("OriginXPx")) {
                originXPx = Float.parseFloat(arrayStr[1]);
            }
            if (tag.equals("OriginYPx")) {
                originYPx = Float.parseFloat(arrayStr[1]);
            }
            if (tag.equals("RPx")) {
                rPx = Float.parseFloat(arrayStr[1]);
            }
        }
    }

    /**
     * Replays a text-format saved image: resets the imported maps and bar speed, reads parameters
     * into the stored fields, and applies mirror, right-volume measures and annotations to the
     * view as each line is met. BodyMark lines are returned unchanged for the caller to draw.
     */
    public ArrayList<String> redrawImportImgMeasureAndAnnotate(ArrayList<String> textData, UsImageView usImageView) {
        ArrayList<String> bodyMarkList = new ArrayList<>();
        this.textData = textData;
        // Per-kind counters start at -1 and are incremented before use, so the first annotation
        // and the first VolR measure each get index 0.
        int annIndex = -1;
        int volRIndex = -1;
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();
        // Text imports carry no color maps, so nulling them makes the split-view getters build
        // maps from the probe instead of reusing a previous import's maps.
        colorMapArr_B = null;
        colorMapArr_C = null;
        colorMapArr_PD = null;
        colorMapArr_ElastographyCompress = null;
        // Resets the sentinel so a bar speed from an earlier JSON import is not reused.
        colorBarSpeed = -1.0f;
        for (int i = 0; i < this.textData.size(); i++) {
            String arrayStr[] = this.textData.get(i).split("_");
            String tag = arrayStr[0];
            switch (tag) {
                case "Mirror":
                    // Mirroring is applied to the view immediately, in file order.
                    setImportMirror(usImageView, Boolean.parseBoolean(arrayStr[1]));
                    break;
                case "Mode":
                    mode = Integer.parseInt(arrayStr[1]);
                    break;
                case "VolR": {
                    // VolR lines need seven fields after the tag split; field 5 is passed as a
                    // string and the others are parsed as ints.
                    volRIndex++;
                    setImportMeasure_VolR(usImageView, volRIndex, Integer.parseInt(arrayStr[1]), Integer.parseInt(arrayStr[2]),
                            Integer.parseInt(arrayStr[3]), Integer.parseInt(arrayStr[4]), arrayStr[5], Integer.parseInt(arrayStr[6]));
                    break;
                }
                case "Depth": {
                    depth = Float.parseFloat(arrayStr[1]);
                    break;
                }
                case "AllDepth":
                    allDepthArrayList.add(Float.parseFloat(arrayStr[2]));
                    break;
                // Gain lines are recognised but ignored here, so the stored gain keeps its
                // previous value.
                case "Gain":
                    break;
                case "Focus":
                    focus = Integer.parseInt(arrayStr[1]);
                    break;
                case "RPx":
                    rPx = Float.parseFloat(arrayStr[1]);
                    break;
                case "OriginXPx":
                    originXPx = Float.parseFloat(arrayStr[1]);
                    break;
                case "OriginYPx":
                    originYPx = Float.parseFloat(arrayStr[1]);
                    break;
                case "Theta":
                    theta = Float.parseFloat(arrayStr[1]);
                    break;
                case "ProbeType":
                    probeType = Integer.parseInt(arrayStr[1]);
                    break;
                case "ColorPrf": {
                    colorPrf = Float.parseFloat(arrayStr[1]);
                    break;
                }
                case "AllColorPrf":
                    allColorPrfArrayList.add(Float.parseFloat(arrayStr[2]));
                    break;
                case "PWReverse":
                    PWReverse = Boolean.parseBoolean(arrayStr[1]);
                    break;
                case "WidthPx":
                    imageWidthPx = Integer.parseInt(arrayStr[1]);
                    break;
                case "HeightPx":
                    imageHeightPx = Integer.parseInt(arrayStr[1]);
                    break;
                case "BaselinePWmode":
                    baselinePWmode = Integer.parseInt(arrayStr[1]);
                    break;
                case "Speed":
                    speed = Float.parseFloat(arrayStr[1]);
                    break;
                case "RatioPx":
                    ratioPx = Float.parseFloat(arrayStr[1]);
                    break;
                case "DepthPercentageFocus":
                    depthPercentageFocus = Float.parseFloat(arrayStr[1]);
                    break;
                // Plain Body lines are skipped, while BodyMark lines are handed back whole,
                // including their tag and separators.
                case "Body":
                    break;
                case "BodyMark":
                    bodyMarkList.add(textData.get(i));
                    break;
                case "Ann":
                    // Only lines that split into exactly four fields are replayed, so annotation
                    // text containing "_" splits further and is skipped; the index counter
                    // advances only for replayed annotations.
                    if (arrayStr.length == 4) {
                        setImportAnnotate(usImageView, ++annIndex, Float.parseFloat(arrayStr[1]), Float.parseFloat(arrayStr[2]), arrayStr[3]);
                    }
                    break;
            }
        }
        return bodyMarkList;
    }

    /**
     * Replays a JSON saved image: resets the imported maps and lists, reads every parameter tag
     * into the stored fields, replays mirror, measurements, annotations and ROI onto the view, and
     * collects body marks and info entries as strings. Depth is pushed to the view after the loop.
     */
    public ArrayList<String> redrawImportImgJsonMeasureAndAnnotate(ArrayList<JSONObject> textJsonData, UsImageView usImageView) {
        ArrayList<String> bodyMarkList = new ArrayList<>();
        this.textJsonData = textJsonData;
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();
        colorMapArr_B = null;
        colorMapArr_C = null;
        colorMapArr_PD = null;
        colorMapArr_ElastographyCompress = null;
        colorBarSpeed = -1.0f;
        // Each kind of measure has its own counter starting at -1, so the first distance, ellipse,
        // arrow and so on each get index 0 within its own kind.
        int distanceIndex = -1;
        int ellipseIndex = -1;
        int arrowIndex = -1;
        int markIndex = -1;
        int angleIndex = -1;
        int polygonIndex = -1;
        int adjPolygonIndex = -1;
        int annIndex = -1;
        try {
            for (int i = 0; i < this.textJsonData.size(); i++) {
                // JSONObject.get throws JSONException when the key is missing, which ends the loop
                // through the catch below; a non-String value throws ClassCastException at this
                // cast, which is not caught.
                String tag = (String) this.textJsonData.get(i).get("tag");
                switch (tag) {
                    case "Angle":
                        angleIndex++;
                        // The angle entry's coordinates are parsed as floats, while "angle" and
                        // "drawColor" must be integer strings or Integer.parseInt throws.
                        setImportMeasure_Angle(usImageView, angleIndex, Float.parseFloat((String) this.textJsonData.get(i).get("angPeakX")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angPeakY")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angLeftX")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angLeftY")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angRightX")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angRightY")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("angle")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "Arrow":
                        arrowIndex++;
                        // Arrow endpoints are integer strings; a decimal such as "10.5" throws
                        // NumberFormatException.
                        setImportMeasure_Arrow(usImageView, arrowIndex, Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint1X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint1Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint2X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint2Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "Depth":
                        depth = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Focus":
                        focus = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Speed":
                        speed = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Theta":
                        theta = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Distance":
                        distanceIndex++;
                        // The distance entry mixes integer endpoints with a float "distance" value
                        // that is passed to the view as is.
                        setImportMeasure_Distance(usImageView, distanceIndex, Integer.parseInt((String) this.textJsonData.get(i).get("distPoint1X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("distPoint1Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("distPoint2X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("distPoint2Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("distance")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "RealProbeType":
                        realProbeType = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "NeedleAreaVertex":
                        // The stored array takes the length and values parsed from the entry text,
                        // or null for the text "null".
                        needleAreaVertexArr = new float[8];
                        needleAreaVertexArr = arrayStringToFloatArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorBarSpeed":
                        colorBarSpeed = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "PresetPartId":
                        presetPartId = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ProbeType":
                        probeType = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "AdjPolygon":
                        adjPolygonIndex++;
                        // The counter advances even when the polygon has no points and is skipped,
                        // so polygon indices stay aligned with the order of entries.
                        if (!((String) this.textJsonData.get(i).get("polyAllX")).isEmpty()) {
                            setImportMeasure_AdjPolygon(usImageView, adjPolygonIndex, (String) this.textJsonData.get(i).get("polyAllX"),
                                    (String) this.textJsonData.get(i).get("polyAllY"),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("area")),
                                    Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        }
                        break;
                    case "PWReverse":
                        PWReverse = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "AllColorPrf":
                        // Uses the same insert-at-index rule as the AllDepth case below: an index
                        // larger than the current list size throws IndexOutOfBoundsException, and
                        // a repeated index shifts the earlier value right.
                        allColorPrfArrayList.add(Integer.parseInt((String) this.textJsonData.get(i).get("index")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "Polygon":
                        polygonIndex++;
                        if (!((String) this.textJsonData.get(i).get("polyAllX")).isEmpty()) {
                            setImportMeasure_Polygon(usImageView, polygonIndex, (String) this.textJsonData.get(i).get("polyAllX"),
                                    (String) this.textJsonData.get(i).get("polyAllY"),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("area")),
                                    Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        }
                        break;
                    case "ColorAngleTan":
                        colorAngleTan = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "MirrorUpDown":
                        setImportMirrorUpDown(usImageView, Boolean.parseBoolean((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "BodyMark":
                        // Joins the ten fields with ";" in a fixed order starting with the tag,
                        // for example "BodyMark;<iconPath>;<degree>;..."; the caller must split
                        // them back in the same order.
                        bodyMarkList.add((String) this.textJsonData.get(i).get("tag") + ";" +
                                (String) this.textJsonData.get(i).get("iconPath") + ";" +
                                (String) this.textJsonData.get(i).get("degree") + ";" +
                                (String) this.textJsonData.get(i).get("degreeStartX") + ";" +
                                (String) this.textJsonData.get(i).get("degreeStartY") + ";" +
                                (String) this.textJsonData.get(i).get("degreeEndX") + ";" +
                                (String) this.textJsonData.get(i).get("degreeEndY") + ";" +
                                (String) this.textJsonData.get(i).get("degreeCircleX") + ";" +
                                (String) this.textJsonData.get(i).get("degreeCircleY") + ";" +
                                (String) this.textJsonData.get(i).get("degreeValueR"));
                        break;
                    case "OriginXPx":
                        originXPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "OriginYPx":
                        originYPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapElastographyCompress":
                        // The stored map takes the length of the parsed list, so a saved map with
                        // fewer than 256 entries yields a shorter array.
                        colorMapArr_ElastographyCompress = new int[256];
                        colorMapArr_ElastographyCompress = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "NeedleEnhance":
                        needleEnhance = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "AllDepth":
                        // ArrayList.add(index, value) inserts and shifts rather than replacing. It
                        // throws IndexOutOfBoundsException when index exceeds the current size, so
                        // "AllDepth" entries must arrive with indices no greater than the count
                        // already held, e.g. 0, 1, 2 in order. The list is cleared at the start
                        // of this method, so each import starts from an empty list.
                        allDepthArrayList.add(Integer.parseInt((String) this.textJsonData.get(i).get("index")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "DepthPercentageFocus":
                        depthPercentageFocus = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Mirror":
                        setImportMirror(usImageView, Boolean.parseBoolean((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "ProbeR":
                        probe_r = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "DefpartIdx":
                        mDefpart_idx = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "RatioPx":
                        ratioPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocusPoint":
                        multiFocusPoint = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorPolarity":
                        colorPolarity = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "WidthPx":
                        imageWidthPx = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "BaselinePWmode":
                        baselinePWmode = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocus":
                        multiFocus = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorAngle":
                        colorAngle = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapPD":
                        colorMapArr_PD = new int[256];
                        // Same rule as the other imported maps: length follows the saved list,
                        // null for the text "null".
                        colorMapArr_PD = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Elastography":
                        elastography = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "HeightPx":
                        imageHeightPx = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "NeedleAngle":
                        needleAngle = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "IsBBMode":
                        isBBMode = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorPrf":
                        colorPrf = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapB":
                        colorMapArr_B = new int[256];
                        colorMapArr_B = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapC":
                        colorMapArr_C = new int[256];
                        colorMapArr_C = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Ann":
                        String annText = (String) this.textJsonData.get(i).get("annText");
                        // Blank annotation text is skipped, and unlike polygons the counter does
                        // not advance for it, so annotation indices count only drawn entries.
                        if (annText.trim().length() != 0) {
                            annIndex++;
                            setImportAnnotate(usImageView, annIndex, Float.parseFloat((String) this.textJsonData.get(i).get("annPointX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("annPointY")),
                                    annText);
                        }
                        break;
                    case "ROI":
                        // All thirteen ROI values are float strings; a missing key throws
                        // JSONException and ends the whole loop.
                        setImportROI(usImageView, Float.parseFloat((String) this.textJsonData.get(i).get("roiBall0X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall0Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall1X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall1Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall2X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall2Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall3X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall3Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiDiffTheta")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiStartTheta")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiDepth")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiStartR")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiEndR")));
                        break;
                    case "RPx":
                        rPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Gain":
                        // Unlike the text import, the JSON form does store gain.
                        gain = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Mark":
                        markIndex++;
                        // The mark's resId is passed to the view as the stored string.
                        setImportMeasure_Mark(usImageView, markIndex, Integer.parseInt((String) this.textJsonData.get(i).get("markPointX")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("markPointY")),
                                (String) this.textJsonData.get(i).get("resId"));
                        break;
                    case "Mode":
                        mode = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Ellipse":
                        ellipseIndex++;
                        // The ellipse needs ten integer point coordinates plus a float area and an
                        // integer color.
                        setImportMeasure_Ellipse(usImageView, ellipseIndex, Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint1X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint1Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint2X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint2Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint3X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint3Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint4X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint4Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPointMidX")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPointMidY")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("area")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    // info entries are passed back to the caller as "tag;value"
                    case "DepthInfo":
                    case "GainInfo":
                    case "PresetInfo":
                    case "CompoundInfo":
                    case "DRInfo":
                    case "RxInfo":
                    case "TiInfo":
                    case "TransducerInfo":
                    case "BeamformInfo":
                    case "MiInfo":
                    case "VoltageInfo":
                    case "GrayMapInfo":
                        bodyMarkList.add((String) this.textJsonData.get(i).get("tag") + ";" +
                                (String) this.textJsonData.get(i).get("value"));
                        break;
                }
            }
        } catch (JSONException e) {
            // On a missing key the trace is printed and the body marks gathered so far are
            // returned; fields already parsed keep their new values and the depth is not pushed to
            // the view.
            e.printStackTrace();
            return bodyMarkList;
        }
        // Depth is applied once after every entry is read, so the position of the "Depth" entry in
        // the list does not matter; with no such entry the previous depth is used.
        setImportDepth(usImageView, depth);
        return bodyMarkList;
    }

    /**
     * Parameter-only pass for review edit: resets maps, lists and bar speed and fills the stored
     * fields from the JSON entries without touching any view. The returned list is always empty.
     */
    public ArrayList<String> redrawReviewEditUsImageParas(ArrayList<JSONObject> textJsonData) {
        ArrayList<String> bodyMarkList = new ArrayList<>();
        this.textJsonData = textJsonData;
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();
        colorMapArr_B = null;
        colorMapArr_C = null;
        colorMapArr_PD = null;
        colorMapArr_ElastographyCompress = null;
        colorBarSpeed = -1.0f;
        try {
            for (int i = 0; i < this.textJsonData.size(); i++) {
                // A missing "tag" or "value" key throws JSONException, which stops parsing; fields
                // read before that point keep their values.
                String tag = (String) this.textJsonData.get(i).get("tag");
                switch (tag) {
                    case "ProbeR":
                        probe_r = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "DefpartIdx":
                        mDefpart_idx = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "RatioPx":
                        ratioPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocusPoint":
                        multiFocusPoint = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorPolarity":
                        colorPolarity = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "WidthPx":
                        imageWidthPx = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "BaselinePWmode":
                        baselinePWmode = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocus":
                        multiFocus = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorAngle":
                        colorAngle = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapPD":
                        colorMapArr_PD = new int[256];
                        colorMapArr_PD = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Elastography":
                        elastography = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "HeightPx":
                        imageHeightPx = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "NeedleAngle":
                        needleAngle = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "IsBBMode":
                        isBBMode = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorPrf":
                        colorPrf = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapB":
                        colorMapArr_B = new int[256];
                        colorMapArr_B = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapC":
                        colorMapArr_C = new int[256];
                        colorMapArr_C = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "RPx":
                        rPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Gain":
                        gain = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Mode":
                        mode = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Depth":
                        depth = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Focus":
                        focus = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Speed":
                        speed = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "Theta":
                        theta = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "RealProbeType":
                        realProbeType = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "NeedleAreaVertex":
                        needleAreaVertexArr = new float[8];
                        needleAreaVertexArr = arrayStringToFloatArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorBarSpeed":
                        colorBarSpeed = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "PresetPartId":
                        presetPartId = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ProbeType":
                        probeType = Integer.parseInt((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "PWReverse":
                        PWReverse = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "AllColorPrf":
                        // Same insert-at-index rule as in the JSON redraw: indices must not exceed
                        // the list size at the moment of insertion.
                        allColorPrfArrayList.add(Integer.parseInt((String) this.textJsonData.get(i).get("index")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "ColorAngleTan":
                        colorAngleTan = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "OriginXPx":
                        originXPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "OriginYPx":
                        originYPx = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapElastographyCompress":
                        colorMapArr_ElastographyCompress = new int[256];
                        colorMapArr_ElastographyCompress = arrayStringToIntArray((String) this.textJsonData.get(i).get("value"));
                        break;
                    case "NeedleEnhance":
                        needleEnhance = Boolean.parseBoolean((String) this.textJsonData.get(i).get("value"));
                        break;
                    // Insert-at-index again, so entries must arrive in an order where each index
                    // is at most the number already inserted, for example 0, 1, 2.
                    case "AllDepth":
                        allDepthArrayList.add(Integer.parseInt((String) this.textJsonData.get(i).get("index")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "DepthPercentageFocus":
                        depthPercentageFocus = Float.parseFloat((String) this.textJsonData.get(i).get("value"));
                        break;
                }
            }
        } catch (JSONException e) {
            // Only the trace is printed, and the empty list is still returned.
            e.printStackTrace();
        }
        return bodyMarkList;
    }

    /**
     * Overlay-only pass for review edit: applies mirror, measurements, annotations and ROI and
     * returns body marks and info entries, but reads no parameters and resets no fields. The depth
     * it pushes at the end is whatever the last parameter pass stored, so
     * redrawReviewEditUsImageParas should run first.
     */
    public ArrayList<String> redrawReviewEditJsonMeasureAndAnnotate(ArrayList<JSONObject> textJsonData, UsImageView usImageView) {
        ArrayList<String> bodyMarkList = new ArrayList<>();
        this.textJsonData = textJsonData;
        // Each counter is local and starts at -1, so calling this again restarts indices at 0 for
        // every kind of measure.
        int distanceIndex = -1;
        int ellipseIndex = -1;
        int arrowIndex = -1;
        int markIndex = -1;
        int angleIndex = -1;
        int polygonIndex = -1;
        int adjPolygonIndex = -1;
        int annIndex = -1;
        try {
            for (int i = 0; i < this.textJsonData.size(); i++) {
                String tag = (String) this.textJsonData.get(i).get("tag");
                switch (tag) {
                    case "Mirror":
                        setImportMirror(usImageView, Boolean.parseBoolean((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "MirrorUpDown":
                        setImportMirrorUpDown(usImageView, Boolean.parseBoolean((String) this.textJsonData.get(i).get("value")));
                        break;
                    case "BodyMark":
                        bodyMarkList.add((String) this.textJsonData.get(i).get("tag") + ";" +
                                (String) this.textJsonData.get(i).get("iconPath") + ";" +
                                (String) this.textJsonData.get(i).get("degree") + ";" +
                                (String) this.textJsonData.get(i).get("degreeStartX") + ";" +
                                (String) this.textJsonData.get(i).get("degreeStartY") + ";" +
                                (String) this.textJsonData.get(i).get("degreeEndX") + ";" +
                                (String) this.textJsonData.get(i).get("degreeEndY") + ";" +
                                (String) this.textJsonData.get(i).get("degreeCircleX") + ";" +
                                (String) this.textJsonData.get(i).get("degreeCircleY") + ";" +
                                (String) this.textJsonData.get(i).get("degreeValueR"));
                        break;
                    case "Distance":
                        distanceIndex++;
                        setImportMeasure_Distance(usImageView, distanceIndex, Integer.parseInt((String) this.textJsonData.get(i).get("distPoint1X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("distPoint1Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("distPoint2X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("distPoint2Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("distance")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "Ellipse":
                        ellipseIndex++;
                        setImportMeasure_Ellipse(usImageView, ellipseIndex, Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint1X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint1Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint2X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint2Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint3X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint3Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint4X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPoint4Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPointMidX")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("elliPointMidY")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("area")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "Arrow":
                        arrowIndex++;
                        setImportMeasure_Arrow(usImageView, arrowIndex, Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint1X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint1Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint2X")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("arrPoint2Y")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "Mark":
                        markIndex++;
                        setImportMeasure_Mark(usImageView, markIndex, Integer.parseInt((String) this.textJsonData.get(i).get("markPointX")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("markPointY")),
                                (String) this.textJsonData.get(i).get("resId"));
                        break;
                    case "Ann":
                        String annText = (String) this.textJsonData.get(i).get("annText");
                        // Blank annotations are skipped without advancing the index, as in the
                        // JSON import.
                        if (annText.trim().length() != 0) {
                            annIndex++;
                            setImportAnnotate(usImageView, annIndex, Float.parseFloat((String) this.textJsonData.get(i).get("annPointX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("annPointY")),
                                    annText);
                        }
                        break;
                    case "Angle":
                        angleIndex++;
                        setImportMeasure_Angle(usImageView, angleIndex, Float.parseFloat((String) this.textJsonData.get(i).get("angPeakX")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angPeakY")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angLeftX")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angLeftY")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angRightX")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("angRightY")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("angle")),
                                Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        break;
                    case "Polygon":
                        polygonIndex++;
                        // As in the JSON import, the polygon index advances even when the point
                        // list is empty and nothing is drawn.
                        if (!((String) this.textJsonData.get(i).get("polyAllX")).isEmpty()) {
                            setImportMeasure_Polygon(usImageView, polygonIndex, (String) this.textJsonData.get(i).get("polyAllX"),
                                    (String) this.textJsonData.get(i).get("polyAllY"),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("area")),
                                    Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        }
                        break;
                    case "AdjPolygon":
                        adjPolygonIndex++;
                        if (!((String) this.textJsonData.get(i).get("polyAllX")).isEmpty()) {
                            setImportMeasure_AdjPolygon(usImageView, adjPolygonIndex, (String) this.textJsonData.get(i).get("polyAllX"),
                                    (String) this.textJsonData.get(i).get("polyAllY"),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyStartY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseX")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("polyMouseY")),
                                    Float.parseFloat((String) this.textJsonData.get(i).get("area")),
                                    Integer.parseInt((String) this.textJsonData.get(i).get("drawColor")));
                        }
                        break;
                    case "ROI":
                        setImportROI(usImageView, Float.parseFloat((String) this.textJsonData.get(i).get("roiBall0X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall0Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall1X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall1Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall2X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall2Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall3X")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiBall3Y")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiDiffTheta")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiStartTheta")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiDepth")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiStartR")),
                                Float.parseFloat((String) this.textJsonData.get(i).get("roiEndR")));
                        break;
                    // info entries are passed back to the caller as "tag;value"
                    case "DepthInfo":
                    case "GainInfo":
                    case "PresetInfo":
                    case "CompoundInfo":
                    case "DRInfo":
                    case "RxInfo":
                    case "TiInfo":
                    case "TransducerInfo":
                    case "BeamformInfo":
                    case "MiInfo":
                    case "VoltageInfo":
                    case "GrayMapInfo":
                        bodyMarkList.add((String) this.textJsonData.get(i).get("tag") + ";" +
                                (String) this.textJsonData.get(i).get("value"));
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a missing key the partial list is returned and the depth is not pushed to the
            // view.
            return bodyMarkList;
        }
        // This method never sets depth, so this uses the value from the last parameter or import
        // pass.
        setImportDepth(usImageView, depth);
        return bodyMarkList;
    }


    /**
     * Sets the view's right-volume index first, then starts the import for that same index with
     * the final flag false.
     */
    private void setImportMeasure_VolR(UsImageView usImageView, int index, int startX, int startY, int endX,
                                       int endY, String inc, int dc) {
        usImageView.setVolumeRightIndex(index);
        usImageView.startImportVolumeRight(index, startX, startY, endX, endY, inc, dc, false);
    }

    /**
     * Only the position and text reach the view; the index argument is not forwarded.
     */
    private void setImportAnnotate(UsImageView usImageView, int index, float ann_point_x, float ann_point_y, String ann_text) {
        usImageView.addImportAnnotate(ann_point_x, ann_point_y, ann_text);
    }

    /**
     * Pushes the stored depth into the view in a single call.
     */
    private void setImportDepth(UsImageView usImageView, float depth) {
        usImageView.action_set_newDepth_daul(depth);
    }

    private void setImportMirror(UsImageView usImageView, boolean isMirror) {
        usImageView.setMirrorStatus(isMirror);
    }

    private void setImportMirrorUpDown(UsImageView usImageView, boolean isMirrorUpDown) {
        usImageView.setMirrorUpDownStatus(isMirrorUpDown);
    }

    /**
     * The index is set on the view before the measure is started with the same index, as in every
     * measure helper below.
     */
    private void setImportMeasure_Distance(UsImageView usImageView, int index, int point1x, int point1y, int point2x, int point2y, float distance, int drawColor) {
        usImageView.setMeasureIndex(index);
        usImageView.startImportMeasure(index, point1x, point1y, point2x, point2y, distance, drawColor, false, false, "");
    }

    private void setImportMeasure_Ellipse(UsImageView usImageView, int index, int point1x, int point1y, int point2x, int point2y,
                                          int point3x, int point3y, int point4x, int point4y, int pointMidX, int pointMidY, float area, int drawColor) {
        // Sets the ellipse index, then passes the four points, the midpoint, the area and the
        // color through unchanged.
        usImageView.setEllipseIndex(index);
        usImageView.startImportEllipse(index, point1x, point1y, point2x, point2y, point3x, point3y, point4x, point4y,
                pointMidX, pointMidY, area, drawColor);
    }

    /**
     * Sets the arrow index, then passes both endpoints and the color through unchanged.
     */
    private void setImportMeasure_Arrow(UsImageView usImageView, int index, int point1x, int point1y, int point2x, int point2y, int drawColor) {
        usImageView.setArrowIndex(index);
        usImageView.startImportArrow(index, point1x, point1y, point2x, point2y, drawColor);
    }

    /**
     * Sets the mark index, then passes the point and resource id through unchanged.
     */
    private void setImportMeasure_Mark(UsImageView usImageView, int index, int markPointX, int markPointY, String resId) {
        usImageView.setMarkIndex(index);
        usImageView.startImportMark(index, markPointX, markPointY, resId);
    }

    private void setImportMeasure_Angle(UsImageView usImageView, int index, float pointPeakX, float pointPeakY, float pointLeftX, float pointLeftY
            , float pointRightX, float pointRightY, int angle, int drawColor) {
        // Sets the angle index, then passes the peak, both arm ends, the angle and the color
        // through unchanged.
        usImageView.setAngleIndex(index);
        usImageView.startImportAngle(index, pointPeakX, pointPeakY, pointLeftX, pointLeftY, pointRightX, pointRightY, angle, drawColor);
    }

    private void setImportMeasure_Polygon(UsImageView usImageView, int index, String polyAllX, String polyAllY,
                                          float polyStartX, float polyStartY, float polyMouseX, float polyMouseY, float area, int drawColor) {
        usImageView.setPolygonIndex(index);
        // Splits comma-separated coordinates, for example "10.5,20,30" becomes 10.5, 20.0 and
        // 30.0; an empty or non-numeric part throws NumberFormatException.
        String polyAllXArr[] = polyAllX.split(",");
        float[] polyAllXFloat = new float[polyAllXArr.length];
        ArrayList<Float> allPointXArrayList = new ArrayList<>();
        for (int i = 0; i < polyAllXArr.length; i++) {
            polyAllXFloat[i] = Float.parseFloat(polyAllXArr[i]);
            allPointXArrayList.add(polyAllXFloat[i]);
        }
        // The Y list is parsed on its own and its length is not checked against the X list.
        String polyAllYArr[] = polyAllY.split(",");
        float[] polyAllYFloat = new float[polyAllYArr.length];
        ArrayList<Float> allPointYArrayList = new ArrayList<>();
        for (int i = 0; i < polyAllYArr.length; i++) {
            polyAllYFloat[i] = Float.parseFloat(polyAllYArr[i]);
            allPointYArrayList.add(polyAllYFloat[i]);
        }
        // The view receives the coordinates as two Float lists; the float arrays are only
        // intermediate values.
        usImageView.startImportPolygon(index, allPointXArrayList, allPointYArrayList, polyStartX, polyStartY, polyMouseX, polyMouseY, area, drawColor);
    }

    private void setImportMeasure_AdjPolygon(UsImageView usImageView, int index, String polyAllX, String polyAllY,
                                             float polyStartX, float polyStartY, float polyMouseX, float polyMouseY, float area, int drawColor) {
        // Same parsing as the polygon helper, but the index and import go to the
        // adjustable-polygon calls.
        usImageView.setAdjPolygonIndex(index);
        String polyAllXArr[] = polyAllX.split(",");
        float[] polyAllXFloat = new float[polyAllXArr.length];
        ArrayList<Float> allPointXArrayList = new ArrayList<>();
        for (int i = 0; i < polyAllXArr.length; i++) {
            polyAllXFloat[i] = Float.parseFloat(polyAllXArr[i]);
            allPointXArrayList.add(polyAllXFloat[i]);
        }
        String polyAllYArr[] = polyAllY.split(",");
        float[] polyAllYFloat = new float[polyAllYArr.length];
        ArrayList<Float> allPointYArrayList = new ArrayList<>();
        for (int i = 0; i < polyAllYArr.length; i++) {
            polyAllYFloat[i] = Float.parseFloat(polyAllYArr[i]);
            allPointYArrayList.add(polyAllYFloat[i]);
        }
        usImageView.startImportAdjPolygon(index, allPointXArrayList, allPointYArrayList, polyStartX, polyStartY, polyMouseX, polyMouseY, area, drawColor);
    }

    private void setImportROI(UsImageView usImageView, float roiBall0X, float roiBall0Y, float roiBall1X, float roiBall1Y
            , float roiBall2X, float roiBall2Y, float roiBall3X, float roiBall3Y, float roiDiffTheta, float roiStartTheta,
                              float roiDepth, float roiStartR, float roiEndR) {
        usImageView.startImportROI(roiBall0X, roiBall0Y, roiBall1X, roiBall1Y, roiBall2X, roiBall2Y, roiBall3X
                , roiBall3Y, roiDiffTheta, roiStartTheta, roiDepth, roiStartR, roiEndR);
    }

    /**
     * Strips every "[" and "]", splits on commas and trims each part, so "[1, 2, 3]" gives {1, 2,
     * 3}; null or the text "null" gives null. "[]" leaves one empty part, and parseInt("") throws
     * NumberFormatException.
     */
    private int[] arrayStringToIntArray(String arrayString) {
        if (arrayString == null || arrayString.equals("null"))
            return null;
        // replaceAll takes a regex, hence the escaped opening bracket; a lone "]" needs no escape.
        String stringArr[] = arrayString.replaceAll("\\[", "").replaceAll("]", "").split(",");
        int intArr[] = new int[stringArr.length];
        for (int i = 0; i < stringArr.length; i++) {
            intArr[i] = Integer.parseInt(stringArr[i].trim());
        }
        return intArr;
    }

    /**
     * Parses a bracketed comma list like the int version, so "[0.5, 1]" gives {0.5, 1.0}; null or
     * the text "null" gives null, and an empty part throws NumberFormatException.
     */
    private float[] arrayStringToFloatArray(String arrayString) {
        if (arrayString == null || arrayString.equals("null")) {
            return null;
        }
        String stringArr[] = arrayString.replaceAll("\\[", "").replaceAll("]", "").split(",");
        if (stringArr.length == 0) {
            return null;
        }
        float floatArr[] = new float[stringArr.length];

        for (int i = 0; i < stringArr.length; i++) {
            floatArr[i] = Float.parseFloat(stringArr[i].trim());
            // Logs every parsed value with its index, then the final length.
            Log.d("arrayStringToFloatArray", "i:" + i + "val:" + floatArr[i]);
        }
        Log.d("arrayStringToFloatArray", "l:" + floatArr.length);
        return floatArr;
    }
}
