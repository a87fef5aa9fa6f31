package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONObject;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private AlertDialog SysAlert;
    protected Probe.EnumMode mode;
    private BodyMarkDiaplayView mBodymarkDiaplayView;
    private UsImageView mImageView;
    private int mDefpart_idx = -1;
    private Handler mHandler = new Handler();
    private Button mBtnB_mirror_up_down;

    private String shareMRN, shareName, shareGender, shareBirthday, shareFilePath;

    private TextView dlgHGestureAdjustParam;
    int newGestureParamIdx;
    int newGestureParamInt;
    private boolean firstEnterPWmode;
    private boolean checkEnterPWmode;
    private TextView txvGainPortrait, txvXGain, txvXDR, txvXDepth, txvXTI, txvXMI, txvXRx, txvXPreset;
    private TextView txvXVoltage;

    private TextView txvXdc, txvXGrayMap, txvXCompound, txvXBeamform;
    private int preset_partid;
    private boolean dualStatus;
    private LinearLayout lytOBSummaryTable, lytCardiacSummaryTable;

    //===== BodyMark =====
    private String bodyMarkIcon;
    private int bodyMarkDegree;
    private float bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y;
    private float bodyMarkCir_x, bodyMarkCir_y, bodyMarkR;
    //================

    private boolean shareActivityDisplay;

    private Runnable runnableSwitchMode;

    /**
     * The mirror up/down button shows only in plain B mode with a positive Probe.r, outside
     * bladder measuring and outside dual view. Any other state hides it with GONE, so it takes no
     * layout space.
     */
    private void setMirrorUpDownVisible() {
        if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_B && Probe.r > 0 && !Probe.mUIFeature.isBladderMeasure() && !dualStatus) {
            mBtnB_mirror_up_down.setVisibility(View.VISIBLE);
        } else {
            mBtnB_mirror_up_down.setVisibility(View.GONE);
        }
    }

    /**
     * Only the OB presets and cardiac get a summary table; any other preset leaves both tables
     * untouched. showTableLayout is passed on to the OB setup only, and cardiac always gets true.
     */
    private void resetMeasureTable(int showTableLayout) {
        if (Probe.mUIFeature.isOBMidLate() || Probe.mUIFeature.isOBEarly() || Probe.mUIFeature.isOBCanine() || Probe.mUIFeature.isOBFeline() || Probe.mUIFeature.isOBLivestock()) {
            // Each table is built once, on first use, and reused after that. Only the settings are
            // reapplied on later calls.
            if (lytOBSummaryTable == null) {
                initOBSummaryTable();
            }
            initOBSetting(showTableLayout);
        } else if (Probe.mUIFeature.isCardiac()) {
            if (lytCardiacSummaryTable == null) {
                initCardiacSummaryTable();
            }
            initCardiacSetting(true);
        }
    }

    /**
     * Sends the saved JPEG through a chooser, with the patient fields as extras. If the file at
     * shareFilePath does not exist, nothing is sent and no chooser opens. shareFilePath must not
     * be null, since new File(null) throws.
     */
    private void txvShareFile() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        File imageFile = new File(shareFilePath);
        Log.d("LesonoDEBUG", "shareLauncher imageFile.exists:" + imageFile.getAbsolutePath());
        Uri imageUri = null;
        if (imageFile.exists())
            imageUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", imageFile);
        if (imageUri != null) {
            // The receiving app gets a content URI, not a file path, and cannot read it without
            // this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra("patientID", shareMRN);
            intent.putExtra("patientName", shareName);
            intent.putExtra("patientGender", shareGender);
            intent.putExtra("patientBirthday", shareBirthday);
            // Set before the chooser is started, so it is already true while the other app is in
            // front.
            shareActivityDisplay = true;
            startActivity(Intent.createChooser(intent, "Share to..."));
        }
    }

    /**
     * Warns when the probe rejected the channel forced in system settings, and lists the channels
     * it accepts. A force status of 0 means no channel was forced, so there is nothing to check.
     * WiFi generations above 2 match neither branch, so no dialog appears for them.
     */
    private void checkSystemSetChannelResult() {
        float[] float24GArray = null;
        float[] float5GArray = null;
        float[] floatsAllArray = null;
        boolean bAlert = false;
        int[] checkArray = null;

        if (LelJNI.LelGetWiFiGeneration() < 2) {
            if (Probe.forceChannelStatus == 0) {
                return;
            }
            Log.d("LesonoDEBUG", "24G LelGetWiFiChannel" + DeviceConnActivity.uniqueProbe.LelGetWiFiChannel() + ",Probe.sysSettingChannelList[Probe.forceChannelStatus]:" + Probe.sysSettingChannelList[Probe.forceChannelStatus]);
            // The probe reports a rejected channel as a value of 1 or more. Below 1, bAlert stays
            // false and no dialog is shown.
            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_INVALID_WIFI_CHANNEL.getValue()) >= 1) {
                float24GArray = DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue());
                // The float channel numbers are cut to int for display, e.g. {1.0, 6.0, 11.0}
                // becomes [1, 6, 11].
                checkArray = new int[float24GArray.length];
                for (int i = 0; i < float24GArray.length; i++) {
                    checkArray[i] = (int) float24GArray[i];
                }
                bAlert = true;
                Log.d("LesonoDEBUG", "24G LelGetWiFiChannel float24GArray.length " + float24GArray.length);
            }
        } else if (LelJNI.LelGetWiFiGeneration() == 2) {
            if (Probe.force5GChannelStatus == 0) {
                return;
            }
            Log.d("LesonoDEBUG", "5G LelGetWiFiChannel" + DeviceConnActivity.uniqueProbe.LelGetWiFiChannel() + ",Probe.sysSetting5GChannelList[Probe.force5GChannelStatus]:" + Probe.sysSetting5GChannelList[Probe.force5GChannelStatus]);
            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_INVALID_WIFI_CHANNEL.getValue()) >= 1) {
                float24GArray = DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue());
                float5GArray = DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_5G_AVAILABLE_CHANNEL.getValue());
                // 2.4G channels come first, then 5G, in one list. For example, {1, 6, 11} and {36,
                // 40} give "[1, 6, 11, 36, 40]" in the message.
                floatsAllArray = new float[float24GArray.length + float5GArray.length];
                System.arraycopy(float24GArray, 0, floatsAllArray, 0, float24GArray.length);
                System.arraycopy(float5GArray, 0, floatsAllArray, float24GArray.length, float5GArray.length);
                checkArray = new int[floatsAllArray.length];
                for (int i = 0; i < floatsAllArray.length; i++) {
                    checkArray[i] = (int) floatsAllArray[i];
                }
                bAlert = true;
                Log.d("LesonoDEBUG", "5G LelGetWiFiChannel float24GArray.length " + float24GArray.length);
                Log.d("LesonoDEBUG", "5G LelGetWiFiChannel float5GArray.length " + float5GArray.length);
            }
        }
        if (bAlert) {
            // The dialog cannot be dismissed by back or an outside touch. Only OK closes it, and
            // OK has no listener, so nothing else happens when it is pressed.
            SysAlert = new AlertDialog.Builder(MainActivity2.this)
                    .setMessage(
                            getString(R.string.sys_setting_set_channel_failed) + Arrays.toString(checkArray))
                    .setCancelable(false).setPositiveButton(android.R.string.ok, null).create();
            SysAlert.show();
        }
    }

    @Override
    public void gestureHorizontalScroll(float newParamF, int newParamInt) {
        dlgHGestureAdjustParam.setVisibility(View.VISIBLE);
        newGestureParamIdx = newParamInt;
        if (AppConstant.gestureHParameterType == AppConstant.GestureHParameterType.ColorGain) {
            newGestureParamInt = DeviceConnActivity.uniqueProbe.getAllColorSensitivity()[newParamInt];
            DeviceConnActivity.uniqueProbe.setColorSensitivity(newGestureParamInt);
            // The overlay shows the index 1-based, so index 0 appears as "1".
            dlgHGestureAdjustParam.setText("" + (newParamInt + 1));
        } else {
            // The cast truncates toward zero, so 34.9 sets gain 34.
            newGestureParamInt = (int) newParamF;
            DeviceConnActivity.uniqueProbe.setGain(newGestureParamInt);
            // Every display below reads getGain() back after setGain, so it shows what the probe
            // holds, not the raw request. Once PW mode has been entered, gain is shown as the
            // plain number, without scaling or unit.
            if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode) {
                txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain());
                txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain());
                dlgHGestureAdjustParam.setText("" + DeviceConnActivity.uniqueProbe.getGain());

            } else if (Probe.sysGainRange0_100) {
                // With the 0-100 range enabled, the displayed value is twice the probe gain, e.g.
                // 35 shows as "70".
                txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
                txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
                dlgHGestureAdjustParam.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            } else {
                txvXGain.setText(DeviceConnActivity.uniqueProbe.getGain() + " dB");
                txvGainPortrait.setText(DeviceConnActivity.uniqueProbe.getGain() + " dB");
                dlgHGestureAdjustParam.setText(DeviceConnActivity.uniqueProbe.getGain()+" dB");
            }
        }
    }

    /**
     * Builds the list of tag objects that describes the current frame, its settings and its
     * overlays for dual view. Entries that take an index (AllDepth, AllColorPrf) add one object
     * per array element, with the element index as a string.
     */
    private ArrayList<JSONObject> getDualParametersJsonArrayList() {
        ArrayList<JSONObject> sendJsonArrayList = new ArrayList<>();
        {
            JSONObject jsonObjectProbeType = null;
            jsonObjectProbeType = JsonData.getTagValue("ProbeType", DeviceConnActivity.uniqueProbe.getProbeType() + "");
            sendJsonArrayList.add(jsonObjectProbeType);

            JSONObject jsonObjectDepth = null;
            jsonObjectDepth = JsonData.getTagValue("Depth", DeviceConnActivity.uniqueProbe.getDepth() + "");
            sendJsonArrayList.add(jsonObjectDepth);

            {
                for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllDepth().length; i++) {
                    JSONObject jsonObjectAllDepth = JsonData.getTagIndexValue("AllDepth", i + "", DeviceConnActivity.uniqueProbe.getAllDepth()[i] + "");
                    sendJsonArrayList.add(jsonObjectAllDepth);
                }
            }

            JSONObject jsonObjectImageWidthPx = null;
            jsonObjectImageWidthPx = JsonData.getTagValue("WidthPx", DeviceConnActivity.uniqueProbe.getImageWidthPx() + "");
            sendJsonArrayList.add(jsonObjectImageWidthPx);

            JSONObject jsonObjectImageHeightPx = null;
            jsonObjectImageHeightPx = JsonData.getTagValue("HeightPx", DeviceConnActivity.uniqueProbe.getImageHeightPx() + "");
            sendJsonArrayList.add(jsonObjectImageHeightPx);

            JSONObject jsonObjectColorPrf = null;
            jsonObjectColorPrf = JsonData.getTagValue("ColorPrf", DeviceConnActivity.uniqueProbe.getColorPrf(Probe.EnumMode.MODE_C.getValue()) + "");
            sendJsonArrayList.add(jsonObjectColorPrf);

            for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllColorPrf().length; i++) {
                JSONObject jsonObjectAllColorPrf = JsonData.getTagIndexValue("AllColorPrf", i + "", DeviceConnActivity.uniqueProbe.getAllColorPrf()[i] + "");
                sendJsonArrayList.add(jsonObjectAllColorPrf);
            }

            JSONObject jsonObjectOriginXPx = null;
            jsonObjectOriginXPx = JsonData.getTagValue("OriginXPx", DeviceConnActivity.uniqueProbe.getOriginXPx() + "");
            sendJsonArrayList.add(jsonObjectOriginXPx);

            JSONObject jsonObjectOriginYPx = null;
            jsonObjectOriginYPx = JsonData.getTagValue("OriginYPx", DeviceConnActivity.uniqueProbe.getOriginYPx() + "");
            sendJsonArrayList.add(jsonObjectOriginYPx);

            JSONObject jsonObjectRPx = null;
            jsonObjectRPx = JsonData.getTagValue("RPx", DeviceConnActivity.uniqueProbe.getRPx() + "");
            sendJsonArrayList.add(jsonObjectRPx);

            JSONObject jsonObjectTheta = null;
            jsonObjectTheta = JsonData.getTagValue("Theta", DeviceConnActivity.uniqueProbe.getTheta() + "");
            sendJsonArrayList.add(jsonObjectTheta);

            JSONObject jsonObjectMode = null;
            jsonObjectMode = JsonData.getTagValue("Mode", DeviceConnActivity.uniqueProbe.getMode().getValue() + "");
            sendJsonArrayList.add(jsonObjectMode);

            JSONObject jsonObjectSpeed = null;
            jsonObjectSpeed = JsonData.getTagValue("Speed", DeviceConnActivity.uniqueProbe.getColorMaxFlowSpeedWithAngle() + "");
            sendJsonArrayList.add(jsonObjectSpeed);

            JSONObject jsonObjectFocus = null;
            jsonObjectFocus = JsonData.getTagValue("Focus", DeviceConnActivity.uniqueProbe.getFocusBmode() + "");
            sendJsonArrayList.add(jsonObjectFocus);

            JSONObject jsonObjectRatioPx = null;
            jsonObjectRatioPx = JsonData.getTagValue("RatioPx", DeviceConnActivity.uniqueProbe.getRatioPx() + "");
            sendJsonArrayList.add(jsonObjectRatioPx);

            JSONObject jsonObjectDepthPercentageFocus = null;
            jsonObjectDepthPercentageFocus = JsonData.getTagValue("DepthPercentageFocus", DeviceConnActivity.uniqueProbe.getDepthPercentageFocus() + "");
            sendJsonArrayList.add(jsonObjectDepthPercentageFocus);

            JSONObject jsonObjectPWReverse = null;
            jsonObjectPWReverse = JsonData.getTagValue("PWReverse", DeviceConnActivity.uniqueProbe.getPWReverse() + "");
            sendJsonArrayList.add(jsonObjectPWReverse);

            JSONObject jsonObjectBaselinePWmode = null;
            jsonObjectBaselinePWmode = JsonData.getTagValue("BaselinePWmode", DeviceConnActivity.uniqueProbe.getBaselinePWmode() + "");
            sendJsonArrayList.add(jsonObjectBaselinePWmode);

            JSONObject jsonObjectMirror = null;
            jsonObjectMirror = JsonData.getTagValue("Mirror", DeviceConnActivity.uniqueProbe.getBMirror2() + "");
            sendJsonArrayList.add(jsonObjectMirror);

            // Only the color map of the current mode is exported.
            sendJsonArrayList.add(mImageView.getExportJsonColorMap(DeviceConnActivity.uniqueProbe.getMode().getValue()));

            // A BodyMark entry is always present. When the body mark is hidden, an "N" icon with
            // all geometry at zero takes its place.
            if (mBodymarkDiaplayView != null && mBodymarkDiaplayView.getVisibility() == View.VISIBLE) {
                JSONObject jsonObjectBodyMark = null;
                jsonObjectBodyMark = JsonData.getBodyMark("BodyMark", bodyMarkIcon, bodyMarkDegree, bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y, bodyMarkCir_x, bodyMarkCir_y, bodyMarkR);
                sendJsonArrayList.add(jsonObjectBodyMark);
            } else {
                JSONObject jsonObjectBodyMark = null;
                jsonObjectBodyMark = JsonData.getBodyMark("BodyMark", "N", 0, 0, 0, 0, 0, 0, 0, 0);
                sendJsonArrayList.add(jsonObjectBodyMark);
            }


            sendJsonArrayList.addAll(mImageView.getAllExportJsonAnnotate());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonMeasure());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonEllipse());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonArrow());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonMark());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonAngle());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonPolygon());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonAdjPolygon());

            JSONObject jsonObjectProbeR = null;
            jsonObjectProbeR = JsonData.getTagValue("ProbeR", DeviceConnActivity.uniqueProbe.r + "");
            sendJsonArrayList.add(jsonObjectProbeR);

            //Part
            JSONObject jsonObjectPartidx = null;
            // Exported as "-1" when no default part has been chosen.
            jsonObjectPartidx = JsonData.getTagValue("DefpartIdx", mDefpart_idx + "");
            sendJsonArrayList.add(jsonObjectPartidx);

            //RealProbeType
            JSONObject jsonObjectRealProbeType = null;
            jsonObjectRealProbeType = JsonData.getTagValue("RealProbeType", DeviceConnActivity.uniqueProbe.getRealProbeType() + "");
            sendJsonArrayList.add(jsonObjectRealProbeType);

            //preset_partid
            JSONObject jsonObjectPresetPartId = null;
            jsonObjectPresetPartId = JsonData.getTagValue("PresetPartId", preset_partid + "");
            sendJsonArrayList.add(jsonObjectPresetPartId);

            //bbmode: true or false
            JSONObject jsonObjectIsBBMode = null;
            jsonObjectIsBBMode = JsonData.getTagValue("IsBBMode", isBBmode() + "");
            sendJsonArrayList.add(jsonObjectIsBBMode);

            JSONObject jsonObjectColorBarSpeed = null;
            jsonObjectColorBarSpeed = JsonData.getTagValue("ColorBarSpeed", mImageView.getColorBarSpeed() + "");
            sendJsonArrayList.add(jsonObjectColorBarSpeed);

            // Each device flag is read as on when its value is 1 or more. It is exported as the
            // string "true" or "false", not as a JSON boolean.
            if(DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_POLARITY.getValue())>=1) {
                sendJsonArrayList.add(JsonData.getTagValue("ColorPolarity", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("ColorPolarity", "false"));
            }

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("NeedleEnhance", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("NeedleEnhance", "false"));
            }

            sendJsonArrayList.add(JsonData.getTagValue("NeedleAngle", "" + DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue())));
            // The vertex array is written in Arrays.toString form, e.g. "[12.0, 40.5]".
            sendJsonArrayList.add(JsonData.getTagValue("NeedleAreaVertex",""+Arrays.toString(DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_NEEDLE_ENHANCE_VERTEX_LOCATION.getValue()))));

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("MultiFocus", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("MultiFocus", "false"));
            }

            sendJsonArrayList.add(JsonData.getTagValue("MultiFocusPoint", "" + DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS_POINT.getValue())));

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_UPSIDE_DOWN.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("MirrorUpDown", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("MirrorUpDown", "false"));
            }
            sendJsonArrayList.add(JsonData.getTagValue("Gain", "" + DeviceConnActivity.uniqueProbe.getGain()));
            sendJsonArrayList.add(JsonData.getTagValue("ColorAngle", "" + DeviceConnActivity.uniqueProbe.getColorAngle()));
            sendJsonArrayList.add(JsonData.getTagValue("ColorAngleTan", "" + DeviceConnActivity.uniqueProbe.getColorAngleTan()));

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("Elastography", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("Elastography", "false"));
            }
            sendJsonArrayList.add(mImageView.getExportJsonElastographyCompressColorMap());

            JSONObject jsonObjectROI = null;
            jsonObjectROI = mImageView.getExportJsonROI();
            // The ROI entry is left out entirely when there is no ROI, so readers must not expect
            // it to be present.
            if(jsonObjectROI != null) {
                sendJsonArrayList.add(jsonObjectROI);
            }
        }
        // These entries copy the on-screen label text as it is shown. They therefore carry display
        // formatting, such as the " dB" suffix or the doubled gain, rather than raw probe values.
        JSONObject jsonObjectDualInfo;
        jsonObjectDualInfo = JsonData.getTagValue("TransducerInfo", txvXdc.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("GainInfo", txvXGain.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("DRInfo", txvXDR.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("DepthInfo", txvXDepth.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("PresetInfo", txvXPreset.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("RxInfo", txvXRx.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("TiInfo", txvXTI.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("MiInfo", txvXMI.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("VoltageInfo", txvXVoltage.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("GrayMapInfo", txvXGrayMap.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("CompoundInfo", txvXCompound.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("BeamformInfo", txvXBeamform.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);

        return sendJsonArrayList;
    }

    /**
     * Acts only when mode is already MODE_PW, and returns at once otherwise. Setting
     * checkEnterPWmode makes later gain gestures show the plain gain value.
     */
    private void PW_enter() {
        if (mode != Probe.EnumMode.MODE_PW)
            return;
        mode = Probe.EnumMode.MODE_PW;
        checkEnterPWmode = true;
        firstEnterPWmode = false;
        // The progress dialog is shown before the switch is queued. runnableSwitchMode then runs
        // 100 ms later on mHandler's thread, the thread that created the activity.
        setProgressDlgVisibility(true);
        mHandler.postDelayed(runnableSwitchMode, 100);
    }

}
