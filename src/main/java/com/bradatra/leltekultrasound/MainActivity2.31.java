package com.bradatra.leltekultrasound;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;

/*
 * This file is an excerpt of a larger class. It holds the fields for the obstetric
 * summary table and the code that builds and wires that table's views. The members
 * below are declared in other parts of the class and are used by this code:
 *   private TextView txvOBRADVal
 *   private TextView txvOBTCDAge
 *   private TextView txvOBTCDEDD
 *   private TextView txvOBTCDVal
 *   private TextView txvOBTLAge
 *   private TextView txvOBTLEDD
 *   private TextView txvOBTLVal
 *   private TextView txvOBULAge
 *   private TextView txvOBULEDD
 *   private TextView txvOBULVal
 *   private TextView txvOBWeight
 *   private boolean OBTableOn
 *   private void showOBSummaryTable(boolean z)
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {
    /**
     * Parent view that the summary table is inflated into. It must be set before
     * initOBSummaryTable runs.
     */
    private FrameLayout capturedArea;

    private LinearLayout lytOBSummaryTable;
    private LinearLayout lytOBSummaryTableContent;
    private LinearLayout lytOBSummaryTableInput, lytOBSummaryTableOthers;
    private TextView txvOBGAAUA;
    
    /**
     * Each measurement has a row layout that can be shown or hidden as a whole, plus Val, Age and
     * EDD cells in the matching TextView groups below. The weight row is the exception and has a
     * single txvOBWeight cell.
     */
    private LinearLayout lytOBCRLAge, lytOBGSAge, lytOBBPDAge, lytOBHCAge, lytOBACAge, lytOBFLAge, lytOBWeight;
    private TextView txvOBCRLVal, txvOBGSVal, txvOBBPDVal, txvOBHCVal, txvOBACVal, txvOBFLVal;
    private TextView txvOBCRLAge, txvOBGSAge, txvOBBPDAge, txvOBHCAge, txvOBACAge, txvOBFLAge;
    private TextView txvOBCRLEDD, txvOBGSEDD, txvOBBPDEDD, txvOBHCEDD, txvOBACEDD, txvOBFLEDD;
    
    private LinearLayout lytOBLMP, lytOBDOC, lytOBEDD, lytOBGA;
    private TextView txvOBLMPVal, txvOBDOCVal, txvOBEDDVal, txvOBGAVal;

    private LinearLayout lytOBCanineCRLAge, lytOBCanineGSAge, lytOBCanineHDAge, lytOBCanineBDAge, lytOBFelineHDAge, lytOBFelineBDAge;
    private TextView txvOBCanineCRLVal, txvOBCanineGSVal, txvOBCanineHDVal,txvOBCanineBDVal, txvOBFelineHDVal, txvOBFelineBDVal;
    private TextView txvOBCanineCRLAge, txvOBCanineGSAge, txvOBCanineHDAge,txvOBCanineBDAge, txvOBFelineHDAge, txvOBFelineBDAge;
    private TextView txvOBCanineCRLEDD, txvOBCanineGSEDD, txvOBCanineHDEDD,txvOBCanineBDEDD, txvOBFelineHDEDD, txvOBFelineBDEDD;
    private LinearLayout lytOBBovineBPDAge, lytOBBovineCRLAge, lytOBOvineBPDAge, lytOBOvineCRLAge, lytOBPorcineBPDAge, lytOBPorcineCRLAge, lytOBEquineCDAge, lytOBEquineEODAge;
    private TextView txvOBBovineBPDVal, txvOBBovineCRLVal, txvOBOvineBPDVal, txvOBOvineCRLVal, txvOBPorcineBPDVal, txvOBPorcineCRLVal, txvOBEquineCDVal, txvOBEquineEODVal;
    private TextView txvOBBovineBPDAge, txvOBBovineCRLAge, txvOBOvineBPDAge, txvOBOvineCRLAge, txvOBPorcineBPDAge, txvOBPorcineCRLAge, txvOBEquineCDAge, txvOBEquineEODAge;
    private TextView txvOBBovineBPDEDD, txvOBBovineCRLEDD, txvOBOvineBPDEDD, txvOBOvineCRLEDD, txvOBPorcineBPDEDD, txvOBPorcineCRLEDD, txvOBEquineCDEDD, txvOBEquineEODEDD;

    
    /**
     * Rows for the second group of measurements. Some of these rows have their Val, Age or EDD
     * cells in fields listed outside this block, and all of them are bound in initOBSummaryTable.
     */
    private LinearLayout lytOBTCDAge, lytOBTLAge, lytOBFIBAge, lytOBHLAge, lytOBRADAge, lytOBULAge;
    private TextView txvOBFIBVal, txvOBHLVal;
    private TextView txvOBFIBAge, txvOBHLAge, txvOBRADAge;
    private TextView txvOBFIBEDD, txvOBHLEDD, txvOBRADEDD;

    /**
     * Inflates the obstetric summary layout into capturedArea and binds every row and cell field
     * of the table. capturedArea must already be assigned. With a null root, inflate ignores
     * attachToRoot and the table would never be added to the screen. All table fields stay null
     * until this runs, so it must finish before anything writes to or shows the table.
     */
    private void initOBSummaryTable(){
        LayoutInflater inflater = getLayoutInflater();
        // With a non-null root and attachToRoot true, inflate returns the root itself, so
        // objectView is capturedArea and not the table's own root. Every lookup below therefore
        // searches all of capturedArea, and the ids used here must not appear anywhere else in
        // that tree. If this ran a second time, a second copy of the table would be added, and
        // findViewById would keep returning the first matching view.
        View objectView = inflater.inflate(R.layout.ob_summary, capturedArea, true);

        // A missing ob_summary_table id would throw here when setOnClickListener is called. For
        // the other ids, a missing view only leaves its field null, and the failure shows up later
        // wherever that field is first used.
        lytOBSummaryTable = (LinearLayout) objectView.findViewById(R.id.ob_summary_table);
        // Tapping anywhere on the table dismisses it. showOBSummaryTable(false) runs while
        // OBTableOn still holds its old value, and the flag is cleared only afterwards. Code
        // inside that call that reads the flag sees the table as still on.
        lytOBSummaryTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOBSummaryTable(false);
                OBTableOn = false;
            }
        });
        // The table starts hidden. GONE rather than INVISIBLE, so it takes no layout space inside
        // capturedArea until it is shown.
        lytOBSummaryTable.setVisibility(View.GONE);

        lytOBSummaryTableContent = (LinearLayout) objectView.findViewById(R.id.ob_summary_table_content);
        
        // Each cast assumes the layout declares that id with a compatible view type. A mismatch
        // throws ClassCastException while the table is being built.
        lytOBCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_crl);
        lytOBGSAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_gs);
        lytOBACAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ac);
        lytOBHCAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_hc);
        lytOBBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_bpd);
        lytOBFLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_fl);

        lytOBWeight = (LinearLayout) objectView.findViewById(R.id.ob_summary_weight);

        lytOBLMP = (LinearLayout) objectView.findViewById(R.id.ob_summary_lmp);
        lytOBDOC = (LinearLayout) objectView.findViewById(R.id.ob_summary_doc);
        lytOBEDD = (LinearLayout) objectView.findViewById(R.id.ob_summary_edd);
        lytOBGA = (LinearLayout) objectView.findViewById(R.id.ob_summary_ga);

        txvOBCRLVal = (TextView) objectView.findViewById(R.id.ob_crl_val);
        txvOBGSVal = (TextView) objectView.findViewById(R.id.ob_gs_val);
        txvOBACVal = (TextView) objectView.findViewById(R.id.ob_ac_val);
        txvOBHCVal = (TextView) objectView.findViewById(R.id.ob_hc_val);
        txvOBBPDVal = (TextView) objectView.findViewById(R.id.ob_bpd_val);
        txvOBFLVal = (TextView) objectView.findViewById(R.id.ob_fl_val);

        txvOBCRLAge = (TextView) objectView.findViewById(R.id.ob_crl_age);
        txvOBGSAge = (TextView) objectView.findViewById(R.id.ob_gs_age);
        txvOBACAge = (TextView) objectView.findViewById(R.id.ob_ac_age);
        txvOBHCAge = (TextView) objectView.findViewById(R.id.ob_hc_age);
        txvOBBPDAge = (TextView) objectView.findViewById(R.id.ob_bpd_age);
        txvOBFLAge = (TextView) objectView.findViewById(R.id.ob_fl_age);

        txvOBCRLEDD = (TextView) objectView.findViewById(R.id.ob_crl_edd);
        txvOBGSEDD = (TextView) objectView.findViewById(R.id.ob_gs_edd);
        txvOBACEDD = (TextView) objectView.findViewById(R.id.ob_ac_edd);
        txvOBHCEDD = (TextView) objectView.findViewById(R.id.ob_hc_edd);
        txvOBBPDEDD = (TextView) objectView.findViewById(R.id.ob_bpd_edd);
        txvOBFLEDD = (TextView) objectView.findViewById(R.id.ob_fl_edd);

        txvOBWeight = (TextView) objectView.findViewById(R.id.ob_weight);

        // This field is bound to ob_summary_age and not to a _val id. It follows a different id
        // pattern from the neighbouring LMP, EDD, DOC and GA value cells.
        txvOBGAAUA = (TextView) objectView.findViewById(R.id.ob_summary_age);
        txvOBLMPVal = (TextView) objectView.findViewById(R.id.ob_lmp_val);
        txvOBEDDVal = (TextView) objectView.findViewById(R.id.ob_edd_val);
        txvOBDOCVal = (TextView) objectView.findViewById(R.id.ob_doc_val);
        txvOBGAVal = (TextView) objectView.findViewById(R.id.ob_ga_val);
        
        // Container for the section that holds the LMP, DOC, EDD and GA rows bound above. It
        // allows that section to be toggled as one unit.
        lytOBSummaryTableInput = (LinearLayout) objectView.findViewById(R.id.ob_summary_input);

        // Species-specific rows follow the same pattern: one row layout, then Val, Age and EDD
        // cells bound in the same order in the three blocks after it.
        lytOBCanineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_crl);
        lytOBCanineGSAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_gs);
        lytOBCanineHDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_hd);
        lytOBCanineBDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_bd);
        lytOBFelineHDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_feline_hd);
        lytOBFelineBDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_feline_bd);
        lytOBBovineBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_bovine_bpd);
        lytOBBovineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_bovine_crl);
        lytOBOvineBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ovine_bpd);
        lytOBOvineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ovine_crl);
        lytOBPorcineBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_porcine_bpd);
        lytOBPorcineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_porcine_crl);
        lytOBEquineCDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_equine_cd);
        lytOBEquineEODAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_equine_eod);

        txvOBCanineCRLVal = (TextView) objectView.findViewById(R.id.ob_canine_crl_val);
        txvOBCanineGSVal = (TextView) objectView.findViewById(R.id.ob_canine_gs_val);
        txvOBCanineHDVal = (TextView) objectView.findViewById(R.id.ob_canine_hd_val);
        txvOBCanineBDVal = (TextView) objectView.findViewById(R.id.ob_canine_bd_val);
        txvOBFelineHDVal = (TextView) objectView.findViewById(R.id.ob_feline_hd_val);
        txvOBFelineBDVal = (TextView) objectView.findViewById(R.id.ob_feline_bd_val);
        txvOBBovineBPDVal = (TextView) objectView.findViewById(R.id.ob_bovine_bpd_val);
        txvOBBovineCRLVal = (TextView) objectView.findViewById(R.id.ob_bovine_crl_val);
        txvOBOvineBPDVal = (TextView) objectView.findViewById(R.id.ob_ovine_bpd_val);
        txvOBOvineCRLVal = (TextView) objectView.findViewById(R.id.ob_ovine_crl_val);
        txvOBPorcineBPDVal = (TextView) objectView.findViewById(R.id.ob_porcine_bpd_val);
        txvOBPorcineCRLVal = (TextView) objectView.findViewById(R.id.ob_porcine_crl_val);
        txvOBEquineCDVal = (TextView) objectView.findViewById(R.id.ob_equine_cd_val);
        txvOBEquineEODVal = (TextView) objectView.findViewById(R.id.ob_equine_eod_val);

        txvOBCanineCRLAge = (TextView) objectView.findViewById(R.id.ob_canine_crl_age);
        txvOBCanineGSAge = (TextView) objectView.findViewById(R.id.ob_canine_gs_age);
        txvOBCanineHDAge = (TextView) objectView.findViewById(R.id.ob_canine_hd_age);
        txvOBCanineBDAge = (TextView) objectView.findViewById(R.id.ob_canine_bd_age);
        txvOBFelineHDAge = (TextView) objectView.findViewById(R.id.ob_feline_hd_age);
        txvOBFelineBDAge = (TextView) objectView.findViewById(R.id.ob_feline_bd_age);
        txvOBBovineBPDAge = (TextView) objectView.findViewById(R.id.ob_bovine_bpd_age);
        txvOBBovineCRLAge = (TextView) objectView.findViewById(R.id.ob_bovine_crl_age);
        txvOBOvineBPDAge = (TextView) objectView.findViewById(R.id.ob_ovine_bpd_age);
        txvOBOvineCRLAge = (TextView) objectView.findViewById(R.id.ob_ovine_crl_age);
        txvOBPorcineBPDAge = (TextView) objectView.findViewById(R.id.ob_porcine_bpd_age);
        txvOBPorcineCRLAge = (TextView) objectView.findViewById(R.id.ob_porcine_crl_age);
        txvOBEquineCDAge = (TextView) objectView.findViewById(R.id.ob_equine_cd_age);
        txvOBEquineEODAge = (TextView) objectView.findViewById(R.id.ob_equine_eod_age);

        txvOBCanineCRLEDD = (TextView) objectView.findViewById(R.id.ob_canine_crl_edd);
        txvOBCanineGSEDD = (TextView) objectView.findViewById(R.id.ob_canine_gs_edd);
        txvOBCanineHDEDD = (TextView) objectView.findViewById(R.id.ob_canine_hd_edd);
        txvOBCanineBDEDD = (TextView) objectView.findViewById(R.id.ob_canine_bd_edd);
        txvOBFelineHDEDD = (TextView) objectView.findViewById(R.id.ob_feline_hd_edd);
        txvOBFelineBDEDD = (TextView) objectView.findViewById(R.id.ob_feline_bd_edd);
        txvOBBovineBPDEDD = (TextView) objectView.findViewById(R.id.ob_bovine_bpd_edd);
        txvOBBovineCRLEDD = (TextView) objectView.findViewById(R.id.ob_bovine_crl_edd);
        txvOBOvineBPDEDD = (TextView) objectView.findViewById(R.id.ob_ovine_bpd_edd);
        txvOBOvineCRLEDD = (TextView) objectView.findViewById(R.id.ob_ovine_crl_edd);
        txvOBPorcineBPDEDD = (TextView) objectView.findViewById(R.id.ob_porcine_bpd_edd);
        txvOBPorcineCRLEDD = (TextView) objectView.findViewById(R.id.ob_porcine_crl_edd);
        txvOBEquineCDEDD = (TextView) objectView.findViewById(R.id.ob_equine_cd_edd);
        txvOBEquineEODEDD = (TextView) objectView.findViewById(R.id.ob_equine_eod_edd);

        // Container for the TCD, TL, FIB, HL, RAD and UL rows bound next. It allows that section
        // to be toggled as one unit.
        lytOBSummaryTableOthers = (LinearLayout) objectView.findViewById(R.id.ob_summary_others);

        lytOBTCDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_tcd);
        lytOBTLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_tl);
        lytOBFIBAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_fib);
        lytOBHLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_hl);
        lytOBRADAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_rad);
        lytOBULAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ul);

        txvOBTCDVal = (TextView) objectView.findViewById(R.id.ob_tcd_val);
        txvOBTLVal = (TextView) objectView.findViewById(R.id.ob_tl_val);
        txvOBFIBVal = (TextView) objectView.findViewById(R.id.ob_fib_val);
        txvOBHLVal = (TextView) objectView.findViewById(R.id.ob_hl_val);
        txvOBRADVal = (TextView) objectView.findViewById(R.id.ob_rad_val);
        txvOBULVal = (TextView) objectView.findViewById(R.id.ob_ul_val);

        txvOBTCDAge = (TextView) objectView.findViewById(R.id.ob_tcd_age);
        txvOBTLAge = (TextView) objectView.findViewById(R.id.ob_tl_age);
        txvOBFIBAge = (TextView) objectView.findViewById(R.id.ob_fib_age);
        txvOBHLAge = (TextView) objectView.findViewById(R.id.ob_hl_age);
        txvOBRADAge = (TextView) objectView.findViewById(R.id.ob_rad_age);
        txvOBULAge = (TextView) objectView.findViewById(R.id.ob_ul_age);

        txvOBTCDEDD = (TextView) objectView.findViewById(R.id.ob_tcd_edd);
        txvOBTLEDD = (TextView) objectView.findViewById(R.id.ob_tl_edd);
        txvOBFIBEDD = (TextView) objectView.findViewById(R.id.ob_fib_edd);
        txvOBHLEDD = (TextView) objectView.findViewById(R.id.ob_hl_edd);
        txvOBRADEDD = (TextView) objectView.findViewById(R.id.ob_rad_edd);
        txvOBULEDD = (TextView) objectView.findViewById(R.id.ob_ul_edd);
    }
    
}
