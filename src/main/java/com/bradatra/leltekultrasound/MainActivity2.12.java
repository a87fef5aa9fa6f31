package com.bradatra.leltekultrasound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener,
        Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback,
        UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {
    /**
     * Static, so the last address typed survives closing the popup and is restored the next time
     * it opens.
     */
    private static int regAddr = 0;

    private int ellipseIndex = -1;
    private int measureIndex = -1;
    private int markIndex = -1;
    private int arrowIndex = -1;
    private int polygonIndex = -1;
    private int adjPolygonIndex = -1;
    private int angleIndex = -1;
    private int volumeLeftIndex = -1;
    private int volumeRightIndex = -1;

    private UsImageView usBladderImage1;
    private LinearLayout lytCardiacSummaryTable;
    private TextView txvPatientId;
    private Bitmap captureBladderImage1;

    private void showRegisterReadWrite() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View vvv = inflater.inflate(R.layout.register_read_write, null);
        final PopupWindow popupWin = new PopupWindow(MainActivity2.this);
        popupWin.setContentView(vvv);
        popupWin.setWidth((int) (getResources().getDimension(R.dimen.reg_weight)));
        popupWin.setHeight((int) (getResources().getDimension(R.dimen.reg_height)));
        popupWin.setFocusable(true);
        popupWin.setBackgroundDrawable(new BitmapDrawable());
        // Places the popup's right edge 30 px in from the screen edge, 50 px below the top.
        final int x = getResources().getDisplayMetrics().widthPixels
                - (int) (getResources().getDimension(R.dimen.reg_weight)) - 30;
        final int y = 50;
        popupWin.showAtLocation(vvv, Gravity.NO_GRAVITY, x, y);
        final NumberPicker npAddr2 = (NumberPicker) vvv.findViewById(R.id.numberPickerAddr2);
        final NumberPicker npAddr1 = (NumberPicker) vvv.findViewById(R.id.numberPickerAddr1);
        final NumberPicker npAddr0 = (NumberPicker) vvv.findViewById(R.id.numberPickerAddr0);
        final NumberPicker npData3 = (NumberPicker) vvv.findViewById(R.id.numberPickerData3);
        final NumberPicker npData2 = (NumberPicker) vvv.findViewById(R.id.numberPickerData2);
        final NumberPicker npData1 = (NumberPicker) vvv.findViewById(R.id.numberPickerData1);
        final NumberPicker npData0 = (NumberPicker) vvv.findViewById(R.id.numberPickerData0);
        final CheckBox ckAFE = (CheckBox) vvv.findViewById(R.id.checkBoxAfe);
        final CheckBox ckAFE1 = (CheckBox) vvv.findViewById(R.id.checkBoxAfe1);
        final Button btnRead16 = vvv.findViewById(R.id.buttonRead16);
        final Button btnWrite8 = vvv.findViewById(R.id.buttonWrite8);
        final Button btnWrite16 = vvv.findViewById(R.id.buttonWrite16);
        final Button btnExportAllRegisters = vvv.findViewById(R.id.buttonExportAllRegisters);
        btnExportAllRegisters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is passed as 0.
                Probe.LelSetParam(Probe.getMode().getValue(),
                        CommonId.ParamId.RD_REGISTERS_LOG.getValue(), 0);
            }
        });
        final Button btnExportAllTables = vvv.findViewById(R.id.buttonExportAllTables);
        btnExportAllTables.setOnClickListener(v -> showDumpTable());

        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toHexString(value);
            }
        };

        // Attached only to the address pickers. Changing an address re-reads it at once, while
        // editing data digits never triggers a read.
        NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                btnRead16.performClick();
            }
        };

        View.OnClickListener ocl_read16 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int data;
                if (ckAFE.isChecked() || ckAFE1.isChecked()) {
                    // The chip select works as a bit mask: bit 0 is AFE and bit 1 is AFE1, so both
                    // checked sends 3.
                    if (ckAFE.isChecked() && ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 3);
                    else if (ckAFE.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 1);
                    else if (ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 2);
                    // Three hex digits make the address. For example, digits 1, A and 3 give 1*256
                    // + 10*16 + 3 = 0x1A3 = 419. The highest address is 0x8FF.
                    regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                    // The address has to be set after the chip select and before the value is
                    // fetched, because the value read belongs to the last address sent.
                    Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_ADDR.getValue(), regAddr);
                    data = (int) Probe.LelGetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_VALUE.getValue());
                } else {
                    regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                    data = DeviceConnActivity.uniqueProbe.getWord(regAddr);
                }
                // Only the low 16 bits are shown, one nibble per picker. For example, 0x12AB puts
                // B, A, 2 and 1 into npData0 to npData3.
                npData0.setValue((data & 0x000F));
                npData1.setValue(((data & 0x00F0) >> 4));
                npData2.setValue(((data & 0x0F00) >> 8));
                npData3.setValue(((data & 0xF000) >> 12));
            }
        };
        btnRead16.setOnClickListener(ocl_read16);
        btnWrite8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Byte writes only go through uniqueProbe. While either AFE box is checked the
                // button does nothing.
                if (ckAFE.isChecked() || ckAFE1.isChecked())
                    return;
                regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                // Only the two low data digits are sent. For example, A and B give 0xAB = 171.
                final int data = npData1.getValue() * 16 + npData0.getValue();
                DeviceConnActivity.uniqueProbe.setByte(regAddr, data);
            }
        });
        View.OnClickListener ocl_write16 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, digits 1, 2, A and B give 4096 + 512 + 160 + 11 = 0x12AB = 4779.
                final int data = npData3.getValue() * 4096 + npData2.getValue() * 256 + npData1.getValue() * 16 + npData0.getValue();
                regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                if (ckAFE.isChecked() || ckAFE1.isChecked()) {
                    if (ckAFE.isChecked() && ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 3);
                    else if (ckAFE.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 1);
                    else if (ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 2);
                    Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_ADDR.getValue(), regAddr);
                    Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_VALUE.getValue(), data);
                } else
                    DeviceConnActivity.uniqueProbe.setWord(regAddr, data);
            }
        };
        btnWrite16.setOnClickListener(ocl_write16);

        final Button btnClose = (Button) vvv.findViewById(R.id.buttonRegiserClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWin.dismiss();
            }
        });

        // Limits must be set before the values restored below, because NumberPicker clamps
        // setValue to its range. Minimums stay at 0, so each address or data picker holds one hex
        // digit, with the top address digit limited to 0 to 8.
        npAddr2.setMaxValue(0x08);
        npAddr1.setMaxValue(0x0F);
        npAddr0.setMaxValue(0x0F);
        npData3.setMaxValue(0x0F);
        npData2.setMaxValue(0x0F);
        npData1.setMaxValue(0x0F);
        npData0.setMaxValue(0x0F);
        npAddr2.setFormatter(formatter);
        npAddr1.setFormatter(formatter);
        npAddr0.setFormatter(formatter);
        npData3.setFormatter(formatter);
        npData2.setFormatter(formatter);
        npData1.setFormatter(formatter);
        npData0.setFormatter(formatter);
        npAddr2.setOnValueChangedListener(onValueChangeListener);
        npAddr1.setOnValueChangedListener(onValueChangeListener);
        npAddr0.setOnValueChangedListener(onValueChangeListener);
        npAddr2.setValue(regAddr >> 8);
        npAddr1.setValue((regAddr >> 4) & 0x0F);
        npAddr0.setValue(regAddr & 0x0F);
        // setValue from code does not fire OnValueChangeListener, so this explicit read fills the
        // data pickers for the restored address.
        btnRead16.performClick();
    }


    private void updatePatientId() {
        // The title and the patient-ID label keep their previous text unless the current index
        // updates and the patient is found.
        if (new PatientInfo(getApplicationContext()).updateCurrentPatientIndex()) {
            final PatientModel pm = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
            if (pm != null) {
                Probe.AlertScanTitle = pm.get_MRN(false);
                //for debug MRN
                Log.d("2024xxxx", "Probe.AlertScanTitle=pm.get_MRN(false) in updatePatientId");
                txvPatientId.setText(Probe.AlertScanTitle);
            }
        }
    }

    /**
     * Stops every annotation tool on the left image. Each index is set to -1 here and on the view,
     * so no item stays selected.
     */
    private void clearDualLeftMeasure() {
        usBladderImage1.stopMark();
        usBladderImage1.stopArrow();
        usBladderImage1.stopMeasure();
        usBladderImage1.stopEllipse();
        usBladderImage1.stopPolygon();
        usBladderImage1.stopAdjPolygon();
        usBladderImage1.stopAngle();
        ellipseIndex = -1;
        usBladderImage1.setEllipseIndex(ellipseIndex);
        measureIndex = -1;
        usBladderImage1.setMeasureIndex(measureIndex);
        arrowIndex = -1;
        usBladderImage1.setArrowIndex(arrowIndex);
        markIndex = -1;
        usBladderImage1.setMarkIndex(markIndex);
        polygonIndex = -1;
        usBladderImage1.setPolygonIndex(polygonIndex);
        adjPolygonIndex = -1;
        usBladderImage1.setAdjPolygonIndex(adjPolygonIndex);
        angleIndex = -1;
        usBladderImage1.setAngleIndex(angleIndex);
        usBladderImage1.stopVolumeLeft();
        usBladderImage1.stopVolumeRight();
        volumeLeftIndex = -1;
        usBladderImage1.setVolumeLeftIndex(volumeLeftIndex);
        volumeRightIndex = -1;
        // The cardiac settings are reset only when the summary table layout exists.
        if (lytCardiacSummaryTable != null)
            initCardiacSetting(false);
        usBladderImage1.setVolumeRightIndex(volumeRightIndex);
        onCanShowBladderVol(false);
        // All four cardiac ids are stopped, so none is left running on the image.
        usBladderImage1.stopCardiac(29);
        usBladderImage1.stopCardiac(28);
        usBladderImage1.stopCardiac(31);
        usBladderImage1.stopCardiac(30);
        usBladderImage1.stopIVC();
    }

    private void resetDualLeft() {
        final int dstWidth = Probe.getDstWidthPx(Probe.baseCount);
        final int dstHeight = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();
        // Bitmap.createBitmap throws on a non-positive width, so the reset is skipped and the
        // current image stays unchanged.
        if (dstWidth <= 0)
            return;
        // A new blank bitmap replaces the old capture, so none of the earlier pixels remain.
        captureBladderImage1 = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        usBladderImage1.setImageBitmap(captureBladderImage1);

        // Annotations are cleared before the measurement tools and indexes are reset.
        usBladderImage1.clearAnnotate();
        clearDualLeftMeasure();
        usBladderImage1.setUsImgType("");

        usBladderImage1.setPresentOrPastValueHelper(Probe.presentOrPastValueHelper);
        usBladderImage1.reDraw();

        // Drops the split-screen import, image and texts, so none of it is carried into the reset
        // view.
        Probe.screenSplitImportImg = null;
        Probe.screenSplitImportText.clear();
        Probe.screenSplitImportJsonText.clear();
    }


}
