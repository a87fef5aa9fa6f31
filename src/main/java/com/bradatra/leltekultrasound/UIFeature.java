/*
 * Turns a numeric probe id and a pair of part ids into boolean capability flags that the rest of
 * the UI reads through plain getters. setProbeID classifies the probe by matching its id against
 * fixed lists and rebuilds the shared preset-name table. setFeature classifies the imaging part by
 * testing both part ids against further lists, derives combined flags, writes a folder type into
 * ScreenSplitHelper, and then recomputes license-gated AI flags from flags set earlier in the same
 * pass. Probe flags must be in place before setFeature runs, because several of its checks read
 * isLinear. The AI flags and the name table are static, so every instance shares whatever the most
 * recent call on any instance left there.
 */
package com.bradatra.leltekultrasound;

import com.bradatra.leltekultrasound.helper.ScreenSplitHelper;
import com.bradatra.utils.CommonId;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor computes only the probe flags; the part-based flags keep their false defaults
 * until setId_PresetPartID, setId_DefPartIdx or setFeature is called on the instance.
 */
public class UIFeature {

    /**
     * The initializer is overwritten at once, because the constructor passes its argument to
     * setProbeID.
     */
    private int probeId = 0x47;
    /**
     * Both part ids start at 0, which equals none of the listed values in setFeature, so an id
     * that has not been set yet just contributes no matches.
     */
    private int mDefpart_idx;
    private int preset_partid;

    /**
     * Probe-shape flags, each cleared and recomputed from probeId on every setProbeID call; one id
     * may appear in several lists, so more than one of these and the capability flags below can be
     * true together.
     */
    private boolean isLinear = false,isLinear_501 = false,isLinear_51 = false,isConvexNoTHI = false,isConvexTHI = false,isMicroConvex = false;
    private boolean isMicroConvexTHISL = false,isMicroConvexTHI = false,isPhaseArray = false;
    private boolean isEndo = false,isVeterinaryUse = false,isNeedleEnhanceUse = false,isMultiFocus = false,isViewExtension = false;

    /**
     * Part-based flags recomputed together by setFeature; each becomes true when either the
     * default part index or the preset part id equals one of its listed values.
     */
    private boolean isBladderMeasure = false,isSplitScreen = false,isOBMidLate = false,isOBEarly = false;

    /**
     * Species flags for veterinary OB parts; isOBCanine is derived from the three canine size
     * flags rather than from a list of its own.
     */
    private boolean isOBLargeCanine = false,isOBMediumCanine = false,isOBSmallCanine = false,isOBCanine = false;
    private boolean isOBFeline = false,isOBBovine = false,isOBOvine = false,isOBPorcine = false,isOBEquine = false;

    /**
     * Derived from the bovine, ovine, porcine and equine flags, never from a list of ids.
     */
    private boolean isOBLivestock = false;

    /**
     * Single-anatomy flags; several of them (isMSK, isCarotid, isThyroid) feed the AI flags
     * computed at the end of setFeature.
     */
    private boolean isCardiac = false,isMSK = false,isRenal = false,isCarotid = false,isThyroid = false;
    private boolean isPeripheralVessels = false,isOcular = false;

    private boolean isPelvisGYN = false;

    /**
     * True exactly when neither isBladderMeasure nor isSplitScreen holds; it also decides the
     * value written to ScreenSplitHelper.mFolderType.
     */
    private boolean mIsNormalDualScreen = false;

    /**
     * Static, so they are shared by every instance: whichever instance ran setFeature last decides
     * what the instance getters for these flags report everywhere.
     */
    public static boolean isFatMeasureAI;
    public static boolean isIMTMeasureAI ;
    public static boolean isBladderMeasureAI;
    public static boolean isEFMeasureAI;
    public static boolean isIVCMeasureAI;
    public static boolean isTDI;
    public static boolean isElastography;

    /**
     * Static table keyed by lowercased display name; it is only created inside setProbeID, so
     * getPresetNameResID needs at least one UIFeature to have been constructed first.
     */
    private static Map<String, String> presetNameMap;
    public UIFeature(int probeId) {
        setProbeID(probeId);
    }

    /**
     * Every flag in this method is first cleared and then set only when probeId is in its list, so
     * calling it again with a new id leaves nothing from the previous probe behind.
     */
    public void setProbeID(int probeId){
        this.probeId = probeId;
        //linear
        isLinear = false;isLinear_501 = false;isLinear_51 = false;
        // Example: 0x253 sets isLinear here and isLinear_51 below, and also matches the
        // needle-enhance, multi-focus and view-extension lists further down, so five flags end up
        // true for that one id.
        if(probeId == 0x48 || probeId == 0x49 || probeId == 0x501
                || probeId == 0x149 ||probeId == 0x169||probeId == 0x8049 ||probeId == 0x51 ||probeId == 0x53 ||probeId == 0x54 ||probeId == 0x8054
                ||probeId == 0x8149 ||probeId == 0x8155 ||probeId == 0x249 ||probeId == 0x253 ||probeId == 0x155 ||probeId == 0x255
                ||probeId == 0x154 ||probeId == 0x8154 ||probeId == 0x170 ||probeId == 0x8170 ||probeId == 0x171 ||probeId == 0x8171
                ||probeId == 0x156 ||probeId == 0x8156 ||probeId == 0x158 ||probeId == 0x8158 ||probeId == 0x159 ||probeId == 0x8159){
            isLinear = true;
            // Both sub-flags can only become true inside this branch, so either of them implies
            // isLinear.
            if(probeId == 0x501){
                isLinear_501 = true;
            }else if(probeId == 0x51 ||probeId == 0x53 ||probeId == 0x253){
                isLinear_51 = true;
            }
        }

        isConvexNoTHI = false;
        if(probeId == 0x47){
            isConvexNoTHI = true;
        }

        isConvexTHI = false;
        // Membership is by explicit equality only; an id that is not written into one of these
        // lists gets no shape flag at all.
        if(probeId == 0x43 ||probeId == 0x42 ||probeId == 0x441 ||probeId == 0x8043 ||probeId == 0x8042 ||probeId == 0x439 ||probeId == 0x147
                ||probeId == 0x163 ||probeId == 0x8163 ||probeId == 0x8147 ||probeId == 0x8041 ||probeId == 0x8141 ||probeId == 0x141 ||probeId == 0x41
                ||probeId == 0x140 ||probeId == 0x8140 ||probeId == 0x747 ||probeId == 0x8747 ||probeId == 0x743){
            isConvexTHI = true;
        }

        isMicroConvex = false;
        if(probeId == 0x46 ||probeId == 0x8046 ||probeId == 0x146 ||probeId == 0x8146 ||probeId == 0x746 ||probeId == 0x8746){
            isMicroConvex = true;
        }

        isMicroConvexTHISL = false;
        if(probeId == 0x45){
            isMicroConvexTHISL = true;
        }

        isPhaseArray = false;
        // An id outside every shape list, such as 0, leaves all shape flags false without any
        // error.
        if(probeId == 0x21 ||probeId == 0x22 ||probeId == 0x23 ||probeId == 0x123 ||probeId == 0x8023 ||probeId == 0x8123 ||probeId == 0x124 ||probeId == 0x8124
            ||probeId == 0x164 ||probeId == 0x127 ||probeId == 0x8164 ||probeId == 0x8127 ||probeId == 0x8723 ||probeId == 0x723){
            isPhaseArray = true;
        }

        isEndo = false;
        if(probeId == 0x57 ||probeId == 0x157 ||probeId == 0x8057 ||probeId == 0x8157 ||probeId == 0x757 ||probeId == 0x8757){
            isEndo = true;
        }

        isVeterinaryUse = false;
        // Decided solely by this list, not by arithmetic on the id, so a new probe id counts as
        // veterinary only after it is added here.
        if(probeId == 0x8049 ||probeId == 0x8043 ||probeId == 0x8042 ||probeId == 0x8046 ||probeId == 0x8023 ||probeId == 0x8057 ||probeId == 0x8123
            ||probeId == 0x8146 ||probeId == 0x8147 ||probeId == 0x8149 ||probeId == 0x8155  ||probeId == 0x8157 ||probeId == 0x8054 ||probeId == 0x8041
            ||probeId == 0x8141 ||probeId == 0x8154 ||probeId == 0x8163 ||probeId == 0x8170  ||probeId == 0x8140 ||probeId == 0x8156 ||probeId == 0x8158
            ||probeId == 0x8124 ||probeId == 0x8127  ||probeId == 0x8164 ||probeId == 0x8159){
            isVeterinaryUse = true;
        }

        isNeedleEnhanceUse = false;
        // Every id in this list also appears in the linear list, so isNeedleEnhanceUse implies
        // isLinear; the reverse does not hold, e.g. 0x48 is linear but not listed here.
        if(probeId == 0x501 ||probeId == 0x49 ||probeId == 0x149 ||probeId == 0x8149 ||probeId == 0x8155 ||probeId == 0x249 ||probeId == 0x155
            ||probeId == 0x255  ||probeId == 0x156 ||probeId == 0x8156 ||probeId == 0x170 ||probeId == 0x253 ||probeId == 0x51 ||probeId == 0x53){
            isNeedleEnhanceUse = true;
        }

        isMultiFocus = false;
        // Every id here is also a linear id; this list and the view-extension list overlap but
        // differ, e.g. 0x154 is multi-focus but not view-extension.
        if(probeId == 0x149 ||probeId == 0x169 ||probeId == 0x8149 ||probeId == 0x8155 ||probeId == 0x249 ||probeId == 0x253 ||probeId == 0x155
            ||probeId == 0x255 ||probeId == 0x154 ||probeId == 0x8154 ||probeId == 0x170 ||probeId == 0x8170 ||probeId == 0x156 ||probeId == 0x8156
            ||probeId == 0x159 ||probeId == 0x8159){
            isMultiFocus = true;
        }

        isViewExtension = false;
        // Also made up only of linear ids, so isViewExtension implies isLinear.
        if(probeId == 0x149 ||probeId == 0x169 ||probeId == 0x8149 ||probeId == 0x8155 ||probeId == 0x249 ||probeId == 0x155
            ||probeId == 0x255 ||probeId == 0x170 ||probeId == 0x8170 ||probeId == 0x156 ||probeId == 0x8156 ||probeId == 0x253){
            isViewExtension = true;
        }

        // Replaces the static table with a fresh map on each call; every instance sees the new
        // map, and its content is the same whatever probeId is.
        presetNameMap = new HashMap<>();
        // Keys are lowercased here and lookups lowercase their argument, so matching ignores case;
        // e.g. "ABDOMEN" and "abdomen" both resolve to preset_abdomen.
        presetNameMap.put("Abdomen".toLowerCase(),"preset_abdomen");
        presetNameMap.put("Abdomen Difficult".toLowerCase(),"preset_abdomen_difficult");
        presetNameMap.put("Aesthetics".toLowerCase(),"preset_aesthetics");
        // The key keeps its trailing period, so a lookup of "Bladder Meas" without it finds
        // nothing and gets the default.
        presetNameMap.put("Bladder Meas.".toLowerCase(),"preset_bladder_measure");
        presetNameMap.put("Bovine".toLowerCase(),"preset_bovine");
        presetNameMap.put("Bovine_2".toLowerCase(),"preset_bovine2");
        presetNameMap.put("Bovine_3".toLowerCase(),"preset_bovine3");
        presetNameMap.put("Breast".toLowerCase(),"preset_breast");
        presetNameMap.put("Cardiac".toLowerCase(),"preset_cardiac");
        presetNameMap.put("Carotid".toLowerCase(),"preset_carotid");
        presetNameMap.put("Equine".toLowerCase(),"preset_equine");
        presetNameMap.put("FAST".toLowerCase(),"preset_fast");
        presetNameMap.put("Feline".toLowerCase(),"preset_feline");
        presetNameMap.put("GYN".toLowerCase(),"preset_gyn");
        presetNameMap.put("Large Canine".toLowerCase(),"preset_largecanine");
        presetNameMap.put("Lung".toLowerCase(),"preset_lung");
        presetNameMap.put("MSK".toLowerCase(),"preset_msk");
        presetNameMap.put("Medium canine".toLowerCase(),"preset_middlecanine");
        presetNameMap.put("Mouse".toLowerCase(),"preset_mouse");
        presetNameMap.put("Neo Head".toLowerCase(),"preset_neo_head");
        presetNameMap.put("Nerve".toLowerCase(),"preset_nerve");
        presetNameMap.put("OB Early".toLowerCase(),"preset_ob_early");
        presetNameMap.put("OB Mid Late".toLowerCase(),"preset_ob_mid_late");
        presetNameMap.put("Ocular".toLowerCase(),"preset_ocular");
        presetNameMap.put("Ovine".toLowerCase(),"preset_ovine");
        presetNameMap.put("Pediatric Cardiac".toLowerCase(),"preset_pediatric_cardiac");
        presetNameMap.put("Pelvis".toLowerCase(),"preset_pelvis");
        presetNameMap.put("Peripheral Vessels".toLowerCase(),"preset_peripheral_vessels");
        presetNameMap.put("Porcine".toLowerCase(),"preset_porcine");
        // Keys are matched exactly after lowercasing, so "Porcine Lard" with a space does not find
        // this underscored entry.
        presetNameMap.put("Porcine_Lard".toLowerCase(),"preset_porcine_lard");
        presetNameMap.put("Prostate".toLowerCase(),"preset_prostate");
        presetNameMap.put("Rabbit".toLowerCase(),"preset_rabbit");
        presetNameMap.put("Renal".toLowerCase(),"preset_renal");
        presetNameMap.put("Small canine".toLowerCase(),"preset_smallcanine");
        presetNameMap.put("Spleen".toLowerCase(),"preset_spleen");
        presetNameMap.put("Superficial".toLowerCase(),"preset_superficial");
        presetNameMap.put("Superficial_Mirror".toLowerCase(),"preset_superficial_mirror");
        presetNameMap.put("Thyroid".toLowerCase(),"preset_thyroid");
        presetNameMap.put("Urology".toLowerCase(),"preset_urology");
        presetNameMap.put("VetMiddle".toLowerCase(),"preset_vetmiddle");
        presetNameMap.put("VetSmall".toLowerCase(),"preset_vetsmall");
        presetNameMap.put("TCD".toLowerCase(),"preset_tcd");
        presetNameMap.put("Phantom".toLowerCase(),"preset_phantom");
        presetNameMap.put("Shallow MSK".toLowerCase(),"preset_shallow_msk");
        // Only the key is lowercased; the stored value keeps its mixed case as
        // preset_linearAbdomen.
        presetNameMap.put("LinearAbdomen".toLowerCase(),"preset_linearAbdomen");

    }

    /**
     * Stores the preset part id and recomputes every part flag with it and the default index
     * already stored; the two setters give the same final flags in either order, though the first
     * call evaluates against the other id's earlier value (0 at first).
     */
    public void setId_PresetPartID(int preset_partid){
        this.preset_partid = preset_partid;
        setFeature(mDefpart_idx,preset_partid);
    }

    /**
     * Mirror of setId_PresetPartID: keeps the new default index and re-evaluates every part flag
     * with the stored preset id.
     */
    public void setId_DefPartIdx(int mDefpart_idx){
        this.mDefpart_idx = mDefpart_idx;
        setFeature(mDefpart_idx, preset_partid);
    }

    /**
     * Flags follow the arguments, not the stored fields, so a direct call with other values leaves
     * getUIDefPartIdx and getUIPresetID out of step with the flags. The block order matters
     * because the combined flags and the flavor calls read flags set earlier in this same call.
     */
    public void setFeature(int defPartIdx, int presetPartId){

        // Either id matching is enough; e.g. defPartIdx 0 with presetPartId 4283 sets this flag.
        isBladderMeasure = false;
        if(
                presetPartId == 4283 ||
                presetPartId == 4783 ||
                presetPartId == 4383 ||
                presetPartId == 4483 ||
                presetPartId == 14783 ||
                presetPartId == 16383 ||
                presetPartId == 14083 ||
                defPartIdx == 4283 ||
                defPartIdx == 4783 ||
                defPartIdx == 4383 ||
                defPartIdx == 4483 ||
                defPartIdx == 14783 ||
                defPartIdx == 16383 ||
                defPartIdx == 14083

                ){ isBladderMeasure = true; }

        isSplitScreen = false;
        if(
                presetPartId == 4984 ||
                presetPartId == 4884 ||
                presetPartId == 5084 ||
                presetPartId == 5184 ||
                presetPartId == 5384 ||
                presetPartId == 14984 ||
                presetPartId == 24984 ||
                presetPartId == 25384 ||
                presetPartId == 16984 ||
                presetPartId == 25584 ||
                presetPartId == 15584 ||

                defPartIdx == 4984 ||
                defPartIdx == 4884 ||
                defPartIdx == 5084 ||
                defPartIdx == 5184 ||
                defPartIdx == 5384 ||
                defPartIdx == 14984 ||
                defPartIdx == 24984 ||
                defPartIdx == 25384 ||
                defPartIdx == 16984 ||
                defPartIdx == 25584 ||
                defPartIdx == 15584
        ){ isSplitScreen = true; }

        // Derived only from the two flags above, so it must stay after them; it is true for every
        // part that is neither bladder-measure nor split-screen, including the starting state
        // where both ids are 0.
        mIsNormalDualScreen = false;
        if(!isBladderMeasure && !isSplitScreen){
            mIsNormalDualScreen = true;
        }

        // Writes shared static state: e.g. presetPartId 4984 makes isSplitScreen true, normal dual
        // screen false and mFolderType 0, while an unlisted id such as 0 gives mFolderType 1.
        if(mIsNormalDualScreen){
            ScreenSplitHelper.mFolderType = 1;
        }else {
            ScreenSplitHelper.mFolderType = 0;
        }

        // The mid-late and early lists are disjoint, so an id can set at most one of the two
        // flags, and an id in neither leaves both false.
        isOBMidLate = false;
        if(
                defPartIdx == 4706 ||
                defPartIdx == 4206 ||
                defPartIdx == 4306 ||
                defPartIdx == 4406 ||
                defPartIdx == 14706	||
                defPartIdx == 12306 ||
                defPartIdx == 16306 ||
                defPartIdx == 14006 ||
                defPartIdx == 12406 ||
                presetPartId == 4706 ||
                presetPartId == 4206 ||
                presetPartId == 4306 ||
                presetPartId == 4406 ||
                presetPartId == 14706 ||
                presetPartId == 12306 ||
                presetPartId == 16306 ||
                presetPartId == 14006 ||
                presetPartId == 12406
                ){ isOBMidLate = true; }

        // Matching is plain equality against values of four, five and six digits; nothing is
        // derived from the digits themselves.
        isOBEarly = false;
        if(
                defPartIdx == 4708 ||
                defPartIdx == 4208 ||
                defPartIdx == 4308 ||
                defPartIdx == 4408 ||
                defPartIdx == 14708 ||
                defPartIdx == 5701 ||
                defPartIdx == 805712 ||
                defPartIdx == 15701 ||
                defPartIdx == 16308 ||
                defPartIdx == 815712 ||
                defPartIdx == 14008 ||
                presetPartId == 4708 ||
                presetPartId == 4208 ||
                presetPartId == 4308 ||
                presetPartId == 4408 ||
                presetPartId == 14708 ||
                presetPartId == 5701 ||
                presetPartId == 805712 ||
                presetPartId == 15701 ||
                presetPartId == 16308 ||
                presetPartId == 815712 ||
                presetPartId == 14008
                ){ isOBEarly = true; }

        // Large, medium and small canine are checked independently; the aggregate below reads all
        // three, so it must come after them.
        isOBLargeCanine = false;
        if(
                defPartIdx == 804300 ||
                defPartIdx == 804200 ||
                defPartIdx == 814700 ||
                defPartIdx == 804100 ||
                defPartIdx == 814100 ||
                defPartIdx == 816300 ||
                defPartIdx == 814000 ||
                defPartIdx == 804902 ||
                defPartIdx == 814902 ||
                defPartIdx == 815502 ||
                defPartIdx == 817002 ||
                defPartIdx == 815602 ||
                defPartIdx == 815900 ||
                presetPartId == 804300 ||
                presetPartId == 804200 ||
                presetPartId == 814700 ||
                presetPartId == 804100 ||
                presetPartId == 814100 ||
                presetPartId == 816300 ||
                presetPartId == 814000 ||
                presetPartId == 804902 ||
                presetPartId == 814902 ||
                presetPartId == 815502 ||
                presetPartId == 817002 ||
                presetPartId == 815602 ||
                presetPartId == 815900
                ){ isOBLargeCanine = true; }

        isOBMediumCanine = false;
        if(
                defPartIdx == 804901 ||
                defPartIdx == 804603 ||
                defPartIdx == 814603 ||
                defPartIdx == 814901 ||
                defPartIdx == 815501 ||
                defPartIdx == 817001 ||
                defPartIdx == 815601 ||
                presetPartId == 804901 ||
                presetPartId == 804603 ||
                presetPartId == 814603 ||
                presetPartId == 814901 ||
                presetPartId == 815501 ||
                presetPartId == 817001 ||
                presetPartId == 815601
                ){ isOBMediumCanine = true; }

        isOBSmallCanine = false;
        if(
                defPartIdx == 804900 ||
                defPartIdx == 804602 ||
                defPartIdx == 814602 ||
                defPartIdx == 814900 ||
                defPartIdx == 815500 ||
                defPartIdx == 817000 ||
                defPartIdx == 815600 ||
                presetPartId == 804900 ||
                presetPartId == 804602 ||
                presetPartId == 814602 ||
                presetPartId == 814900 ||
                presetPartId == 815500 ||
                presetPartId == 817000 ||
                presetPartId == 815600
                ){ isOBSmallCanine = true; }

        // True when any of the three canine size flags is true; feline parts do not set it.
        isOBCanine = false;
        if(isOBLargeCanine || isOBMediumCanine || isOBSmallCanine){
            isOBCanine =true;
        }

        isOBFeline = false;
        if(
                defPartIdx == 804903 ||
                defPartIdx == 804604 ||
                defPartIdx == 814604 ||
                defPartIdx == 814903 ||
                defPartIdx == 815503 ||
                defPartIdx == 817003 ||
                defPartIdx == 815603 ||
                presetPartId == 804903 ||
                presetPartId == 804604 ||
                presetPartId == 814604 ||
                presetPartId == 814903 ||
                presetPartId == 815503 ||
                presetPartId == 817003 ||
                presetPartId == 815603
                ){ isOBFeline = true; }

        // Bovine, ovine, porcine and equine each keep their own list; together they feed
        // isOBLivestock further down.
        isOBBovine = false;
        if(
                defPartIdx == 804303 ||
                defPartIdx == 804906 ||
                defPartIdx == 804607 ||
                defPartIdx == 804203 ||
                defPartIdx == 814703 ||
                defPartIdx == 814607 ||
                defPartIdx == 814906 ||
                defPartIdx == 805406 ||
                defPartIdx == 804103 ||
                defPartIdx == 814103 ||
                defPartIdx == 815506 ||
                defPartIdx == 817006 ||
                defPartIdx == 816303 ||
                defPartIdx == 814003 ||
                defPartIdx == 815606 ||
                defPartIdx == 815906 ||
                defPartIdx == 815406 ||
                presetPartId == 804303 ||
                presetPartId == 804906 ||
                presetPartId == 804607 ||
                presetPartId == 804203 ||
                presetPartId == 814703 ||
                presetPartId == 814607 ||
                presetPartId == 814906 ||
                presetPartId == 805406 ||
                presetPartId == 804103 ||
                presetPartId == 814103 ||
                presetPartId == 815506 ||
                presetPartId == 817006 ||
                presetPartId == 816303 ||
                presetPartId == 814003 ||
                presetPartId == 815606 ||
                presetPartId == 815906 ||
                presetPartId == 815406
                ){ isOBBovine = true; }

        isOBOvine = false;
        if(
                defPartIdx == 804302 ||
                defPartIdx == 804905 ||
                defPartIdx == 804606 ||
                defPartIdx == 804202 ||
                defPartIdx == 814702 ||
                defPartIdx == 814606 ||
                defPartIdx == 814905 ||
                defPartIdx == 804102 ||
                defPartIdx == 814102 ||
                defPartIdx == 815505 ||
                defPartIdx == 817005 ||
                defPartIdx == 816302 ||
                defPartIdx == 814002 ||
                defPartIdx == 815605 ||
                defPartIdx == 815902 ||

                presetPartId == 804302 ||
                presetPartId == 804905 ||
                presetPartId == 804606 ||
                presetPartId == 804202 ||
                presetPartId == 814702 ||
                presetPartId == 814606 ||
                presetPartId == 814905 ||
                presetPartId == 804102 ||
                presetPartId == 814102 ||
                presetPartId == 815505 ||
                presetPartId == 817005 ||
                presetPartId == 816302 ||
                presetPartId == 814002 ||
                presetPartId == 815605 ||
                presetPartId == 815902
                ){ isOBOvine = true; }

        isOBPorcine = false;
        if(defPartIdx == 804904 ||
                defPartIdx == 804605 ||
                defPartIdx == 804201 ||
                defPartIdx == 804301 ||
                defPartIdx == 814701 ||
                defPartIdx == 814605 ||
                defPartIdx == 814904 ||
                defPartIdx == 804101 ||
                defPartIdx == 814101 ||
                defPartIdx == 815504 ||
                defPartIdx == 817004 ||
                defPartIdx == 816301 ||
                defPartIdx == 814001 ||
                defPartIdx == 815604 ||
                defPartIdx == 815804 ||
                defPartIdx == 815901 ||

                presetPartId == 804904 ||
                presetPartId == 804605 ||
                presetPartId == 804201 ||
                presetPartId == 804301 ||
                presetPartId == 814701 ||
                presetPartId == 814605 ||
                presetPartId == 814904 ||
                presetPartId == 804101 ||
                presetPartId == 814101 ||
                presetPartId == 815504 ||
                presetPartId == 817004 ||
                presetPartId == 816301 ||
                presetPartId == 814001 ||
                presetPartId == 815604 ||
                presetPartId == 815804 ||
                presetPartId == 815901
		        ){ isOBPorcine = true; }

        isOBEquine = false;
        if(
                defPartIdx == 804304 ||
                defPartIdx == 804907 ||
                defPartIdx == 804204 ||
                defPartIdx == 814704 ||
                defPartIdx == 814907 ||
                defPartIdx == 804104 ||
                defPartIdx == 814104 ||
                defPartIdx == 815507 ||
                defPartIdx == 817007 ||
                defPartIdx == 816304 ||
                defPartIdx == 814004 ||
                defPartIdx == 815607 ||
                defPartIdx == 815904 ||

                presetPartId == 804304 ||
                presetPartId == 804907 ||
                presetPartId == 804204 ||
                presetPartId == 814704 ||
                presetPartId == 814907 ||
                presetPartId == 804104 ||
                presetPartId == 814104 ||
                presetPartId == 815507 ||
                presetPartId == 817007 ||
                presetPartId == 816304 ||
                presetPartId == 814004 ||
                presetPartId == 815607 ||
                presetPartId == 815904
		){ isOBEquine = true; }

        // Aggregate of the four livestock flags, so it has to follow their blocks; canine and
        // feline parts never set it.
        isOBLivestock = false;
        if(isOBBovine || isOBOvine || isOBPorcine || isOBEquine){isOBLivestock = true;}

        // This list contains every id tested in flavorIsEFMeasureAI and flavorIsTDI, but those
        // methods re-test ids directly instead of reading isCardiac.
        isCardiac = false;
        if(	presetPartId ==  2104 ||
                presetPartId ==  2204 ||
                presetPartId ==  2304 ||
                presetPartId ==  4504 ||
                presetPartId ==  802310 ||
                presetPartId ==  12304 ||
                presetPartId ==  4622 ||
                presetPartId ==  14622 ||
                presetPartId ==  812310 ||
                presetPartId ==  12404 ||
                presetPartId ==  812410 ||
                presetPartId ==  12704 ||
                presetPartId ==  16404 ||
                presetPartId ==  812710 ||
                presetPartId ==  816410 ||
                defPartIdx ==  2104 ||
                defPartIdx ==  2204 ||
                defPartIdx ==  2304 ||
                defPartIdx ==  4504 ||
                defPartIdx ==  802310 ||
                defPartIdx ==  12304 ||
                defPartIdx ==  4622 ||
                defPartIdx ==  14622 ||
                defPartIdx ==  812310 ||
                defPartIdx ==  12404 ||
                defPartIdx ==  812410 ||
                defPartIdx ==  12704 ||
                defPartIdx ==  16404 ||
                defPartIdx ==  812710 ||
                defPartIdx ==  816410
                ){
            isCardiac = true;}

        // Feeds flavorIsFatMeasureAI, which additionally needs a linear probe and the fat-measure
        // license.
        isMSK = false;
        if(
                presetPartId == 4815 ||
                presetPartId == 4915 ||
                presetPartId == 5015 ||
                presetPartId == 5115 ||
                presetPartId == 5315 ||
                presetPartId == 14915 ||
                presetPartId == 25315 ||
                presetPartId == 24915 ||
                presetPartId == 16915 ||
                presetPartId == 25515 ||
                presetPartId == 15515 ||
                presetPartId == 17015 ||
                presetPartId == 15615 ||
                defPartIdx == 4815 ||
                defPartIdx == 4915 ||
                defPartIdx == 5015 ||
                defPartIdx == 5115 ||
                defPartIdx == 5315 ||
                defPartIdx == 14915 ||
                defPartIdx == 25315 ||
                defPartIdx == 24915 ||
                defPartIdx == 16915 ||
                defPartIdx == 25515 ||
                defPartIdx == 15515 ||
                defPartIdx == 17015 ||
                defPartIdx == 15615
		){ isMSK = true; }

        isRenal = false;
        if(defPartIdx == 4203 ||
                defPartIdx == 4303 ||
                defPartIdx == 4403 ||
                defPartIdx == 4703 ||
                defPartIdx == 14703 ||
                defPartIdx == 16303 ||
                defPartIdx == 14003 ||
                presetPartId == 4203 ||
                presetPartId == 4303 ||
                presetPartId == 4403 ||
                presetPartId == 4703 ||
                presetPartId == 14703 ||
                presetPartId == 16303 ||
                presetPartId == 14003
		){ isRenal = true; }

        // Carotid and thyroid both feed flavorIsIMTMeasureAI, so either part on a linear probe
        // enables IMT measurement when the license is present.
        isCarotid = false;
        if(
                presetPartId == 4817 ||
                presetPartId == 4917 ||
                presetPartId == 5017 ||
                presetPartId == 5117 ||
                presetPartId == 5317 ||
                presetPartId == 14917 ||
                presetPartId == 25317 ||
                presetPartId == 24917 ||
                presetPartId == 16917 ||
                presetPartId == 25517 ||
                presetPartId == 15517 ||
                presetPartId == 17017 ||
                presetPartId == 15617 ||
                defPartIdx == 4817 ||
                defPartIdx == 4917 ||
                defPartIdx == 5017 ||
                defPartIdx == 5117 ||
                defPartIdx == 5317 ||
                defPartIdx == 14917 ||
                defPartIdx == 25317 ||
                defPartIdx == 24917 ||
                defPartIdx == 16917 ||
                defPartIdx == 25517 ||
                defPartIdx == 15517 ||
                defPartIdx == 17017 ||
                defPartIdx == 15617
		){ isCarotid = true; }

        isThyroid = false;
        if(
                presetPartId == 4812 ||
                presetPartId == 4912 ||
                presetPartId == 5012 ||
                presetPartId == 5112 ||
                presetPartId == 5312 ||
                presetPartId == 14912 ||
                presetPartId == 25312 ||
                presetPartId == 24912 ||
                presetPartId == 16912 ||
                presetPartId == 25512 ||
                presetPartId == 15512 ||
                presetPartId == 17012 ||
                presetPartId == 15612 ||
                defPartIdx == 4812 ||
                defPartIdx == 4912 ||
                defPartIdx == 5012 ||
                defPartIdx == 5112 ||
                defPartIdx == 5312 ||
                defPartIdx == 14912 ||
                defPartIdx == 25312 ||
                defPartIdx == 24912 ||
                defPartIdx == 16912 ||
                defPartIdx == 25512 ||
                defPartIdx == 15512 ||
                defPartIdx == 17012 ||
                defPartIdx == 15612
		){ isThyroid = true; }

        isPeripheralVessels = false;
        if(
                presetPartId == 4811 ||
                presetPartId == 4911 ||
                presetPartId == 5011 ||
                presetPartId == 5111 ||
                presetPartId == 5311 ||
                presetPartId == 14911 ||
                presetPartId == 25311 ||
                presetPartId == 24911 ||
                presetPartId == 16911 ||
                presetPartId == 25511 ||
                presetPartId == 15511 ||
                presetPartId == 17011 ||
                presetPartId == 15611 ||
                defPartIdx == 4811 ||
                defPartIdx == 4911 ||
                defPartIdx == 5011 ||
                defPartIdx == 5111 ||
                defPartIdx == 5311 ||
                defPartIdx == 14911 ||
                defPartIdx == 25311 ||
                defPartIdx == 24911 ||
                defPartIdx == 16911 ||
                defPartIdx == 25511 ||
                defPartIdx == 15511 ||
                defPartIdx == 17011 ||
                defPartIdx == 15611
		){ isPeripheralVessels = true; }

        // Besides its getter, this flag changes getMiTi, which then reads MI and TI with 6 as the
        // first argument instead of the caller's index.
        isOcular = false;
        if(presetPartId == 5020 ||
                presetPartId == 5120 ||
                presetPartId == 5320 ||
                presetPartId == 25320 ||
                presetPartId == 14920 ||
                presetPartId == 15520 ||
                presetPartId == 16920 ||
                presetPartId == 17020 ||
                presetPartId == 15620 ||
                defPartIdx == 5020 ||
                defPartIdx == 5120 ||
                defPartIdx == 5320 ||
                defPartIdx == 25320 ||
                defPartIdx == 14920 ||
                defPartIdx == 15520 ||
                defPartIdx == 16920 ||
                defPartIdx == 17020 ||
                defPartIdx == 15620
		){ isOcular = true; }

        isPelvisGYN = false;
        if(
                presetPartId == 5700 ||
                presetPartId == 15700 ||
                presetPartId == 805711 ||
                presetPartId == 815711 ||

                defPartIdx == 5700 ||
                defPartIdx == 15700 ||
                defPartIdx == 805711 ||
                defPartIdx == 815711
		){ isPelvisGYN = true; }

        // These calls must stay last: they read isLinear from setProbeID and isMSK, isCarotid,
        // isThyroid and isBladderMeasure from the blocks above, and they write static fields that
        // every instance shares.
        flavorIsFatMeasureAI(defPartIdx,presetPartId);
        flavorIsIMTMeasureAI();
        flavorIsBladderMeasureAI();
        flavorIsEFMeasureAI(defPartIdx,presetPartId);
        flavorIsIVCMeasureAI(defPartIdx,presetPartId);
        flavorIsTDI(defPartIdx, presetPartId);
        flavorIsElastography(defPartIdx, presetPartId);

    }

    /**
     * Returns the index stored by setId_DefPartIdx, not the argument of a direct setFeature call.
     */
    public int getUIDefPartIdx(){
        return mDefpart_idx;
    }

    public int getUIPresetID(){
        return preset_partid;
    }

    /**
     * Probe getters report the values from the last setProbeID call on this instance.
     */
    public boolean isLinear(){return isLinear;}
    public boolean isLinear_501(){return isLinear_501;}
    public boolean isLinear_51(){return isLinear_51;}

    public boolean isConvexNoTHI(){return isConvexNoTHI;}

    public boolean isConvexTHI(){return isConvexTHI;}

    public boolean isMicroConvex(){return isMicroConvex;}

    public boolean isMicroConvexTHISL(){return isMicroConvexTHISL;}

    public boolean isPhaseArray(){return isPhaseArray;}

    public boolean isEndo(){return isEndo;}

    public boolean isVeterinaryUse(){return isVeterinaryUse;}

    public boolean isNeedleEnhanceUse(){return isNeedleEnhanceUse;}
    public boolean isMultiFocus(){return isMultiFocus;}
    public boolean isViewExtension(){return isViewExtension;}

    /**
     * Part getters report the result of the last setFeature run on this instance, whether it came
     * from a setter or a direct call.
     */
    public boolean isBladderMeasure(){return isBladderMeasure;}

    public boolean isSplitScreen(){return isSplitScreen;}

    public boolean isNormalDualScreen(){return mIsNormalDualScreen;}

    public boolean isOBMidLate(){return isOBMidLate;}
    public boolean isOBEarly(){return isOBEarly;}
    //vet OB
    public boolean isOBLargeCanine(){return isOBLargeCanine;}
    public boolean isOBMediumCanine(){return isOBMediumCanine;}
    public boolean isOBSmallCanine(){return isOBSmallCanine;}
    public boolean isOBCanine(){return isOBCanine;}
    public boolean isOBFeline(){return isOBFeline;}
    public boolean isOBBovine(){return isOBBovine;}
    public boolean isOBOvine(){return isOBOvine;}

    public boolean isOBPorcine(){return isOBPorcine;}
    public boolean isOBEquine(){return isOBEquine;}

    public boolean isOBLivestock(){return isOBLivestock;}

    public boolean isCardiac(){return isCardiac;}
    public boolean isMSK(){return isMSK;}
    public boolean isRenal(){return isRenal;}
    public boolean isCarotid(){return isCarotid;}
    public boolean isThyroid(){return isThyroid;}
    public boolean isPeripheralVessels(){return isPeripheralVessels;}

    public boolean isPelvisGYN(){return isPelvisGYN;}
    public boolean isOcular(){return isOcular;}

    /**
     * These read static fields, so they report the value written by the latest setFeature on any
     * instance, not necessarily on this one.
     */
    public boolean isFatMeasureAI(){return isFatMeasureAI;}
    public boolean isIMTMeasureAI(){return isIMTMeasureAI;}
    public boolean isBladderMeasureAI(){return isBladderMeasureAI;}
    public boolean isEFMeasureAI(){return isEFMeasureAI;}
    public boolean isIVCMeasureAI(){return isIVCMeasureAI;}

    public boolean isTDI(){return isTDI;}
    public boolean isElastography(){return isElastography;}

    /**
     * Writes the MI value into miTi[0] and the TI value into miTi[1] as strings, so the caller
     * must pass an array of at least two elements; the string form comes from concatenating with
     * "".
     */
    public void getMiTi(int index, String[] miTi){
        // An ocular part overrides the caller's index with 6 for both reads; every other part uses
        // index unchanged.
        if(isOcular()){
            miTi[0] = "" + LelJNI.LelGetParam(6, CommonId.ParamId.SYS_PROBE_MI.getValue());
            miTi[1] = "" + LelJNI.LelGetParam(6, CommonId.ParamId.SYS_PROBE_TI.getValue());
        }else {
            miTi[0] = "" + LelJNI.LelGetParam(index, CommonId.ParamId.SYS_PROBE_MI.getValue());
            miTi[1] = "" + LelJNI.LelGetParam(index, CommonId.ParamId.SYS_PROBE_TI.getValue());
        }
    }

    /**
     * The result depends on the fat-measure license together with the isLinear and isMSK flags
     * already computed, all three of which must hold.
     */
    public void flavorIsFatMeasureAI(int defPartIdx,int presetPartId){
        isFatMeasureAI = false;
        if(LelJNI.LelGetSoftwareLicenceAvailable(CommonId.SoftwareLicenceID.FatMeasure.getValue()) && isLinear && isMSK){
            isFatMeasureAI = true;
        }
    }

    /**
     * Needs the ImtBladderEf license, a linear probe, and a carotid or thyroid part; e.g. a
     * thyroid part on a non-linear probe leaves it false.
     */
    public void flavorIsIMTMeasureAI(){
        isIMTMeasureAI = false;
        if(LelJNI.LelGetSoftwareLicenceAvailable(CommonId.SoftwareLicenceID.ImtBladderEf.getValue()) && isLinear
                && (isCarotid || isThyroid)){
            isIMTMeasureAI = true;
        }
    }

    /**
     * Unlike the IMT check, this one ignores the probe type: any probe with a bladder-measure part
     * and the license qualifies.
     */
    public void flavorIsBladderMeasureAI(){
        isBladderMeasureAI = false;
        if(LelJNI.LelGetSoftwareLicenceAvailable(CommonId.SoftwareLicenceID.ImtBladderEf.getValue()) && isBladderMeasure){
            isBladderMeasureAI = true;
        }
    }

    /**
     * Re-tests a subset of the cardiac ids rather than reading isCardiac; e.g. 802310 makes
     * isCardiac true but leaves this flag false.
     */
    public void flavorIsEFMeasureAI(int defPartIdx, int presetPartId){
        isEFMeasureAI = false;
        if(LelJNI.LelGetSoftwareLicenceAvailable(CommonId.SoftwareLicenceID.ImtBladderEf.getValue())){
            if(
                    // Cardiac
                    presetPartId ==  2104 ||
                            presetPartId ==  2204 ||
                            presetPartId ==  2304 ||
                            presetPartId ==  12304 ||
                            presetPartId ==  12404 ||
                            presetPartId ==  12704 ||
                            presetPartId ==  16404 ||

                            // Cardiac
                            defPartIdx ==  2104 ||
                            defPartIdx ==  2204 ||
                            defPartIdx ==  2304 ||
                            defPartIdx ==  12304 ||
                            defPartIdx ==  12404 ||
                            defPartIdx ==  12704 ||
                            defPartIdx ==  16404
                    ){ isEFMeasureAI = true; }
        }
    }

    /**
     * Only clears the flag, so isIVCMeasureAI reports false after every setFeature call.
     */
    public void flavorIsIVCMeasureAI(int defPartIdx, int presetPartId){
        isIVCMeasureAI = false;
    }

    /**
     * Needs the TDI license and one of four cardiac ids; e.g. 12304 qualifies, while 2104, though
     * cardiac and EF-eligible, does not.
     */
    public void flavorIsTDI(int defPartIdx,int presetPartId){
        isTDI = false;
        if(LelJNI.LelGetSoftwareLicenceAvailable(CommonId.SoftwareLicenceID.LicenceTdi.getValue())){
            if(
                    // Cardiac
                    presetPartId ==  12304 ||
                            presetPartId ==  12404 ||
                            presetPartId ==  12704 ||
                            presetPartId ==  16404 ||

                            // Cardiac
                            defPartIdx ==  12304 ||
                            defPartIdx ==  12404 ||
                            defPartIdx ==  12704 ||
                            defPartIdx ==  16404

                    ){ isTDI = true; }
        }
    }

    /**
     * Depends only on the elastography license and a linear probe, so every part on a licensed
     * linear probe enables it.
     */
    public void flavorIsElastography(int defPartIdx,int presetPartId){
        isElastography = false;
        if(LelJNI.LelGetSoftwareLicenceAvailable(CommonId.SoftwareLicenceID.LicenceElastography.getValue()) && isLinear){
            isElastography = true;
        }
    }

    /**
     * Lowercases the argument to match the lowercased keys and returns "N" when nothing matches; a
     * null name throws NullPointerException from toLowerCase, and so does a call made before any
     * instance has built the map.
     */
    public String getPresetNameResID(String preset_name){
        return presetNameMap.getOrDefault(preset_name.toLowerCase(),"N");
    }

}
