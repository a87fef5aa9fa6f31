package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.ScreenSplitHelper;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback,BodyMarkWrapperView.DegressCallback,UsImageView.ZoomCallback, MultiSeekBar.TGCCallback,GestureParamCallback {

    /** BN ,Bitmap date. **/
    private Bitmap CurrBitmapBuffer = null;
    private Bitmap CineBitmapBuffer = null;//for live/freeze display
    private Bitmap captureBladderImage1;
    private Bitmap captureBladderImage2;

    /**
     * One-shot requests consumed by ShowUltraSoundImage_V on the next frame.
     */
    private boolean getFirstBladder;
    private boolean getSecondBladder;
    private boolean getImportImg;
    private boolean exportImage;
    private boolean closeCenterLine;
    private boolean mIsNormalDualScreen;
    private String bodyMarkIcon;
    private int bodyMarkDegree;
    private float bodyMarkStart_x;
    private float bodyMarkStart_y;
    private float bodyMarkEnd_x;
    private float bodyMarkEnd_y;
    private float bodyMarkCir_x;
    private float bodyMarkCir_y;
    private float bodyMarkR;

    /** PW objects. */
    private Bitmap PwBitmapBuffer = null;
    private Paint pwPaint;
    private Paint pwBaseline0Paint;
    private boolean checkEnterPWmode = false;//for reset color.

    /** Draw date for M BN. **/
    private Bitmap LineBitmapBuffer = null;
    private LinearLayout lytPWInfo;
    private BodyMarkDiaplayView mBodymarkDiaplayView;
    private ImageView imgHideDual;

    private FrameLayout frmViewImage;

    private boolean bMotionData_Show = false;
    private Bitmap MotionDataBitmapBuffer;
    private Canvas canvasPW;
    private SeekBar seekBarDualScreenR;
    private boolean autoMeasure;

    private int bladderStatus;

    /** BN Image */
    private UsImageView mImageView;
    /** PW and M images */
    private MImageView imgPWMode;
    private MImageView imgMMode;
    private ImageView imgCenterLine;
    private ImageView imgRightExport;
    private ImageView imgRightImportUpdate;

    private PwMeasureStatistics pwMeasureData;
    private UsImageView usBladderImage1;

    /**
     * The capture is shown only when bladderStatus is 1, in split screen or in BB mode; otherwise
     * the call does nothing.
     */
    private void setBladderCapture(Bitmap bladderCapture) {
        if(bladderStatus == 1  || Probe.mUIFeature.isSplitScreen() || isBBmode())
            usBladderImage1.setImageBitmap(bladderCapture);
    }

    private TextView txvHR;
    private TextView txvPSV;
    private TextView txvEDV;
    private TextView txvPI;
    private TextView txvRI;
    private TextView txvVTI;
    private TextView txvTAV;
    private TextView txvTAVMax;
    private TextView txvSD;
    private TextView txvSB;
    private TextView txvACCL;
    private TextView txvACCT;
    private TextView txvVFC;
    private TextView txvVFCMax;
    private TextView txvVFM;
    private TextView txvVFD;

    public void setPWImageBuffer() {
        final float sweepSpeed = Probe.GetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED);
        final float height = imgPWMode.getHeight();
        final float width = imgPWMode.getWidth();
        final float ratio = 1.75f;
        // Buffer width scales with view aspect and sweep speed and is always 512 rows tall. For
        // example, width 1000, height 500 and sweep speed 6 give round(1000 * 1.75 * 512 / 500 * 6
        // / 6) = 1792 columns.
        int bufferSize = Math.round(width * ratio * 512 / height * sweepSpeed / 6.0f);

        // Keeps the existing bitmap, paints and statistics when the probe's PW buffer already has
        // this width. Otherwise everything below is rebuilt and earlier measure data is dropped.
        if(PwBitmapBuffer != null && bufferSize == DeviceConnActivity.uniqueProbe.LelGetPWBufferMax()) {
            return;
        }
        // The probe PW width and the bitmap width are both set from bufferSize, so they stay
        // equal.
        Probe.LelSetParam(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PW_WIDTH.getValue(), bufferSize);
        PwBitmapBuffer = Bitmap.createBitmap(bufferSize, 512, Bitmap.Config.ARGB_8888);
        canvasPW = new Canvas(PwBitmapBuffer);
        imgPWMode.setPWBitmap(PwBitmapBuffer);
        imgPWMode.pwMeasureView.SetBitmapBufferWidth(PwBitmapBuffer.getWidth());
        imgPWMode.pwMeasureView.SetMode(Probe.EnumMode.MODE_PW);
        imgPWMode.setPwScaleValueIndex(0);

        pwBaseline0Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pwBaseline0Paint.setColor(Color.WHITE);
        pwBaseline0Paint.setStrokeWidth(1);
        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(MeasureColorManager.getInstance().getColorInt(0));
        pwPaint.setTextSize(20);

        // A fresh statistics object replaces the old one on every rebuild.
        pwMeasureData = new PwMeasureStatistics();

    }


    /**
     * Requires setPWImageBuffer to have run first, because PwBitmapBuffer and canvasPW are used
     * without null checks.
     */
    public void ShowPWImage() {
        int retM = DeviceConnActivity.uniqueProbe.LelGetPWbufferImage(PwBitmapBuffer);
        // The measure update touches views, so it is posted to the UI thread. It may run after
        // SetPWImage below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UISetPWMeasureData(pwMeasureData);
            }
        });
        // The audio call receives the return value of the buffer fill.
        Probe.PWAudio0211(retM);

        // Baseline, reverse and speed values are queried here but not used for drawing
        canvasPW.getHeight();
        DeviceConnActivity.uniqueProbe.getBaselinePWmode();
        if (DeviceConnActivity.uniqueProbe.getPWReverse()) {
            canvasPW.getHeight();
            DeviceConnActivity.uniqueProbe.getBaselinePWmode();
        }
        Probe.getColorMaxFlowSpeedWithAngle();
        canvasPW.getHeight();
        DeviceConnActivity.uniqueProbe.getPWReverse();

        /* Update PW image*/
        SetPWImage(PwBitmapBuffer);

    }
    /**
     * With auto measure off, neither the overlay nor the text fields are refreshed.
     */
    private void UISetPWMeasureData(PwMeasureStatistics data) {
        if(!autoMeasure) {
            return;
        }
        // The data array is replaced from the probe's real-time values on every call.
        data.setDataArray(DeviceConnActivity.uniqueProbe.LelGetPWMeasureValuesRealTime());
        imgPWMode.setPWAutoMeasureData(data);
        // The overlay gets data even when the info panel is hidden; only the text fields depend on
        // visibility.
        if(lytPWInfo.getVisibility() == View.VISIBLE) {
            // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
            txvHR.setText(String.format(Locale.ENGLISH, "HR: %d bpm", data.getHR()));
            txvPSV.setText(String.format(Locale.ENGLISH, "PSV: %.2f cm/s", data.getPSV()));
            txvEDV.setText(String.format(Locale.ENGLISH, "EDV: %.2f cm/s", data.getEDV()));
            txvPI.setText(String.format(Locale.ENGLISH, "PI: %.2f", data.getPI()));
            txvRI.setText(String.format(Locale.ENGLISH, "RI: %.2f", data.getRI()));
            txvVTI.setText(String.format(Locale.ENGLISH, "VTI: %.2f", data.getVTI()));
            txvTAV.setText(String.format(Locale.ENGLISH, "TAV: %.2f", data.getTAV()));
            txvTAVMax.setText(String.format(Locale.ENGLISH, "TAV Max: %.2f", data.getTAVMax()));
            txvSD.setText(String.format(Locale.ENGLISH, "SD: %.2f", data.getSD()));
            txvSB.setText(String.format(Locale.ENGLISH, "S/B: %.2f", data.getSB()));
            txvACCL.setText(String.format(Locale.ENGLISH, "ACCL: %d", data.getACCL()));
            txvACCT.setText(String.format(Locale.ENGLISH, "ACCT: %.2f", data.getACCT()));
            txvVFM.setText(String.format(Locale.ENGLISH, "VFM: %.2f", data.getVFM()));
            txvVFC.setText(String.format(Locale.ENGLISH, "VFC: %.2f", data.getVFC()));
            txvVFCMax.setText(String.format(Locale.ENGLISH, "VFM Max: %.2f", data.getVFCMax()));
            txvVFD.setText(String.format(Locale.ENGLISH, "Diam: %.2f mm", data.getVFD()));
        }
    }


    public void ShowUltraSoundImage_V(){
        int width = Probe.getDstWidthPx(Probe.baseCount);
        int height = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();
        // Returns before any bitmap is allocated or filled when the width is not positive.
        if (width <= 0) {
            return;
        }

        // The display bitmap is reused across frames and recreated only when the width or height
        // changes.
        if (CurrBitmapBuffer != null && CurrBitmapBuffer.getWidth() != width) {
            CurrBitmapBuffer = null;
        }
        if (CurrBitmapBuffer != null && CurrBitmapBuffer.getHeight() != height) {
            CurrBitmapBuffer = null;
        }
        if(CurrBitmapBuffer == null) {
            CurrBitmapBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // The first capture bitmap follows the image type's own size. It is only allocated or
        // resized while that width is positive, so it may stay null.
        if(Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType()) > 0){
            if (captureBladderImage1 != null && captureBladderImage1.getWidth() != Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType())) {
                captureBladderImage1 = null;
            }
            if (captureBladderImage1 != null && captureBladderImage1.getHeight() != Probe.presentOrPastValueHelper.getImageHeightPxValue(usBladderImage1.getUsImgType())) {
                captureBladderImage1 = null;
            }
            if (captureBladderImage1 == null) {
                captureBladderImage1 = Bitmap.createBitmap(Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType()), Probe.presentOrPastValueHelper.getImageHeightPxValue(usBladderImage1.getUsImgType()), Bitmap.Config.ARGB_8888);
            }
        }

        // The second capture bitmap follows the display buffer size, not the image type size.
        if (captureBladderImage2 != null && captureBladderImage2.getWidth() != width) {
            captureBladderImage2 = null;
        }
        if (captureBladderImage2 != null && captureBladderImage2.getHeight() != height) {
            captureBladderImage2 = null;
        }
        if (captureBladderImage2 == null) {
            captureBladderImage2 = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        }

        /** M mode, real-time. */
        if (LineBitmapBuffer == null){
            LineBitmapBuffer = Bitmap.createBitmap(DeviceConnActivity.uniqueProbe.LelGetMBufferMax(), 512, Bitmap.Config.ARGB_8888);
            imgMMode.pwMeasureView.SetBitmapBufferWidth(LineBitmapBuffer.getWidth());
            imgMMode.pwMeasureView.SetMode(Probe.EnumMode.MODE_M);
        }
        if(MotionDataBitmapBuffer == null){
            // Fixed 1024 x 2048 buffer, allocated once.
            MotionDataBitmapBuffer = Bitmap.createBitmap(1024,2048,Bitmap.Config.ARGB_8888);
        }
        if (DeviceConnActivity.uniqueProbe.getMode().getValue() == Probe.EnumMode.MODE_M.getValue()) {
            DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(CurrBitmapBuffer);
            DeviceConnActivity.uniqueProbe.LelGetCinebufferImage(8591, LineBitmapBuffer, true);
            // Shows either the M line buffer or the motion data buffer beside the B frame.
            if(!bMotionData_Show){
                setBnCnMmodeImage(CurrBitmapBuffer, LineBitmapBuffer, null);
            } else{
                setBnCnMmodeImage(CurrBitmapBuffer, MotionDataBitmapBuffer, null);
            }
            // M and PW modes return here, so the MODE_C step at the end runs only for the other
            // modes.
            return;
        } else if (DeviceConnActivity.uniqueProbe.getMode().getValue() == Probe.EnumMode.MODE_PW.getValue()){

            // The B frame is refreshed on the first PW frame, or on every frame in duplex;
            // otherwise the last B frame stays on screen.
            if(!checkEnterPWmode || Probe.PwDuplex_B) {
                DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(CurrBitmapBuffer);
                if(!checkEnterPWmode){
                    Probe.presentOrPastValueHelper.setCurrElastographyCompressColorArray();
                }
            }
            setBnCnMmodeImage(CurrBitmapBuffer, null,null);
            return;
        }else{


                if (!getImportImg)//Prevent that input images to cover real-time images.
                    DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(CurrBitmapBuffer);

            // Capture flags are one-shot. They are cleared after one frame so later frames do not
            // overwrite the capture.
            if(getFirstBladder){
                DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(captureBladderImage1);
                getFirstBladder = false;
            }

            if(getSecondBladder){
                DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(captureBladderImage2);
                getSecondBladder = false;
            }

            // Export runs once per request. It is posted to the UI thread because it draws views.
            if(getImportImg && exportImage){
                exportImage = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores full opacity before the view tree is drawn into the export
                        // bitmap.
                        mImageView.setAlpha(1.0f);
                        exportUltraImage();
                    }
                });
            }

            setBnCnMmodeImage(CurrBitmapBuffer, null,captureBladderImage1);
        }

        // Reached only from the else branch above.
        if(DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_C) {
            Probe.presentOrPastValueHelper.setCurrElastographyCompressColorArray();
        }

    }


    private void exportRawImages(Bitmap exportBmp,String exportType){
        //*****************************Getting PatientName******************************/
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        PatientModel pm = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());

        String tempPatient_Name = "";
        tempPatient_Name = pm.get_lastName(false) + "_" + pm.get_firstName(false) + "_" + pm.get_middleName(false);
        if(tempPatient_Name.length() <= 1) {
            tempPatient_Name = getString(R.string.full_name);
        }

        Date currentTime = Calendar.getInstance().getTime();

        //*****************************SimpleDateFormat (Time)******************************/
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
        ScreenSplitHelper.exportRawImage(MainActivity2.this,exportBmp,pm.get_MRN(false) + "_" +tempPatient_Name,simpleDateFormat.format(currentTime),exportType);
    }

    private void exportUltraImage() {

        //******************************Print bitmap****************************************
        Bitmap b = Bitmap.createBitmap(frmViewImage.getWidth(),frmViewImage.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvasView = new Canvas(b);
        frmViewImage.draw(canvasView);
        Bitmap browseImage = CurrBitmapBuffer;
        // While scanning is stopped, the cine frame is exported instead of the live buffer.
        if (!mImageView.scanOn) {
            browseImage = CineBitmapBuffer;
        }

        //*****************************Getting PatientName******************************/
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        PatientModel pm = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());

        String tempPatient_Name = "";
        tempPatient_Name = pm.get_lastName(false) + "_" + pm.get_firstName(false) + "_" + pm.get_middleName(false);
        if(tempPatient_Name.length() <= 1) {
            tempPatient_Name = getString(R.string.full_name);
        }

        Date currentTime = Calendar.getInstance().getTime();

        //**********************************************************************************
        //*****************************SimpleDateFormat (Time)******************************/
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

        String snapshotID = pm.get_MRN(false) + "_" +tempPatient_Name + "_" + simpleDateFormat.format(currentTime);
        String importID = pm.get_MRN(false) + "_" +tempPatient_Name + "_" + simpleDateFormat.format(currentTime);

        String exportPath = ScreenSplitHelper.exportBrowsePic(MainActivity2.this,b,
                pm.get_MRN(false) + "_" +tempPatient_Name,snapshotID);
        ScreenSplitHelper.exportImportPic(MainActivity2.this,browseImage,
                pm.get_MRN(false) + "_" +tempPatient_Name,importID);

        // Folder type 0 writes semicolon-terminated "Name_value;" entries; any other type writes
        // JSON.
        if (ScreenSplitHelper.mFolderType == 0) {
            List<String> keys = new ArrayList<>();
            keys.add("ProbeType_"+ Probe.getProbeType()+";");
            keys.add("Depth_"+ Probe.getDepth()+";");
            keys.add(fArrayToString(DeviceConnActivity.uniqueProbe.getAllDepth(),"AllDepth"));
            keys.add("WidthPx_"+Probe.getImageWidthPx()+";");
            keys.add("HeightPx_"+Probe.getImageHeightPx()+";");
            keys.add("ColorPrf_"+ Probe.getColorPrf(Probe.EnumMode.MODE_C.getValue())+";");
            keys.add(fArrayToString(DeviceConnActivity.uniqueProbe.getAllColorPrf(),"AllColorPrf"));
            keys.add("OriginXPx_"+ Probe.getOriginXPx()+";");
            keys.add("OriginYPx_"+ Probe.getOriginYPx()+";");
            keys.add("RPx_"+ Probe.getRPx()+";");
            keys.add("Theta_"+ Probe.getTheta()+";");
            keys.add("Mode_"+ Probe.getMode().getValue()+";");
            keys.add("Speed_"+ Probe.getColorMaxFlowSpeedWithAngle()+";");
            keys.add("Focus_"+ DeviceConnActivity.uniqueProbe.getFocusBmode()+";");
            keys.add("RatioPx_"+ Probe.getRatioPx()+";");
            keys.add("DepthPercentageFocus_"+ Probe.getDepthPercentageFocus()+";");
            keys.add("PWReverse_"+ DeviceConnActivity.uniqueProbe.getPWReverse()+";");
            keys.add("BaselinePWmode_"+ DeviceConnActivity.uniqueProbe.getBaselinePWmode()+";");
            keys.addAll(mImageView.getAllExportVolumeRight());
            keys.addAll(mImageView.getAllExportAnnotate());
            keys.add("Mirror_"+ DeviceConnActivity.uniqueProbe.getBMirror2()+";");
            if (mBodymarkDiaplayView != null && mBodymarkDiaplayView.getVisibility() == View.VISIBLE){
                keys.add("BodyMark_"+bodyMarkIcon+"_"+bodyMarkDegree+"_"+bodyMarkStart_x+"_"+
                        bodyMarkStart_y+"_"+bodyMarkEnd_x+"_"+bodyMarkEnd_y+"_"+bodyMarkCir_x+"_"+bodyMarkCir_y+"_"+bodyMarkR+";");
            }else{
                // Placeholder with the same field count as the visible form: icon, degree and
                // seven coordinates.
                keys.add("BodyMark_N_0_0.0_0.0_0.0_0.0_0.0_0.0_0.0;");
            }

            ScreenSplitHelper.exportImportText(this, keys, pm.get_MRN(false) + "_" + tempPatient_Name, importID);
        }else{
            ScreenSplitHelper.exportImportJsonText(this, getDualParametersJsonArrayList(),pm.get_MRN(false) + "_" +tempPatient_Name,importID);
        }

        // Restores the dual-screen controls after the export.
        imgHideDual.setVisibility(View.VISIBLE);

        // Export and dual-screen controls are shown only when the probe is not live.
        if (!DeviceConnActivity.uniqueProbe.isLive()){
            imgRightExport.setVisibility(View.VISIBLE);
           if (mIsNormalDualScreen){
               seekBarDualScreenR.setVisibility(View.VISIBLE);
               imgRightImportUpdate.setVisibility(View.VISIBLE);
            }
        }
        // One-shot. The center line is toggled back through its click handler.
        if (closeCenterLine){
            closeCenterLine = false;
            imgCenterLine.performClick();
        }


        // Clearing this lets ShowUltraSoundImage_V copy live frames into the display bitmap again.
        getImportImg = false;
        showToast(getString(R.string.export_image) + ":" + exportPath);
    }

    /**
     * For example, {2.0, 4.5} with "AllDepth" gives "AllDepth_0_2.0;AllDepth_1_4.5;". An empty
     * array gives "" and a null array throws.
     */
    public String fArrayToString(Float[] f,String type){
        String s = "";
        for (int i=0;i<f.length;i++) {
            s += type+"_"+i+"_"+f[i] + ";";
        }
        return  s;
    }
    }
