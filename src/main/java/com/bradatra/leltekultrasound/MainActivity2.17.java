package com.bradatra.leltekultrasound;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity that receives probe, image-view, gesture and TGC callbacks. These methods fill the
 * obstetric tables from the fetal-age arrays the image view returns.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback,
        UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {
    private UsImageView mImageView;
    private PwMeasureStatistics pwMeasureData;
    private TextView txvOBACAge;
    private TextView txvOBACEDD;
    private TextView txvOBACVal;
    private TextView txvOBBPDAge;
    private TextView txvOBBPDEDD;
    private TextView txvOBBPDVal;
    private TextView txvOBCRLAge;
    private TextView txvOBCRLEDD;
    private TextView txvOBCRLVal;
    private TextView txvOBCanineBDAge;
    private TextView txvOBCanineBDEDD;
    private TextView txvOBCanineBDVal;
    private TextView txvOBCanineCRLAge;
    private TextView txvOBCanineCRLEDD;
    private TextView txvOBCanineCRLVal;
    private TextView txvOBCanineGSAge;
    private TextView txvOBCanineGSEDD;
    private TextView txvOBCanineGSVal;
    private TextView txvOBCanineHDAge;
    private TextView txvOBCanineHDEDD;
    private TextView txvOBCanineHDVal;
    private TextView txvOBFIBAge;
    private TextView txvOBFIBEDD;
    private TextView txvOBFIBVal;
    private TextView txvOBFLAge;
    private TextView txvOBFLEDD;
    private TextView txvOBFLVal;
    private TextView txvOBFelineBDAge;
    private TextView txvOBFelineBDEDD;
    private TextView txvOBFelineBDVal;
    private TextView txvOBFelineHDAge;
    private TextView txvOBFelineHDEDD;
    private TextView txvOBFelineHDVal;
    private TextView txvOBGAAUA;
    private TextView txvOBGSAge;
    private TextView txvOBGSEDD;
    private TextView txvOBGSVal;
    private TextView txvOBHCAge;
    private TextView txvOBHCEDD;
    private TextView txvOBHCVal;
    private TextView txvOBHLAge;
    private TextView txvOBHLEDD;
    private TextView txvOBHLVal;
    private TextView txvOBRADAge;
    private TextView txvOBRADEDD;
    private TextView txvOBRADVal;
    private TextView txvOBTCDAge;
    private TextView txvOBTCDEDD;
    private TextView txvOBTCDVal;
    private TextView txvOBTLAge;
    private TextView txvOBTLEDD;
    private TextView txvOBTLVal;
    private TextView txvOBULAge;
    private TextView txvOBULEDD;
    private TextView txvOBULVal;
    private TextView txvOBWeight;
    /**
     * Per-mode slots of age values as strings; "---" marks an empty slot and is skipped when
     * averaging. Each OB mode uses its own slot order.
     */
    private ArrayList<String> ageArrayList;
    /**
     * Mid/late measurement values in the order AC, BPD, FL, HC. Any negative value means there is
     * no usable value for that slot.
     */
    private ArrayList<Double> OBValueArrayList;
    /**
     * Letter combinations of AC/BPD/FL/HC for which a weight estimate is computed.
     */
    private final String[] OBValueCombArrayList;

    /**
     * Returns the PW statistics as comma-separated "name:value" pairs, or an empty string when
     * there are none.
     */
    public String getPWInfo() {
        if (pwMeasureData != null)
            return "HR:" + pwMeasureData.getHR() + ",PSV:" + pwMeasureData.getPSV() + ",EDV:" + pwMeasureData.getEDV() + ",PI:" + pwMeasureData.getPI() + ",RI:" + pwMeasureData.getRI() + ",VTI:" + pwMeasureData.getVTI() + ",TAV:" + pwMeasureData.getTAV() + ",S/B:" + pwMeasureData.getSB() + ",SD:" +
                    pwMeasureData.getSD() + ",ACCL:" + pwMeasureData.getACCL() + ",ACCT_s:" + pwMeasureData.getACCT() + ",VFM:" + pwMeasureData.getF_VFM() + ",VFC:" + pwMeasureData.getF_VFC() + ",VFM_Max:" + pwMeasureData.getF_VFCMax() + ",Diam:" + pwMeasureData.getF_VFD();
        else
            return "";
    }

    /**
     * Refreshes the mid/late OB table with the latest measurement, then the average age and
     * weight. It does nothing unless the mid/late feature is on.
     */
    private void setMidLateFetalAge() {
        if (!Probe.mUIFeature.isOBMidLate())
            return;
        String[] tempFetalAge = mImageView.getFetalAge();
        // Layout of the array: [0] measure index or "---", [1] age text, [2] age in weeks, [3]
        // value in cm, [4] EDD.
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            // This parse runs before the switch, so entry 3 must be numeric whenever entry 0 is
            // not "---", even for an index no case handles.
            double tempValue = Double.parseDouble(tempFetalAge[3]);
            // Each index writes its own slot. 20 → AC (slot 0), 21 → HC (slot 3), 22 → FL (slot
            // 2), 23 → BPD (slot 1). The slots match the letter order A, B, F, H.
            switch (measureIndex) {
                case 20:
                    txvOBACAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBACVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBACEDD.setText(tempFetalAge[4]);
                    // A value outside this range is stored as -1.0 so the letter loop below leaves
                    // it out of the weight estimate, while its age still counts toward the
                    // average.
                    if (tempValue >= 4.6 && tempValue <= 38.1) {
                        OBValueArrayList.set(0, tempValue);
                    } else {
                        OBValueArrayList.set(0, -1.0);
                    }
                    break;
                case 21:
                    txvOBHCAge.setText(tempFetalAge[1]);
                    ageArrayList.set(3, tempFetalAge[2]);
                    txvOBHCVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBHCEDD.setText(tempFetalAge[4]);
                    if (tempValue >= 6.8 && tempValue <= 36.0) {
                        OBValueArrayList.set(3, tempValue);
                    } else {
                        OBValueArrayList.set(3, -1.0);
                    }
                    break;
                case 22:
                    txvOBFLAge.setText(tempFetalAge[1]);
                    ageArrayList.set(2, tempFetalAge[2]);
                    txvOBFLVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBFLEDD.setText(tempFetalAge[4]);
                    if (tempValue >= 0.7 && tempValue <= 8.3) {
                        OBValueArrayList.set(2, tempValue);
                    } else {
                        OBValueArrayList.set(2, -1.0);
                    }
                    break;
                case 23:
                    txvOBBPDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBBPDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBBPDEDD.setText(tempFetalAge[4]);
                    if (tempValue >= 1.7 && tempValue <= 10.2) {
                        OBValueArrayList.set(1, tempValue);
                    } else {
                        OBValueArrayList.set(1, -1.0);
                    }
                    break;
                default:
                    break;
            }
        }
        // This is set when any of the extra bone or cerebellum measurements is present.
        boolean checkMicroSimple = false;
        String[] tempTCDFetalAge = mImageView.getTCDFetalAge();
        if (!tempTCDFetalAge[0].equals("---")) {
            txvOBTCDAge.setText(tempTCDFetalAge[1]);
            txvOBTCDVal.setText(setTableValueColor(tempTCDFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBTCDEDD.setText(tempTCDFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempTLFetalAge = mImageView.getTLFetalAge();
        if (!tempTLFetalAge[0].equals("---")) {
            txvOBTLAge.setText(tempTLFetalAge[1]);
            txvOBTLVal.setText(setTableValueColor(tempTLFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBTLEDD.setText(tempTLFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempFIBFetalAge = mImageView.getFIBFetalAge();
        if (!tempFIBFetalAge[0].equals("---")) {
            txvOBFIBAge.setText(tempFIBFetalAge[1]);
            txvOBFIBVal.setText(setTableValueColor(tempFIBFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBFIBEDD.setText(tempFIBFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempHLFetalAge = mImageView.getHLFetalAge();
        if (!tempHLFetalAge[0].equals("---")) {
            txvOBHLAge.setText(tempHLFetalAge[1]);
            txvOBHLVal.setText(setTableValueColor(tempHLFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBHLEDD.setText(tempHLFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempRADFetalAge = mImageView.getRADFetalAge();
        if (!tempRADFetalAge[0].equals("---")) {
            txvOBRADAge.setText(tempRADFetalAge[1]);
            txvOBRADVal.setText(setTableValueColor(tempRADFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBRADEDD.setText(tempRADFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempULFetalAge = mImageView.getULFetalAge();
        if (!tempULFetalAge[0].equals("---")) {
            txvOBULAge.setText(tempULFetalAge[1]);
            txvOBULVal.setText(setTableValueColor(tempULFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBULEDD.setText(tempULFetalAge[4]);
            checkMicroSimple = true;
        }
        // When any of TCD, TL, FIB, HL, RAD or UL has a result, the average age and the weight
        // label are not refreshed.
        if (!checkMicroSimple) {
            // Mean of the measured ages, in weeks
            double avgMSS = 0;
            int avgCount = 0;
            for (int i = 0; i < ageArrayList.size(); i++) {
                if (!ageArrayList.get(i).equals("---")) {
                    avgCount++;
                    avgMSS += Double.parseDouble(ageArrayList.get(i));
                }
            }
            // With no age set, avgCount is 0 and this is NaN; floor and ceil keep NaN and the int
            // casts turn it into 0, so the label reads "0W 0D".
            double avgWeek = avgMSS / avgCount;
            int weeks = (int) Math.floor(avgWeek);
            // Part weeks become whole days, rounded up. For example, 20.5 gives 20W and ceil(3.5)
            // = 4D; 20.9 gives ceil(6.3) = 7, which the next check carries into 21W 0D.
            int days = (int) Math.ceil((avgWeek - Math.floor(avgWeek)) * 7.0);
            if (days == 7) {
                weeks++;
                days = 0;
            }
            txvOBGAAUA.setText(weeks + "W " + days + "D");
            // Letters of the measurements with a valid value: A=AC, B=BPD, F=FL, H=HC
            String checkText = "";
            // The letters follow slot order, so the text is always a subsequence of "ABFH", such
            // as "AFH".
            for (int i = 0; i < OBValueArrayList.size(); i++) {
                if (OBValueArrayList.get(i) >= 0.0) {
                    switch (i) {
                        case 0:
                            checkText += "A";
                            break;
                        case 1:
                            checkText += "B";
                            break;
                        case 2:
                            checkText += "F";
                            break;
                        case 3:
                            checkText += "H";
                            break;
                        default:
                            break;
                    }
                }
            }
            // The label shows "---" when no combination fits the measured letters.
            String weightText = "---";
            for (int i = 0; i < OBValueCombArrayList.length; i++) {
                // A combination with more letters than were measured can never match, so it is
                // skipped.
                if (OBValueCombArrayList[i].length() > checkText.length()) {
                    continue;
                }
                // "ABH" is accepted at the first combination no longer than three letters, whether
                // or not it appears in the list.
                if (checkText.equals(OBValueCombArrayList[i]) || checkText.equals("ABH")) {
                    // Locale.ENGLISH keeps a dot as the decimal separator on every device locale.
                    String strDouble = String.format(Locale.ENGLISH, "%.1f", calculateEFW(checkText, OBValueArrayList));
                    weightText = strDouble + "  g";
                    break;
                }
            }
            txvOBWeight.setText(weightText);
        }
    }

    /**
     * Refreshes the early OB table: CRL writes slot 0 and GS writes slot 1. The average age in
     * weeks is recomputed on every call, even when no new measurement arrived.
     */
    private void setEarlyFetalAge() {
        if (!Probe.mUIFeature.isOBEarly())
            return;
        String[] tempFetalAge = mImageView.getEarlyFetalAge();
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            switch (measureIndex) {
                case 24:
                    txvOBCRLAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBCRLVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCRLEDD.setText(tempFetalAge[4]);
                    break;
                case 25:
                    txvOBGSAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBGSVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBGSEDD.setText(tempFetalAge[4]);
                    break;
                default:
                    break;
            }
        }
        double avgMSS = 0;
        int avgCount = 0;
        for (int i = 0; i < ageArrayList.size(); i++) {
            if (!ageArrayList.get(i).equals("---")) {
                avgCount++;
                avgMSS += Double.parseDouble(ageArrayList.get(i));
            }
        }
        // Same week/day split as mid/late, so 8.3 weeks shows as 8W 3D, since 0.3 × 7 = 2.1 rounds
        // up to 3.
        double avgWeek = avgMSS / avgCount;
        int weeks = (int) Math.floor(avgWeek);
        int days = (int) Math.ceil((avgWeek - Math.floor(avgWeek)) * 7.0);
        if (days == 7) {
            weeks++;
            days = 0;
        }
        txvOBGAAUA.setText(weeks + "W " + days + "D");
    }

    /**
     * Refreshes the canine table. GS writes slot 1, CRL slot 0, HD slot 2, BD slot 3, and 61
     * writes both HD and BD.
     */
    private void setCanineFetalAge() {
        if (!Probe.mUIFeature.isOBCanine())
            return;
        String[] tempFetalAge = mImageView.getCanineFetalAge();
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            switch (measureIndex) {
                case 57:
                    txvOBCanineGSAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBCanineGSVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineGSEDD.setText(tempFetalAge[4]);
                    break;
                case 58:
                    txvOBCanineCRLAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBCanineCRLVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineCRLEDD.setText(tempFetalAge[4]);
                    break;
                case 59:
                    txvOBCanineHDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(2, tempFetalAge[2]);
                    txvOBCanineHDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineHDEDD.setText(tempFetalAge[4]);
                    break;
                case 60:
                    txvOBCanineBDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(3, tempFetalAge[2]);
                    txvOBCanineBDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineBDEDD.setText(tempFetalAge[4]);
                    break;
                case 61:
                    // HD and BD measured together: HD in entries 1-4, BD in entries 6-9
                    txvOBCanineHDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(2, tempFetalAge[2]);
                    txvOBCanineHDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineHDEDD.setText(tempFetalAge[4]);
                    txvOBCanineBDAge.setText(tempFetalAge[6]);
                    ageArrayList.set(3, tempFetalAge[7]);
                    txvOBCanineBDVal.setText(setTableValueColor(tempFetalAge[8], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineBDEDD.setText(tempFetalAge[9]);
                    break;
                default:
                    break;
            }
        }
        double avgMSS = 0;
        int avgCount = 0;
        for (int i = 0; i < ageArrayList.size(); i++) {
            if (!ageArrayList.get(i).equals("---")) {
                avgCount++;
                avgMSS += Double.parseDouble(ageArrayList.get(i));
            }
        }
        // Canine ages are averaged in days, not weeks. For example, a mean of 45.6 rounds to 46,
        // which is 6W 4D. With no age set, the mean is NaN, Math.round gives 0, and the label
        // reads "0W 0D".
        int totalDays = (int) Math.round(avgMSS / avgCount);
        int weeks = totalDays / 7;
        int days = totalDays % 7;
        txvOBGAAUA.setText(weeks + "W " + days + "D");
    }

    /**
     * Refreshes the feline table: HD writes slot 0 and BD writes slot 1. Ages here are in days.
     */
    private void setFelineFetalAge() {
        if (!Probe.mUIFeature.isOBFeline())
            return;
        String[] tempFetalAge = mImageView.getFelineFetalAge();
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            switch (measureIndex) {
                case 62:
                    txvOBFelineHDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBFelineHDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBFelineHDEDD.setText(tempFetalAge[4]);
                    break;
                case 63:
                    txvOBFelineBDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBFelineBDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBFelineBDEDD.setText(tempFetalAge[4]);
                    break;
                default:
                    break;
            }
        }
        double avgMSS = 0;
        int avgCount = 0;
        for (int i = 0; i < ageArrayList.size(); i++) {
            if (!ageArrayList.get(i).equals("---")) {
                avgCount++;
                avgMSS += Double.parseDouble(ageArrayList.get(i));
            }
        }
        // Feline ages are averaged in days. For example, a mean of 30.4 rounds to 30, which is 4W
        // 2D.
        int totalDays = (int) Math.round(avgMSS / avgCount);
        int weeks = totalDays / 7;
        int days = totalDays % 7;
        txvOBGAAUA.setText(weeks + "W " + days + "D");
    }
}
