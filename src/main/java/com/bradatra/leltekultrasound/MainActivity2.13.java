package com.bradatra.leltekultrasound;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;

/**
 * Hosts the measurement menu and its dispatch. onPositionClick maps each numeric position from the
 * measure popup to a tool on the main image (mImageView), the second pane (usBladderImage1), or
 * the M-mode or PW-mode views.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback,
        UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {

    private UsImageView mImageView;
    private UsImageView usBladderImage1;
    private MImageView imgMMode;
    private MImageView imgPWMode;
    private Bitmap CineBitmapBuffer= null;
    private SharedPreferences prefs;

    // MeasureIndex control
    private int ellipseIndex =-1;
    /**
     * Each index starts at -1, meaning nothing is placed yet, so the first tool gets slot 0. Every
     * click reloads the value from the view, so these fields only echo the view's count. After a
     * refused click they can equal the maximum.
     */
    private int measureIndex =-1;
    private int markIndex =-1;
    private int arrowIndex =-1;
    private int polygonIndex =-1;
    private int adjPolygonIndex =-1;
    private int CCAStenosisIndex =-1;
    private int obCanineHDBDIndex =-1;
    private int angleIndex =-1;
    private int volumeLeftIndex =-1;
    private int volumeRightIndex =-1;
    private int mDistanceIndex =-1;
    private int FOLIndex =-1;
    private boolean VentricleTableOn;
    private boolean mMeasureScreenIsLeft;
    private boolean isGeneral;
    private boolean EXE_AI_MSK_L;
    private boolean EXE_AI_MSK_R;

    /**
     * Holds 52 or 55, the IVC button clicked last. It starts at 0, which matches neither, so the
     * first IVC click is decided by AI_IVC_status alone.
     */
    private int lastClickedIVCButton;
    private TextView txvXPreset;
    private ImageView imgMeasurePortrait;
    private boolean canShowBladder;
    private Bitmap captureBladderImage1, captureBladderImage2;
    private PopupwindowMeasure popupwindowMeasure;
    private boolean AI_IVC_status;
    private boolean AI_IVC_isVentilated;


    /* Main Measurement */
    @Override
    public void onPositionClick( int measurePosition) {

        Configuration configuration = getResources().getConfiguration();
        // Read once per click and passed to every M and PW measurement starter below.
        final boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Positions 100 and 101 only open the popup tabs. Every other position resets the portrait
        // measure button to its default icon.
        if (measurePosition != 100 && measurePosition != 101) {
            imgMeasurePortrait.setImageResource(R.drawable.icon_measure_btn);
        }

        // While the measure screen is the left one, tools target usBladderImage1. Only the
        // positions listed in that switch work there; all others are ignored.
        if (mMeasureScreenIsLeft) {
            switch (measurePosition){
                case 1: //clear
                    // Clears only the left pane's measurements, then hides the M and PW views and
                    // clears the PW measurement.
                    clearDualLeftMeasure();
                    imgMMode.setVisible(false);
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    break;

                case 2: // ellipse
                    // The next slot is current + 1 and a tool starts only while that slot is below
                    // the view's maximum. Once the slots are full, further clicks do nothing. For
                    // example, with a maximum of 4 and index 3, the next slot is 4 and nothing
                    // starts.
                    ellipseIndex = usBladderImage1.getEllipseIndex() + 1;
                    if (ellipseIndex < usBladderImage1.ellipseMaxNum) {
                        usBladderImage1.setEllipseIndex(ellipseIndex);
                        usBladderImage1.startEllipse();
                    }
                    break;
                case 3:
                    measureIndex = usBladderImage1.getMeasureIndex()+1;
                    if (measureIndex<usBladderImage1.measureMaxNum){
                        usBladderImage1.setMeasureIndex(measureIndex);
                        usBladderImage1.startMeasure();
                    }
                    break;
                case 4:
                    markIndex = usBladderImage1.getMarkIndex()+1;
                    // Marks are capped by the number of entries in markImage rather than by a
                    // separate maximum.
                    if (markIndex<usBladderImage1.markImage.length){
                        usBladderImage1.setMarkIndex(markIndex);
                        usBladderImage1.startMark();
                    }
                    break;
                case 5:
                    arrowIndex = usBladderImage1.getArrowIndex()+1;
                    if (arrowIndex<usBladderImage1.arrowMaxNum){
                        usBladderImage1.setArrowIndex(arrowIndex);
                        usBladderImage1.startArrow();
                    }
                    break;
                case 13:
                    angleIndex = usBladderImage1.getAngleIndex() + 1;
                    if (angleIndex < usBladderImage1.angleMaxNum) {
                        usBladderImage1.setAngleIndex(angleIndex);
                        usBladderImage1.startAngle();
                    }
                    break;
                case 15: //polygon
                    polygonIndex = usBladderImage1.getPolygonIndex() + 1;
                    if (polygonIndex < usBladderImage1.polygonMaxNum) {
                        usBladderImage1.setPolygonIndex(polygonIndex);
                        usBladderImage1.startPolygon();
                    }
                    break;
                case 16: //volume1
                    volumeLeftIndex = usBladderImage1.getVolumeLeftIndex() + 1;
                    if (volumeLeftIndex < usBladderImage1.volumeLeftMaxNum) {
                        // Each side counts its placed volume planes as its index + 1. When the two
                        // sides together reach 3, the bladder volume is switched on. The sum is
                        // read again after the set so the click that places the third plane also
                        // switches it on. For example, right index 0 and left index 0 give 2 < 3,
                        // so left becomes 1; the re-read gives 1 + 2 = 3.
                        if (mImageView.getVolumeRightIndex() + 1 + usBladderImage1.getVolumeLeftIndex() + 1
                                < 3) {
                            usBladderImage1.setVolumeLeftIndex(volumeLeftIndex);
                            usBladderImage1.startVolumeLeft();
                        }
                        if (mImageView.getVolumeRightIndex() + 1 + usBladderImage1.getVolumeLeftIndex() + 1
                                == 3) {
                            usBladderImage1.setUsImgType("SCREEN_SPLIT_VOLUME");
                            mImageView.toggleBladderVolume(true);
                            usBladderImage1.toggleBladderVolume(true);
                            canShowBladder = true;
                        }
                    }
                    break;
                case 56: //adj_polygon
                    adjPolygonIndex = usBladderImage1.getAdjPolygonIndex() + 1;
                    if (adjPolygonIndex < usBladderImage1.adjPolygonMaxNum) {
                        usBladderImage1.setAdjPolygonIndex(adjPolygonIndex);
                        usBladderImage1.startAdjPolygon();
                    }
                    break;
                default:break;
            }

        } else {

            switch (measurePosition){
                case 1:
                    // In the right-hand branch, position 1 clears all annotations and
                    // measurements.
                    clearAnnotateAndMeasure(AppConstant.ClearType.ClearAll);
                    break;
                case 2: //ellipse
                    ellipseIndex = mImageView.getEllipseIndex()+1;
                    if (ellipseIndex<mImageView.ellipseMaxNum){
                        mImageView.setEllipseIndex(ellipseIndex);
                        mImageView.startEllipse();
                    }
                    break;
                case 3:
                    measureIndex = mImageView.getMeasureIndex()+1;
                    if (measureIndex <mImageView.measureMaxNum){
                        mImageView.setMeasureIndex(measureIndex);
                        mImageView.startMeasure();
                    }
                    break;
                case 4:
                    markIndex = mImageView.getMarkIndex()+1;
                    if (markIndex<mImageView.markImage.length){
                        mImageView.setMarkIndex(markIndex);
                        mImageView.startMark();
                    }
                    break;
                case 5:
                    arrowIndex = mImageView.getArrowIndex()+1;
                    if (arrowIndex <mImageView.arrowMaxNum){
                        mImageView.setArrowIndex(arrowIndex);
                        mImageView.startArrow();
                    }
                    break;
                case 6:
                    mImageView.addAnnotate();
                    break;
                case 7:
                    // Adds the annotation to the M or PW view according to the probe mode. In any
                    // other mode the click does nothing.
                    if (Probe.getMode()== Probe.EnumMode.MODE_M){
                        imgMMode.addAnnotate();
                    } else if (Probe.getMode()== Probe.EnumMode.MODE_PW){
                        imgPWMode.addAnnotate();
                    }
                    break;
                case 8:
                    // Every PW measurement enlarges the waveform, stops the velocity tool on the
                    // main image, and clears the previous PW result before starting. This keeps
                    // only one PW measurement on screen.
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.clearMeasure();
                    // The scale value index is reset to 0 before startPWScaleValue. This is the
                    // only PW case that leaves the PW view visible.
                    imgPWMode.setPwScaleValueIndex(0);
                    // The waveform preference is false when it was never saved.
                    imgPWMode.startPWMeasure(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    imgPWMode.startPWScaleValue();
                    imgPWMode.setVisible(true);
                    break;
                case 9:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasureRPE(isPortrait);
                    break;
                case 10:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    // The velocity tool is stopped and then started again. The main image's
                    // current diameter is handed to the PW view for this measurement.
                    mImageView.startMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasurePI(isPortrait);
                    imgPWMode.setDiameter(mImageView.getDiameter());
                    break;
                case 11:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasureVTI(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    break;
                case 12:
                    // Ends the running M measurement and hides the ventricle dialog before placing
                    // the next M distance.
                    imgMMode.stopMMeasure(true);
                    showMVentricleDialog(false);
                    mDistanceIndex = imgMMode.getMDistanceIndex()+1;
                    if (mDistanceIndex< imgMMode.mDistanceMaxNum){
                        imgMMode.setMDistanceIndex(mDistanceIndex);
                        imgMMode.startMDistance(isPortrait);
                    }
                    break;
                case 13: //angle
                    angleIndex = mImageView.getAngleIndex()+1;
                    if (angleIndex<mImageView.angleMaxNum){
                        mImageView.setAngleIndex(angleIndex);
                        mImageView.startAngle();
                    }
                    break;
                case 15: //polygon
                    polygonIndex = mImageView.getPolygonIndex()+1;
                    if (polygonIndex<mImageView.polygonMaxNum){
                        mImageView.setPolygonIndex(polygonIndex);
                        mImageView.startPolygon();
                    }
                    break;
                case 16: //volumeLeft
                    // Left volume planes always live on usBladderImage1 and right planes on
                    // mImageView, whichever screen has the menu open.
                    volumeLeftIndex = usBladderImage1.getVolumeLeftIndex()+1;
                    if (volumeLeftIndex<usBladderImage1.volumeLeftMaxNum){
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1<3){
                            usBladderImage1.setVolumeLeftIndex(volumeLeftIndex);
                            usBladderImage1.startVolumeLeft();
                        }
                        // Same three-plane rule as the left-screen branch, but the completed
                        // volume is typed "BLADDER" instead of "SCREEN_SPLIT_VOLUME".
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1==3){
                            usBladderImage1.setUsImgType("BLADDER");
                            mImageView.toggleBladderVolume(true);
                            usBladderImage1.toggleBladderVolume(true);
                            canShowBladder = true;
                        }
                    }
                    break;
                case 17: //volumeRight
                    volumeRightIndex = mImageView.getVolumeRightIndex()+1;
                    if (volumeRightIndex<mImageView.volumeRightMaxNum){
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1<3){
                            mImageView.setVolumeRightIndex(volumeRightIndex);
                            mImageView.startVolumeRight();
                        }
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1==3){
                            // The right plane can be the one that completes the set. The type then
                            // depends on isBBmode(), so a two-pane layout gets
                            // "SCREEN_SPLIT_VOLUME" and a single pane gets "BLADDER".
                            usBladderImage1.setUsImgType(isBBmode() ? "SCREEN_SPLIT_VOLUME" : "BLADDER");
                            mImageView.toggleBladderVolume(true);
                            usBladderImage1.toggleBladderVolume(true);
                            canShowBladder = true;
                        }
                    }
                    break;
                case 18:
                    usBladderImage1.addAnnotate();
                    break;
                case 19:
                    mImageView.addAnnotate();
                    break;
                case 20:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 20);
                    // Only one of the tools 20 to 23 may run at a time, so the other three are
                    // stopped. Tools 34 to 37 are paused rather than stopped before this one
                    // starts.
                    mImageView.stopOB(21);
                    mImageView.stopOB(22);
                    mImageView.stopOB(23);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(36);
                    mImageView.pauseOB(37);
                    mImageView.startOB(20);
                    break;
                case 21:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 21);
                    mImageView.stopOB(20);
                    mImageView.stopOB(22);
                    mImageView.stopOB(23);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(36);
                    mImageView.pauseOB(37);
                    mImageView.startOB(21);
                    break;
                case 22:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 22);
                    mImageView.stopOB(23);
                    mImageView.stopOB(21);
                    mImageView.stopOB(20);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(36);
                    mImageView.pauseOB(37);
                    mImageView.startOB(22);
                    break;
                case 23:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 23);
                    mImageView.stopOB(22);
                    mImageView.stopOB(21);
                    mImageView.stopOB(20);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(36);
                    mImageView.pauseOB(37);
                    mImageView.startOB(23);
                    break;
                case 24:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 24);
                    // Tools 24 and 25 form a pair: starting one stops the other. Pairs 62/63,
                    // 80/81, 82/83, 84/85 and 86/87 follow the same rule.
                    mImageView.stopOB(25);
                    mImageView.startOB(24);
                    break;
                case 25:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 25);
                    mImageView.stopOB(24);
                    mImageView.startOB(25);
                    break;
                case 26:
                    imgMMode.stopMMeasure(false);
                    // Resets the M distance index so a later distance measurement starts from slot
                    // 0.
                    mDistanceIndex=-1;
                    imgMMode.setMDistanceIndex(mDistanceIndex);
                    //important : m ventricle condition
                    if (prefs.getBoolean("SETTINGS_VENTRICLE_MEASURE", false)) {
                        imgMMode.startMVentricleMeasure(true);
                    } else {
                        imgMMode.startMVentricleMeasure(false);
                    }
                    VentricleTableOn =true;
                    showMVentricleDialog(true);
                    break;
                case 27:
                    DualFreezeUIStatus(true,27);
                    showHipJointDialog(true);
                    break;
                case 28:
                    DualFreezeUIStatus(true,28);
                    mImageView.startCardiac(28);
                    break;
                case 29:
                    DualFreezeUIStatus(true,29);
                    mImageView.startCardiac(29);
                    break;
                case 30:
                    DualFreezeUIStatus(true,30);
                    mImageView.startCardiac(30);
                    break;
                case 31:
                    DualFreezeUIStatus(true,31);
                    mImageView.startCardiac(31);
                    break;
                case 33: //PW : EA Ratio
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasureEARatio(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    break;
                case 34:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 34);
                    // Starting one of 34 to 37 stops every tool from 20 to 23 and pauses the other
                    // three of 34 to 37.
                    mImageView.stopOB(22);
                    mImageView.stopOB(21);
                    mImageView.stopOB(20);
                    mImageView.stopOB(23);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(36);
                    mImageView.pauseOB(37);
                    mImageView.startOB(34);
                    break;
                case 35:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 35);
                    mImageView.stopOB(22);
                    mImageView.stopOB(21);
                    mImageView.stopOB(20);
                    mImageView.stopOB(23);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(36);
                    mImageView.pauseOB(37);
                    mImageView.startOB(35);
                    break;
                case 36:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 36);
                    mImageView.stopOB(22);
                    mImageView.stopOB(21);
                    mImageView.stopOB(20);
                    mImageView.stopOB(23);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(37);
                    mImageView.startOB(36);
                    break;
                case 37:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, 37);
                    mImageView.stopOB(22);
                    mImageView.stopOB(21);
                    mImageView.stopOB(20);
                    mImageView.stopOB(23);
                    mImageView.pauseOB(34);
                    mImageView.pauseOB(35);
                    mImageView.pauseOB(36);
                    mImageView.startOB(37);
                    break;
                case 38:
                    //CCA stenosis: start two measures
                    DualFreezeUIStatus(true,38);
                    // Starts two stenosis measurements in one click. The index is read again each
                    // pass, so from -1 the slots are 0 and 1. If only one slot is left, only one
                    // starts.
                    for (int i=0; i<2;i++){
                        CCAStenosisIndex = mImageView.getCCAStenosisIndex()+1;
                        if (CCAStenosisIndex<mImageView.CCAStenosisMaxNum){
                            mImageView.setCCAStenosisIndex(CCAStenosisIndex);
                            mImageView.startCCAStenosis();
                        }
                    }
                    break;
                case 39: case 51:
                    //AI: fat (MSK)
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    // Inference is skipped when no cine frame is held, meaning the buffer is null
                    // or zero width. Bitmap.copy with true gives a mutable copy, so the inference
                    // works on a bitmap separate from CineBitmapBuffer.
                    if (CineBitmapBuffer!=null&&CineBitmapBuffer.getWidth()>0){
                        Bitmap bitmap = CineBitmapBuffer.copy(CineBitmapBuffer.getConfig(), true);
                        // The right-side MSK flag is set before inference starts. Position 50 sets
                        // the left-side flag instead.
                        EXE_AI_MSK_R = true;
                        clickAIInference_Fat(bitmap);
                    }
                    break;
                case 40:
                    //AI: IMT
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    if (CineBitmapBuffer!=null&&CineBitmapBuffer.getWidth()>0){
                        clickAIInference_IMT(CineBitmapBuffer.copy(CineBitmapBuffer.getConfig(), true));
                    }
                    break;
                case 41:
                    //AI: Bladder
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    // The bladder volume display is switched off before the bladder inference runs
                    // on the two captured images.
                    onCanShowBladderVol(false);
                    clickAIInference_Bladder(captureBladderImage1,captureBladderImage2);
                    break;
                case 42:
                    //AI: EF
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    clickAIInference_EF("EF",captureBladderImage1,CineBitmapBuffer);
                    break;
                case 43:
                    imgMMode.stopMMeasure(false);
                    showMVentricleDialog(false);
                    mDistanceIndex=-1;
                    imgMMode.setMDistanceIndex(mDistanceIndex);
                    // Starts a PW-style measurement on the M-mode view after resetting its
                    // distance index and closing the ventricle dialog.
                    imgMMode.startPWMeasure(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    imgMMode.setVisible(true);
                    break;
                case 44:
                    DualFreezeUIStatus(true,44);
                    mImageView.startCardiac(44);
                    break;
                case 45:
                    // In M mode this runs the LA/AO ratio on the M view. In any other mode, 45 is
                    // a cardiac tool on the main image.
                    if (Probe.getMode()== Probe.EnumMode.MODE_M){
                        imgMMode.stopMMeasure(false);
                        mDistanceIndex=-1;
                        imgMMode.setMDistanceIndex(mDistanceIndex);
                        showMVentricleDialog(false);
                        imgMMode.startCardiacLAAORatio(isPortrait);
                    } else {
                        DualFreezeUIStatus(true, 45);
                        mImageView.startCardiac(45);
                    }
                    break;
                case 46:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWVMax(isPortrait);
                    break;
                case 50:
                    clearDualLeftMeasure();
                    EXE_AI_MSK_L = true;
                    // Left-side MSK inference uses the captured image, not the cine buffer, and
                    // clears only the left pane first.
                    clickAIInference_Fat_L(captureBladderImage1);
                    break;
                case 52:
                    AI_IVC_isVentilated = false;
                    usBladderImage1.isIVCVentilated(AI_IVC_isVentilated);
                    // Clicking the same IVC button again always reruns inference. Switching
                    // between 52 and 55 reruns it only while AI_IVC_status is false. Otherwise
                    // only the ventilated flag on the view changes and the earlier result stays.
                    if (lastClickedIVCButton == 52) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    } else if (!AI_IVC_status) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    }
                    lastClickedIVCButton = 52;
                    break;
                case 55:
                    // Unlike 52, which forces "not ventilated", each click here flips the flag.
                    // Two clicks in a row therefore run inference with opposite settings.
                    AI_IVC_isVentilated = !AI_IVC_isVentilated;
                    usBladderImage1.isIVCVentilated(AI_IVC_isVentilated);
                    if (lastClickedIVCButton == 55) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    } else if (!AI_IVC_status) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    }
                    lastClickedIVCButton = 55;
                    break;
                case 56: //adj_polygon
                    adjPolygonIndex = mImageView.getAdjPolygonIndex()+1;
                    if (adjPolygonIndex<mImageView.adjPolygonMaxNum){
                        mImageView.setAdjPolygonIndex(adjPolygonIndex);
                        mImageView.startAdjPolygon();
                    }
                    break;
                case 57:
                    DualFreezeUIStatus(true,57);
                    mImageView.stopOB(58);
                    mImageView.stopOB(59);
                    mImageView.stopOB(60);
                    mImageView.stopOB(61);
                    // Resets the shared canine index so a later 61 starts its pair from slot 0
                    // again.
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(57);
                    break;
                case 58:
                    DualFreezeUIStatus(true,58);
                    mImageView.stopOB(57);
                    mImageView.stopOB(59);
                    mImageView.stopOB(60);
                    mImageView.stopOB(61);
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(58);
                    break;
                case 59:
                    DualFreezeUIStatus(true,59);
                    mImageView.stopOB(58);
                    mImageView.stopOB(57);
                    mImageView.stopOB(60);
                    mImageView.stopOB(61);
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(59);
                    break;
                case 60:
                    DualFreezeUIStatus(true,60);
                    mImageView.stopOB(58);
                    mImageView.stopOB(57);
                    mImageView.stopOB(59);
                    mImageView.stopOB(61);
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(60);
                    break;
                case 61:
                    DualFreezeUIStatus(true,61);
                    mImageView.stopOB(58);
                    mImageView.stopOB(57);
                    mImageView.stopOB(59);
                    mImageView.stopOB(60);
                    // Like 38, this places two calipers per click. The index is not reset here,
                    // unlike 57 to 60, so repeated clicks keep adding until CanineHDBDMaxNum.
                    for (int i = 0; i<2; i++){
                        obCanineHDBDIndex = mImageView.getOBCanineHDBDIndex()+1;
                        if (obCanineHDBDIndex<mImageView.CanineHDBDMaxNum){
                            mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                            mImageView.startOB(61);
                        }
                    }
                    break;
                case 62:
                    DualFreezeUIStatus(true,62);
                    mImageView.stopOB(63);
                    mImageView.startOB(62);
                    break;
                case 63:
                    DualFreezeUIStatus(true,63);
                    mImageView.stopOB(62);
                    mImageView.startOB(63);
                    break;
                case 64:
                    FOLIndex = mImageView.getFOLIndex()+1;
                    if (FOLIndex< mImageView.FOLMaxNum){
                        mImageView.setFOLIndex(FOLIndex);
                        mImageView.startFOL();
                    }
                    break;
                case 65:
                    // Cases 65 to 79 clear with true, where 20 to 37 pass false. They also update
                    // the freeze UI after starting the tool, not before.
                    clearOBMeasure(true);
                    mImageView.startOB(65);
                    DualFreezeUIStatus(true,65);
                    break;
                case 66:
                    clearOBMeasure(true);
                    mImageView.startOB(66);
                    DualFreezeUIStatus(true,66);
                    break;
                case 67:
                    clearOBMeasure(true);
                    mImageView.startOB(67);
                    DualFreezeUIStatus(true,67);
                    break;
                case 68:
                    clearOBMeasure(true);
                    mImageView.startOB(68);
                    DualFreezeUIStatus(true,68);
                    break;
                case 69:
                    clearOBMeasure(true);
                    mImageView.startOB(69);
                    DualFreezeUIStatus(true,69);
                    break;
                case 70:
                    clearOBMeasure(true);
                    mImageView.startOB(70);
                    DualFreezeUIStatus(true,70);
                    break;
                case 71:
                    clearOBMeasure(true);
                    mImageView.startOB(71);
                    DualFreezeUIStatus(true,71);
                    break;
                case 72:
                    clearOBMeasure(true);
                    mImageView.startOB(72);
                    DualFreezeUIStatus(true,72);
                    break;
                case 73:
                    clearOBMeasure(true);
                    mImageView.startOB(73);
                    DualFreezeUIStatus(true,73);
                    break;
                case 74:
                    clearOBMeasure(true);
                    mImageView.startOB(74);
                    DualFreezeUIStatus(true,74);
                    break;
                case 75:
                    clearOBMeasure(true);
                    mImageView.startOB(75);
                    DualFreezeUIStatus(true,75);
                    break;
                case 76:
                    clearOBMeasure(true);
                    mImageView.startOB(76);
                    DualFreezeUIStatus(true,76);
                    break;
                case 77:
                    clearOBMeasure(true);
                    mImageView.startOB(77);
                    DualFreezeUIStatus(true,77);
                    break;
                case 78:
                    clearOBMeasure(true);
                    mImageView.startOB(78);
                    DualFreezeUIStatus(true,78);
                    break;
                case 79:
                    clearOBMeasure(true);
                    mImageView.startOB(79);
                    DualFreezeUIStatus(true,79);
                    break;
                case 80:
                    DualFreezeUIStatus(true,80);
                    mImageView.stopOB(81);
                    mImageView.startOB(80);
                    break;
                case 81:
                    DualFreezeUIStatus(true,81);
                    mImageView.stopOB(80);
                    mImageView.startOB(81);
                    break;
                case 82:
                    DualFreezeUIStatus(true,82);
                    mImageView.stopOB(83);
                    mImageView.startOB(82);
                    break;
                case 83:
                    DualFreezeUIStatus(true,83);
                    mImageView.stopOB(82);
                    mImageView.startOB(83);
                    break;
                case 84:
                    DualFreezeUIStatus(true,84);
                    mImageView.stopOB(85);
                    mImageView.startOB(84);
                    break;
                case 85:
                    DualFreezeUIStatus(true,85);
                    mImageView.stopOB(84);
                    mImageView.startOB(85);
                    break;
                case 86:
                    DualFreezeUIStatus(true,86);
                    mImageView.stopOB(87);
                    mImageView.startOB(86);
                    break;
                case 87:
                    DualFreezeUIStatus(true,87);
                    mImageView.stopOB(86);
                    mImageView.startOB(87);
                    break;
                case 100:
                    isGeneral = true;
                    // The popup position is reset before opening. Position 100 always opens the
                    // general tab (window 2).
                    popupwindowMeasure.resetPosition();
                    popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                    popupwindowMeasure.setTabBackground(isGeneral);
                    break;
                case 101:
                    isGeneral = false;
                    popupwindowMeasure.resetPosition();
                    // Picks the preset window from the first feature that matches, in this order.
                    // If none match, no window opens, but the tab background is still set to the
                    // non-general state.
                    if (Probe.mUIFeature.isCardiac()) {
                        popupwindowMeasure.startPopUpWindow(11, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isMSK()) {
                        popupwindowMeasure.startPopUpWindow(10, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBMidLate()) {
                        popupwindowMeasure.startPopUpWindow(8, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBEarly()) {
                        popupwindowMeasure.startPopUpWindow(9, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBCanine()) {
                        popupwindowMeasure.startPopUpWindow(19, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBFeline()) {
                        popupwindowMeasure.startPopUpWindow(20, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBBovine()) {
                        popupwindowMeasure.startPopUpWindow(24, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBOvine()) {
                        popupwindowMeasure.startPopUpWindow(25, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBPorcine()) {
                        popupwindowMeasure.startPopUpWindow(26, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBEquine()) {
                        popupwindowMeasure.startPopUpWindow(27, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isCarotid()) {
                        popupwindowMeasure.startPopUpWindow(12, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isPelvisGYN()) {
                        popupwindowMeasure.startPopUpWindow(23, txvXPreset.getText().toString());
                    }
                    popupwindowMeasure.setTabBackground(isGeneral);
                    break;
                default:break;
            }
        }
    }

}
