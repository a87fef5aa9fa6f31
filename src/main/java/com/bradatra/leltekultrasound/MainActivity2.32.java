package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.OBQ1ToQ4View;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;

/**
 * The activity is the single listener for probe scan, info and USB events, the image views'
 * callbacks, the measure popup, the TGC seek bar and the body-mark rotation, so all of these
 * arrive on this one instance.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private AlertDialog OBInputAlert;


    private LinearLayout lytOBSummaryTableInput;


    private LinearLayout lytOBSummaryTableOthers;

    //OB table---start---
    private LinearLayout lytOBCRLAge;
    private LinearLayout lytOBGSAge;
    private LinearLayout lytOBACAge;
    private LinearLayout lytOBHCAge;
    private LinearLayout lytOBBPDAge;
    private LinearLayout lytOBFLAge;
    private LinearLayout lytOBCanineCRLAge;
    private LinearLayout lytOBCanineGSAge;
    private LinearLayout lytOBCanineHDAge;
    private LinearLayout lytOBCanineBDAge;
    private LinearLayout lytOBFelineHDAge;
    private LinearLayout lytOBFelineBDAge;
    private LinearLayout lytOBBovineBPDAge;
    private LinearLayout lytOBBovineCRLAge;
    private LinearLayout lytOBOvineBPDAge;
    private LinearLayout lytOBOvineCRLAge;
    private LinearLayout lytOBPorcineBPDAge;
    private LinearLayout lytOBPorcineCRLAge;
    private LinearLayout lytOBEquineCDAge;
    private LinearLayout lytOBEquineEODAge;
    private LinearLayout lytOBTCDAge;
    private LinearLayout lytOBTLAge;
    private LinearLayout lytOBFIBAge;
    private LinearLayout lytOBHLAge;
    private LinearLayout lytOBRADAge;
    private LinearLayout lytOBULAge;
    private LinearLayout lytOBWeight;


    private TextView txvOBCRLAge;
    private TextView txvOBGSAge;
    private TextView txvOBACAge;
    private TextView txvOBHCAge;
    private TextView txvOBBPDAge;
    private TextView txvOBFLAge;
    private TextView txvOBCanineCRLAge;
    private TextView txvOBCanineGSAge;
    private TextView txvOBCanineHDAge;
    private TextView txvOBCanineBDAge;
    private TextView txvOBFelineHDAge;
    private TextView txvOBFelineBDAge;
    private TextView txvOBBovineBPDAge;
    private TextView txvOBBovineCRLAge;
    private TextView txvOBOvineBPDAge;
    private TextView txvOBOvineCRLAge;
    private TextView txvOBPorcineBPDAge;
    private TextView txvOBPorcineCRLAge;
    private TextView txvOBEquineCDAge;
    private TextView txvOBEquineEODAge;
    private TextView txvOBTCDAge;
    private TextView txvOBTLAge;
    private TextView txvOBFIBAge;
    private TextView txvOBHLAge;
    private TextView txvOBRADAge;
    private TextView txvOBULAge;

    private TextView txvOBCRLVal;
    private TextView txvOBGSVal;
    private TextView txvOBACVal;
    private TextView txvOBHCVal;
    private TextView txvOBBPDVal;
    private TextView txvOBFLVal;
    private TextView txvOBWeight;
    private TextView txvOBCanineCRLVal;
    private TextView txvOBCanineGSVal;
    private TextView txvOBFelineHDVal;
    private TextView txvOBFelineBDVal;
    private TextView txvOBBovineBPDVal;
    private TextView txvOBBovineCRLVal;
    private TextView txvOBOvineBPDVal;
    private TextView txvOBOvineCRLVal;
    private TextView txvOBPorcineBPDVal;
    private TextView txvOBPorcineCRLVal;
    private TextView txvOBEquineCDVal;
    private TextView txvOBEquineEODVal;
    private TextView txvOBTCDVal;
    private TextView txvOBTLVal;
    private TextView txvOBFIBVal;
    private TextView txvOBHLVal;
    private TextView txvOBRADVal;
    private TextView txvOBULVal;

    private TextView txvOBLMPVal;
    private TextView txvOBDOCVal;
    private TextView txvOBEDDVal;
    private TextView txvOBCanineCRLEDD;
    private TextView txvOBCanineGSEDD;
    private TextView txvOBFelineHDEDD;
    private TextView txvOBFelineBDEDD;
    private TextView txvOBBovineBPDEDD;
    private TextView txvOBBovineCRLEDD;
    private TextView txvOBOvineBPDEDD;
    private TextView txvOBOvineCRLEDD;
    private TextView txvOBPorcineBPDEDD;
    private TextView txvOBPorcineCRLEDD;
    private TextView txvOBEquineCDEDD;
    private TextView txvOBEquineEODEDD;

    private TextView txvOBTCDEDD;
    private TextView txvOBTLEDD;
    private TextView txvOBFIBEDD;
    private TextView txvOBHLEDD;
    private TextView txvOBRADEDD;
    private TextView txvOBULEDD;

    private TextView txvOBCRLEDD;
    private TextView txvOBGSEDD;
    private TextView txvOBACEDD;
    private TextView txvOBHCEDD;
    private TextView txvOBBPDEDD;
    private TextView txvOBFLEDD;
    private TextView txvOBGAVal;
    private TextView txvOBGAAUA;
    //OB table---end---

    private ArrayList<String> ageArrayList;


    /**
     * Resets the OB summary table for the OB mode that Probe.mUIFeature reports. Every age row is
     * hidden first, then only the current mode's rows are shown again. If no mode matches, every
     * row stays hidden and no values or lists are reset.
     */
    private void initOBSetting(int Exam){
        //init table part
        lytOBSummaryTableInput.setVisibility(View.GONE);
        lytOBSummaryTableOthers.setVisibility(View.GONE);
        lytOBCRLAge.setVisibility(View.GONE);
        lytOBGSAge.setVisibility(View.GONE);
        lytOBACAge.setVisibility(View.GONE);
        lytOBHCAge.setVisibility(View.GONE);
        lytOBBPDAge.setVisibility(View.GONE);
        lytOBFLAge.setVisibility(View.GONE);
        lytOBCanineCRLAge.setVisibility(View.GONE);
        lytOBCanineGSAge.setVisibility(View.GONE);
        lytOBCanineHDAge.setVisibility(View.GONE);
        lytOBCanineBDAge.setVisibility(View.GONE);
        lytOBFelineHDAge.setVisibility(View.GONE);
        lytOBFelineBDAge.setVisibility(View.GONE);
        lytOBBovineBPDAge.setVisibility(View.GONE);
        lytOBBovineCRLAge.setVisibility(View.GONE);
        lytOBOvineBPDAge.setVisibility(View.GONE);
        lytOBOvineCRLAge.setVisibility(View.GONE);
        lytOBPorcineBPDAge.setVisibility(View.GONE);
        lytOBPorcineCRLAge.setVisibility(View.GONE);
        lytOBEquineCDAge.setVisibility(View.GONE);
        lytOBEquineEODAge.setVisibility(View.GONE);
        lytOBTCDAge.setVisibility(View.GONE);
        lytOBTLAge.setVisibility(View.GONE);
        lytOBFIBAge.setVisibility(View.GONE);
        lytOBHLAge.setVisibility(View.GONE);
        lytOBRADAge.setVisibility(View.GONE);
        lytOBULAge.setVisibility(View.GONE);


        // The checks run in order and the first match wins, so only one mode's rows become
        // visible.
        if(Probe.mUIFeature.isOBEarly()){

            lytOBSummaryTableInput.setVisibility(View.VISIBLE);

            //set crl/gs table visible
            lytOBCRLAge.setVisibility(View.VISIBLE);
            lytOBGSAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value initialize
            txvOBCRLAge.setText("---");
            txvOBGSAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBCRLVal.setText("---");
            txvOBGSVal.setText("---");
            txvOBCRLEDD.setText("---");
            txvOBGSEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");

            //set edd date initialize
            txvOBLMPVal.setText(getString(R.string.ob_date_from));
            txvOBDOCVal.setText(getString(R.string.ob_date_from));
            txvOBEDDVal.setText(getString(R.string.ob_date_from));
            txvOBGAVal.setText("---");

        }else if(Probe.mUIFeature.isOBMidLate()){

            lytOBSummaryTableInput.setVisibility(View.VISIBLE);
            lytOBSummaryTableOthers.setVisibility(View.VISIBLE);

            // Mid-late shows four main rows here plus the six extra rows below, but its age list
            // holds only four slots.
            lytOBACAge.setVisibility(View.VISIBLE);
            lytOBHCAge.setVisibility(View.VISIBLE);
            lytOBBPDAge.setVisibility(View.VISIBLE);
            lytOBFLAge.setVisibility(View.VISIBLE);

            //set serial number/weight visible
            lytOBWeight.setVisibility(View.VISIBLE);

            lytOBTCDAge.setVisibility(View.VISIBLE);
            lytOBTLAge.setVisibility(View.VISIBLE);
            lytOBFIBAge.setVisibility(View.VISIBLE);
            lytOBHLAge.setVisibility(View.VISIBLE);
            lytOBRADAge.setVisibility(View.VISIBLE);
            lytOBULAge.setVisibility(View.VISIBLE);

            //set each value initialize
            txvOBACAge.setText("---");
            txvOBHCAge.setText("---");
            txvOBFLAge.setText("---");
            txvOBBPDAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBACVal.setText("---");
            txvOBHCVal.setText("---");
            txvOBFLVal.setText("---");
            txvOBBPDVal.setText("---");
            txvOBWeight.setText("---");
            txvOBACEDD.setText("---");
            txvOBHCEDD.setText("---");
            txvOBFLEDD.setText("---");
            txvOBBPDEDD.setText("---");


            txvOBTCDAge.setText("---");
            txvOBTLAge.setText("---");
            txvOBFIBAge.setText("---");
            txvOBHLAge.setText("---");
            txvOBRADAge.setText("---");
            txvOBULAge.setText("---");

            txvOBTCDVal.setText("---");
            txvOBTLVal.setText("---");
            txvOBFIBVal.setText("---");
            txvOBHLVal.setText("---");
            txvOBRADVal.setText("---");
            txvOBULVal.setText("---");
            txvOBTCDEDD.setText("---");
            txvOBTLEDD.setText("---");
            txvOBFIBEDD.setText("---");
            txvOBHLEDD.setText("---");
            txvOBRADEDD.setText("---");
            txvOBULEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");


            //set array OBValue initialize
            OBValueArrayList.clear();
            OBValueArrayList.add(-1D);
            OBValueArrayList.add(-1D);
            OBValueArrayList.add(-1D);
            OBValueArrayList.add(-1D);


            //set edd date initialize
            txvOBLMPVal.setText(getString(R.string.ob_date_from));
            txvOBDOCVal.setText(getString(R.string.ob_date_from));
            txvOBEDDVal.setText(getString(R.string.ob_date_from));
            txvOBGAVal.setText("---");

            // These are static fields, so zeroing them here clears the values shared by every
            // OBQ1ToQ4View. The numeric distances reset to 0 and their display strings to "0.0".
            OBQ1ToQ4View.distanceQ1 = 0;
            OBQ1ToQ4View.distanceQ2 = 0;
            OBQ1ToQ4View.distanceQ3 = 0;
            OBQ1ToQ4View.distanceQ4 = 0;
            OBQ1ToQ4View.distanceValueQ1 = "0.0";
            OBQ1ToQ4View.distanceValueQ2 = "0.0";
            OBQ1ToQ4View.distanceValueQ3 = "0.0";
            OBQ1ToQ4View.distanceValueQ4 = "0.0";

        }else if(Probe.mUIFeature.isOBCanine()){

            //set canine crl/gs/hd/bd visible
            lytOBCanineCRLAge.setVisibility(View.VISIBLE);
            lytOBCanineGSAge.setVisibility(View.VISIBLE);
            lytOBCanineHDAge.setVisibility(View.VISIBLE);
            lytOBCanineBDAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBCanineCRLAge.setText("---");
            txvOBCanineGSAge.setText("---");
            txvOBCanineHDAge.setText("---");
            txvOBCanineBDAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBCanineCRLVal.setText("---");
            txvOBCanineGSVal.setText("---");
            txvOBCanineHDAge.setText("---");
            txvOBCanineBDAge.setText("---");

            txvOBCanineCRLEDD.setText("---");
            txvOBCanineGSEDD.setText("---");
            txvOBCanineHDAge.setText("---");
            txvOBCanineBDAge.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");


        }else if(Probe.mUIFeature.isOBFeline()){

            //set feline hd/bd table visible
            lytOBFelineHDAge.setVisibility(View.VISIBLE);
            lytOBFelineBDAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBFelineHDAge.setText("---");
            txvOBFelineBDAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBFelineHDVal.setText("---");
            txvOBFelineBDVal.setText("---");

            txvOBFelineHDEDD.setText("---");
            txvOBFelineBDEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");

        }else if(Probe.mUIFeature.isOBBovine()){

            //set bovine bpd/crl table visible
            lytOBBovineBPDAge.setVisibility(View.VISIBLE);
            lytOBBovineCRLAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBBovineBPDAge.setText("---");
            txvOBBovineCRLAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBBovineBPDVal.setText("---");
            txvOBBovineCRLVal.setText("---");

            txvOBBovineBPDEDD.setText("---");
            txvOBBovineCRLEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");



        }else if(Probe.mUIFeature.isOBOvine()){

            //set ovine bpd/crl table visible
            lytOBOvineBPDAge.setVisibility(View.VISIBLE);
            lytOBOvineCRLAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBOvineBPDAge.setText("---");
            txvOBOvineCRLAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBOvineBPDVal.setText("---");
            txvOBOvineCRLVal.setText("---");

            txvOBOvineBPDEDD.setText("---");
            txvOBOvineCRLEDD.setText("---");


            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");


        }else if(Probe.mUIFeature.isOBPorcine()){

            //set porcine bpd/crl table visible
            lytOBPorcineBPDAge.setVisibility(View.VISIBLE);
            lytOBPorcineCRLAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBPorcineBPDAge.setText("---");
            txvOBPorcineCRLAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBPorcineBPDVal.setText("---");
            txvOBPorcineCRLVal.setText("---");

            txvOBPorcineBPDEDD.setText("---");
            txvOBPorcineCRLEDD.setText("---");


            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");



        }else if(Probe.mUIFeature.isOBEquine()){

            //set equine table visible
            lytOBEquineCDAge.setVisibility(View.VISIBLE);
            lytOBEquineEODAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBEquineCDAge.setText("---");
            txvOBEquineEODAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBEquineCDVal.setText("---");
            txvOBEquineEODVal.setText("---");

            txvOBEquineCDEDD.setText("---");
            txvOBEquineEODEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");


        }

    }




    /**
     * Shows or hides the LMP/EDD date dialog and switches the calendar icon to match.
     */
    private void showOBInputDialog(boolean isShown){

        if(isShown){

            // lytOBInput is cleared whenever the dialog closes through confirm or cancel. Each
            // opening therefore inflates a fresh panel, with LMP preselected and the date fields
            // empty.
            if (lytOBInput == null) {
                initOBInputDialog();
            }

            // A new AlertDialog is built on every show. Because it is not cancelable, back or an
            // outside tap cannot close it. Only confirm and cancel can, and those keep the icon
            // and lytOBInput in step.
            OBInputAlert = new AlertDialog.Builder(this)
                    .setView(mOBCalendarPanel)
                    .setCancelable(false)
                    .create();
            OBInputAlert.show();
            // The transparent window background leaves only the inflated panel's own drawing
            // visible, without the default dialog frame.
            OBInputAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            // The pressed icon marks the dialog as open. The hide branch restores the normal icon.
            imgCalendarPortrait.setImageResource(R.drawable.icon_lmp_edd_btn_press);

        }else{

            // Hiding does nothing once lytOBInput is null. Callers must therefore call this before
            // clearing lytOBInput, or the dialog would stay on screen.
            if(lytOBInput != null){
                if(OBInputAlert != null && OBInputAlert.isShowing()){
                    OBInputAlert.dismiss();
                    imgCalendarPortrait.setImageResource(R.drawable.icon_lmp_edd_btn);
                }
            }
        }
    }


    /**
     * Inflates the date panel, wires the LMP/EDD choice, and sets up the confirm and cancel
     * buttons. It runs again for every opening because lytOBInput is cleared on close.
     */
    private void initOBInputDialog(){

        mOBCalendarPanel = getLayoutInflater().inflate(R.layout.ob_input, null);
        lytOBInput = mOBCalendarPanel.findViewById(R.id.ob_input_dialog);

        //radio group
        radioGroupOB = mOBCalendarPanel.findViewById(R.id.radioGroupOB);
        radioGroupBtnLMP = mOBCalendarPanel.findViewById(R.id.radioGroupBtnLMP);
        radioGroupBtnEDD = mOBCalendarPanel.findViewById(R.id.radioGroupBtnEDD);

        // LMP is the default choice. choiceOBId mirrors the checked button, and the confirm
        // handler reads that field instead of querying the group.
        radioGroupOB.check(radioGroupBtnLMP.getId());
        choiceOBId = radioGroupBtnLMP.getId();
        // The selected option uses grey_100 and the other uses grey_200. At start only LMP is
        // recoloured, so EDD keeps its layout colour until the first change.
        radioGroupBtnLMP.setTextColor(getResources().getColor(R.color.grey_100));


        radioGroupOB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Checked IDs other than the two buttons leave choiceOBId and both colours
                // unchanged.
                if(checkedId == radioGroupBtnLMP.getId()){
                    choiceOBId = radioGroupBtnLMP.getId();
                    radioGroupBtnLMP.setTextColor(getResources().getColor(R.color.grey_100));
                    radioGroupBtnEDD.setTextColor(getResources().getColor(R.color.grey_200));
                }else if(checkedId == radioGroupBtnEDD.getId()){
                    choiceOBId = radioGroupBtnEDD.getId();
                    radioGroupBtnLMP.setTextColor(getResources().getColor(R.color.grey_200));
                    radioGroupBtnEDD.setTextColor(getResources().getColor(R.color.grey_100));
                }
            }
        });

        edtOBMonth = mOBCalendarPanel.findViewById(R.id.edtOBMonth);
        edtOBDay = mOBCalendarPanel.findViewById(R.id.edtOBDay);
        edtOBYear = mOBCalendarPanel.findViewById(R.id.edtOBYear);


        btnOBConfirm = mOBCalendarPanel.findViewById(R.id.ob_input_confirm);
        btnOBConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String month = edtOBMonth.getText().toString();
                String day = edtOBDay.getText().toString();
                String year = edtOBYear.getText().toString();

                // The raw field texts are joined with "/" and no padding or trimming. Empty fields
                // therefore give "//", and isLegitimate must reject that and any other malformed
                // form.
                String LMPorEDDdate = month + "/" + day + "/" + year;

                // If validation fails, the dialog stays open with the entered text, and no OB
                // state changes.
                if(isLegitimate(LMPorEDDdate, choiceOBId)){
                    if(choiceOBId == radioGroupBtnLMP.getId()){
                        // The date is stored first, then the summary table is shown, and only
                        // after that is OBTableOn raised.
                        setOBLMPEDD(radioGroupBtnLMP.getId(), LMPorEDDdate);
                        showOBSummaryTable(true);
                        OBTableOn = true;
                    }else if(choiceOBId == radioGroupBtnEDD.getId()){
                        setOBLMPEDD(radioGroupBtnEDD.getId(), LMPorEDDdate);
                        showOBSummaryTable(true);
                        OBTableOn = true;
                    }else{
                        // When neither option matches, a toast appears, but the dialog is still
                        // closed below.
                        showToast(getString(R.string.ob_input_no_choice));
                    }

                    // The dialog is dismissed before lytOBInput is cleared, because the hide path
                    // skips dismissal once it is null.
                    showOBInputDialog(false);
                    ((ViewGroup)mOBCalendarPanel).removeView(lytOBInput);
                    lytOBInput = null;
                }
            }
        });

        btnOBCancel = mOBCalendarPanel.findViewById(R.id.ob_input_cancel);
        btnOBCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without storing anything. It uses the same
                // dismiss-then-clear order as confirm, so the next opening starts from a fresh
                // panel.
                showOBInputDialog(false);
                ((ViewGroup)mOBCalendarPanel).removeView(lytOBInput);
                lytOBInput = null;
            }

        });

    }


}
