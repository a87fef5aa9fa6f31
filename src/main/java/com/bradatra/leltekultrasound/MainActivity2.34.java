package com.bradatra.leltekultrasound;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.CardiacEntity;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.viewer.model.Probe;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback,
        Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {

    //BMODE
    private RelativeLayout activityBmode;

    // split screen
    private SeekBar seekBarDualScreenL;
    private SeekBar seekBarDualScreenR;
    boolean hideOtherUI_seekBarDualScreenR;
    boolean hideOtherUI_seekBarDualScreenL;

    // loop play
    private LinearLayout seekBarLoopsGroup;
    boolean hideOtherUI_seekBarLoopsGroup;

    // CardiacTable
    private View mCardiacPanel;
    private FrameLayout capturedArea;
    // Portrait cardiac table
    private LinearLayout lytCardiacSummaryTable;
    private LinearLayout lytCardiacSummaryTableContent;
    private LinearLayout lytCardiacSummaryTitle;
    private TextView txvCardiacHeightVal;
    private TextView txvCardiacWeightVal;
    private TextView txvCardiacHRVal;
    private TextView txvCardiacLengthEDVal;
    private TextView txvCardiacLengthESVal;
    private TextView txvCardiacSVVal;
    private TextView txvCardiacCOVal;
    private TextView txvCardiacAreaEDVal;
    private TextView txvCardiacAreaESVal;
    private TextView txvCardiacSIVal;
    private TextView txvCardiacEFVal;
    private TextView txvCardiacVolumeEDVal;
    private TextView txvCardiacVolumeESVal;
    private TextView txvCardiacCIVal;
    private LinearLayout lytCardiacEdit;

    private LinearLayout lytInfoPortrait;
    private ImageView imgMeasureInfoPortrait;

    // hip joint image
    private int hipJointIndex = -1;
    private View mHipJointPanel;
    private TextView txvHipJointLeft;
    private TextView txvHipJointRight;
    private FrameLayout frmHipJoint;

    // LVOT edit dialog
    private View mLVOTEditPanel;
    private FrameLayout frmLVOTEditDialog;
    private LinearLayout lytLVOTEditDialog;
    private EditText edtLVOTDiam;
    private TextView txvLVOTEditCancel;
    private TextView txvLVOTEditConfirm;

    // OB date input
    private RadioButton radioGroupBtnLMP;
    private EditText edtOBYear;
    private EditText edtOBMonth;
    private EditText edtOBDay;

    private UsImageView mImageView; // Bmode(US)
    private MImageView imgPWMode; // PWMode(US)
    private UsImageView usBladderImage1; // BladderMode

    private boolean CardiacTableOn; // display manually
    private boolean autoCardiacTableOn; // display automatically
    private boolean displayAIEFTable;

    /**
     * Rejects the input if any of the year, month or day fields is empty. The date string is
     * parsed strictly as MM/dd/yyyy, so an out-of-range day or month throws and is rejected. Only
     * the LMP choice rejects a date after now; other choices accept future dates.
     */
    private boolean isLegitimate(String date, int checkedId) {
        if (edtOBYear.getText().toString().isEmpty() ||
                edtOBMonth.getText().toString().isEmpty() ||
                edtOBDay.getText().toString().isEmpty()) {
            showToast(getString(R.string.ob_input_empty));
            return false;
        }

        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        try {
            sdf.setLenient(false);
            Date selectDate = sdf.parse(date);
            if ((checkedId == radioGroupBtnLMP.getId()) && selectDate.after(todayDate)) {
                showToast(getString(R.string.ob_input_not_exit) + date);
                return false;
            }else {
                return true;
            }

        } catch (Exception e) {
            showToast(getString(R.string.ob_input_not_exit) + date);
            return false;
        }
    }

    /**
     * The table is created lazily on its first show, with every value reset. Landscape centres it
     * at two thirds of the captured area, e.g. width 900 gives a table of 600 with a left margin
     * of 150. Portrait matches the info strip's width and raises the table by the strip's height
     * so the strip stays visible. Sizes come from getWidth/getHeight, which are 0 before the views
     * are laid out.
     */
    private void showCardiacSummaryTable(boolean isShow) {
        if (isShow) {
            if (lytCardiacSummaryTable == null) {
                initCardiacSummaryTable();
                initCardiacSetting(true);
            }
            lytCardiacSummaryTable.setVisibility(View.VISIBLE);
            int margin = 0;
            int tableWidth;
            int bottomMargin = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tableWidth = capturedArea.getWidth()*2/3;
                margin = (capturedArea.getWidth() - tableWidth)/2;
            } else {
                tableWidth = lytInfoPortrait.getWidth();
                bottomMargin = lytInfoPortrait.getHeight();
                margin = (capturedArea.getWidth() - tableWidth)/2;
            }
            // update width, bottom margin, determine layout
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) lytCardiacSummaryTableContent.getLayoutParams();
            param.width = tableWidth;
            param.bottomMargin = bottomMargin;
            param.leftMargin = margin;
            lytCardiacSummaryTableContent.setLayoutParams(param);

            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn_press);
        } else if (lytCardiacSummaryTable != null && lytCardiacSummaryTable != null) {
            lytCardiacSummaryTable.setVisibility(View.GONE);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
        }
    }

    private void initCardiacSummaryTable() {
        // With attachToRoot true the inflater returns capturedArea itself, so lookups below search
        // the whole captured area.
        mCardiacPanel = this.getLayoutInflater().inflate(R.layout.cardiac_summary, capturedArea, true);
        mCardiacPanel.measure(0, 0);

        lytCardiacSummaryTable = mCardiacPanel.findViewById(R.id.cardiac_summary_table);
        lytCardiacSummaryTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the table brings back the seek bars that were hidden while it was shown,
                // then clears the manual flag so automatic display can count it as closed.
                if (hideOtherUI_seekBarLoopsGroup == true)
                    seekBarLoopsGroup.setVisibility(View.VISIBLE);
                if (hideOtherUI_seekBarDualScreenR == true)
                    seekBarDualScreenR.setVisibility(View.VISIBLE);
                if (hideOtherUI_seekBarDualScreenL == true)
                    seekBarDualScreenL.setVisibility(View.VISIBLE);

                showCardiacSummaryTable(false);
                CardiacTableOn = false;
            }
        });
        lytCardiacSummaryTable.setVisibility(View.GONE);
        lytCardiacSummaryTableContent = mCardiacPanel.findViewById(R.id.cardiac_summary_table_content);
        lytCardiacSummaryTitle = mCardiacPanel.findViewById(R.id.cardiac_summary_title);
        txvCardiacHeightVal = mCardiacPanel.findViewById(R.id.cardiac_height);
        txvCardiacWeightVal = mCardiacPanel.findViewById(R.id.cardiac_weight);
        txvCardiacHRVal = mCardiacPanel.findViewById(R.id.cardiac_hr);
        txvCardiacLengthEDVal = mCardiacPanel.findViewById(R.id.cardiac_length_ed);
        txvCardiacLengthESVal = mCardiacPanel.findViewById(R.id.cardiac_length_es);
        txvCardiacSVVal = mCardiacPanel.findViewById(R.id.cardiac_sv);
        txvCardiacCOVal = mCardiacPanel.findViewById(R.id.cardiac_co);
        txvCardiacAreaEDVal = mCardiacPanel.findViewById(R.id.cardiac_area_ed);
        txvCardiacAreaESVal = mCardiacPanel.findViewById(R.id.cardiac_area_es);
        txvCardiacSIVal = mCardiacPanel.findViewById(R.id.cardiac_si);
        txvCardiacEFVal = mCardiacPanel.findViewById(R.id.cardiac_ef);
        txvCardiacVolumeEDVal = mCardiacPanel.findViewById(R.id.cardiac_volume_ed);
        txvCardiacVolumeESVal = mCardiacPanel.findViewById(R.id.cardiac_volume_es);
        txvCardiacCIVal = mCardiacPanel.findViewById(R.id.cardiac_ci);
        lytCardiacEdit = mCardiacPanel.findViewById(R.id.cardiac_edit);
        lytCardiacEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMVentricleEditDialog(true, false);
            }
        });

    }

    /**
     * initAll also clears height, weight and HR. Either way autoCardiacTableOn is set again, so
     * the next complete set of ED/ES lengths and areas reopens the table.
     */
    private void initCardiacSetting(boolean initAll) {
        if (initAll) {
            txvCardiacHeightVal.setText("---");
            txvCardiacWeightVal.setText("---");
            txvCardiacHRVal.setText("---");
        }
        autoCardiacTableOn = true;
        txvCardiacLengthEDVal.setText("---");
        txvCardiacLengthESVal.setText("---");
        txvCardiacAreaEDVal.setText("---");
        txvCardiacAreaESVal.setText("---");
        txvCardiacVolumeEDVal.setText("---");
        txvCardiacVolumeESVal.setText("---");
        txvCardiacSVVal.setText("---");
        txvCardiacCOVal.setText("---");
        txvCardiacSIVal.setText("---");
        txvCardiacEFVal.setText("---");
        txvCardiacCIVal.setText("---");

        // The image views' own cardiac values are reset together with the table so both stay in
        // step.
        mImageView.initCardiacEntityVal(initAll);
        usBladderImage1.initCardiacEntityVal(initAll);
    }

    @Override
    public void CardiacValue() {
        // Nothing to fill until the table has been created on its first show.
        if (lytCardiacSummaryTable != null) {
            // ED values use measure color 0, ES values use measure color 1
            txvCardiacLengthEDVal.setText(setTableValueColor(CardiacValue(CardiacEntity.EDLength),
                                            " " + getString(R.string.cardiac_distance_unit),
                                            MeasureColorManager.getInstance().getColorInt(0)));
            txvCardiacLengthESVal.setText(setTableValueColor(CardiacValue(CardiacEntity.ESLength),
                                            " " + getString(R.string.cardiac_distance_unit),
                                            MeasureColorManager.getInstance().getColorInt(1)));
            txvCardiacAreaEDVal.setText(setTableValueColor(CardiacValue(CardiacEntity.EDArea),
                                            " " + getString(R.string.cardiac_area_unit),
                                            MeasureColorManager.getInstance().getColorInt(0)));
            txvCardiacAreaESVal.setText(setTableValueColor(CardiacValue(CardiacEntity.ESArea),
                                            " " + getString(R.string.cardiac_area_unit),
                                            MeasureColorManager.getInstance().getColorInt(1)));
            txvCardiacVolumeEDVal.setText(setTableValueColor(CardiacValue(CardiacEntity.EDVolume),
                    " " + getString(R.string.cardiac_volume_unit),
                    MeasureColorManager.getInstance().getColorInt(0)));
            txvCardiacVolumeESVal.setText(setTableValueColor(CardiacValue(CardiacEntity.ESVolume),
                    " " + getString(R.string.cardiac_volume_unit),
                    MeasureColorManager.getInstance().getColorInt(1)));
            txvCardiacSVVal.setText(CardiacValue(CardiacEntity.SV) + " " + getString(R.string.cardiac_volume_unit));
            txvCardiacCOVal.setText(CardiacValue(CardiacEntity.CO) + " " + getString(R.string.cardiac_co_unit));
            txvCardiacSIVal.setText(CardiacValue(CardiacEntity.SI) + " " + getString(R.string.cardiac_si_unit));
            txvCardiacEFVal.setText(CardiacValueInteger(CardiacEntity.EF) + " " + getString(R.string.cardiac_ef_unit));
            txvCardiacCIVal.setText(CardiacValue(CardiacEntity.CI) + " " + getString(R.string.cardiac_ci_unit));
            // One-shot flag, cleared before the AI EF values are applied so they are applied only
            // once.
            if (displayAIEFTable) {
                displayAIEFTable = false;
                applyAI_EFD_EFS_CardiacTable();
            }
            // The table opens automatically only once per reset. It needs all four ED/ES lengths
            // and areas, and it does not open if the user already opened it by hand. It opens
            // through the info button's own click so the icon and state change with it.
            if (autoCardiacTableOn) {
                if (!CardiacValue(CardiacEntity.EDLength).equals("---") &&
                        !CardiacValue(CardiacEntity.ESLength).equals("---") &&
                        !CardiacValue(CardiacEntity.EDArea).equals("---") &&
                        !CardiacValue(CardiacEntity.ESArea).equals("---") ) {
                    autoCardiacTableOn = false;
                    if (!CardiacTableOn) {
                        imgMeasureInfoPortrait.performClick();
                    }
                }
            }
        }
    }

    @Override
    public void UpdateIVCValue() {
        usBladderImage1.setDisplayIVCValue();
    }

    /**
     * Zero, infinite and NaN show as "---", the same placeholder that CardiacValue() checks to
     * decide whether a measurement exists. Otherwise the value has two decimals with an English
     * locale, so the separator is always '.', e.g. 3.456 -> "3.46".
     */
    private String CardiacValue(double val) {
        if (val == 0 || Double.isInfinite(val) || Double.isNaN(val)) {
            return "---";
        } else {
            return String.format(Locale.ENGLISH, "%.2f", val);
        }
    }

    /**
     * EF is shown as a whole number, e.g. 57.5 -> "58". Zero, infinite and NaN give "---".
     */
    private String CardiacValueInteger(double val) {
        if (val == 0 || Double.isInfinite(val) || Double.isNaN(val)) {
            return "---";
        } else {
            return String.format(Locale.ENGLISH, "%.0f", val);
        }
    }

    @Override
    public void closeMVentricleDialog() {
        showMVentricleDialog(false);
    }

    @Override
    public void displayLVOTEditDialog() {
        showLVOTEditDialog(true);
    }

    /**
     * Hiding only changes visibility. The close handlers also remove and null the frame, which
     * sends the next show back through initialization.
     */
    private void showLVOTEditDialog(boolean isShow) {
        if (isShow) {
            if (frmLVOTEditDialog == null) {
                initLVOTEditDialog();
            } else {
                frmLVOTEditDialog.setVisibility(View.VISIBLE);
            }
        } else if (frmLVOTEditDialog != null && frmLVOTEditDialog != null) {
            frmLVOTEditDialog.setVisibility(View.GONE);
        }
    }

    private void initLVOTEditDialog() {
        // The dialog is attached to activityBmode, and the returned view is activityBmode itself.
        mLVOTEditPanel = this.getLayoutInflater().inflate(R.layout.lvot_diam_edit, activityBmode, true);
        frmLVOTEditDialog = mLVOTEditPanel.findViewById(R.id.frmLVOTEditDialog);
        lytLVOTEditDialog = mLVOTEditPanel.findViewById(R.id.lytLVOTEditDialog);
        edtLVOTDiam = mLVOTEditPanel.findViewById(R.id.edtLVOTDiam);
        edtLVOTDiam.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep at most two decimal places
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // For example "12.345" becomes "12.34". The delete runs this watcher again, but
                // then the condition is false, so it stops.
                if (posDot >= 0) {
                    if (temp.length() - posDot - 1 > 2) {
                        s.delete(posDot + 3, s.length());
                    }
                }

            }
        });
        txvLVOTEditCancel = mLVOTEditPanel.findViewById(R.id.txvLVOTEditCancel);
        txvLVOTEditCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every close path removes the dialog view and clears the field. The next show
                // then inflates a fresh dialog with an empty input, instead of only making the old
                // one visible.
                showLVOTEditDialog(false);
                ((ViewGroup)mLVOTEditPanel).removeView(frmLVOTEditDialog);
                frmLVOTEditDialog = null;
            }
        });
        txvLVOTEditConfirm = mLVOTEditPanel.findViewById(R.id.txvLVOTEditConfirm);
        txvLVOTEditConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty diameter is refused with a toast and the dialog stays open.
                if (edtLVOTDiam.getText().toString().matches("")) {
                    showToast(getString(R.string.ob_input_empty));
                } else {
                    imgPWMode.setPWMeasureLVOTDiam(Double.parseDouble(edtLVOTDiam.getText().toString()));
                    showLVOTEditDialog(false);
                    ((ViewGroup)mLVOTEditPanel).removeView(frmLVOTEditDialog);
                    frmLVOTEditDialog = null;
                }
            }
        });
        // consume clicks inside the dialog so they do not close it
        lytLVOTEditDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // A tap on the backdrop outside the inner layout closes the dialog without applying the
        // value.
        frmLVOTEditDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLVOTEditDialog(false);
                ((ViewGroup)mLVOTEditPanel).removeView(frmLVOTEditDialog);
                frmLVOTEditDialog = null;
            }
        });
    }

    /**
     * Same lifecycle as the LVOT dialog. A choice removes and nulls the frame, so every show after
     * a choice inflates again.
     */
    private void showHipJointDialog(boolean isShow) {
        if (isShow) {
            if (frmHipJoint == null) {
                initHipJointDialog();
            } else {
                frmHipJoint.setVisibility(View.VISIBLE);
            }
        } else if (frmHipJoint != null && frmHipJoint != null) {
            frmHipJoint.setVisibility(View.GONE);
        }
    }

    private void initHipJointDialog() {
        mHipJointPanel = this.getLayoutInflater().inflate(R.layout.hip_joint_direction, activityBmode, true);
        frmHipJoint = mHipJointPanel.findViewById(R.id.frmHipJointWindow);
        txvHipJointLeft = mHipJointPanel.findViewById(R.id.txvHipJointLeft);
        txvHipJointRight = mHipJointPanel.findViewById(R.id.txvHipJointRight);

        txvHipJointLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHipJointDialog(false);
                ((ViewGroup)mHipJointPanel).removeView(frmHipJoint);
                frmHipJoint = null;
                // Each choice advances to the next hip joint, starting it with direction 0 (left).
                // Past the last index it stays on the last one and only sets its direction. For
                // example, with hipJointMaxNum 2 and current index 1, the next index is 2, which
                // is not below 2, so index 1 gets direction 0.
                hipJointIndex = mImageView.getHipJointIndex() + 1;
                if (hipJointIndex < mImageView.hipJointMaxNum) {
                    mImageView.setHipJointIndex(hipJointIndex);
                    mImageView.startHipJoint(0);
                } else {
                    hipJointIndex = mImageView.hipJointMaxNum - 1;
                    mImageView.setHipJointDirection(hipJointIndex, 0);
                }
            }
        });
        txvHipJointRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHipJointDialog(false);
                ((ViewGroup)mHipJointPanel).removeView(frmHipJoint);
                frmHipJoint = null;
                // Same as the left choice, with direction 1 (right).
                hipJointIndex = mImageView.getHipJointIndex() + 1;
                if (hipJointIndex < mImageView.hipJointMaxNum) {
                    mImageView.setHipJointIndex(hipJointIndex);
                    mImageView.startHipJoint(1);
                } else {
                    hipJointIndex = mImageView.hipJointMaxNum - 1;
                    mImageView.setHipJointDirection(hipJointIndex, 1);
                }
            }
        });
    }
}
