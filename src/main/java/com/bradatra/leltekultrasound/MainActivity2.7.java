package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {

    /**
     * This is static, so it is shared across instances; onBackPressed reads it and always resets
     * it.
     */
    public static boolean isBreakProbeWiFiConnectforSendDICOM = false;

    private AlertDialog SysAlert;

    private LinearLayout lytInfo;

    private Handler mHandler = new Handler();

    private boolean isEndExam = false;
    private boolean isDisconnect = false;
    private boolean getConnectionError = false;
    private boolean clickedMenuChangeChannel = false;


    /**
     * Back is handled entirely here without calling super, so the activity closes only through the
     * finish() calls below.
     */
    @Override
    public void onBackPressed() {

        // In USB mode, both fan thresholds get the same value before leaving.
        if(Probe.USBMode){
            Log.d(getString(R.string.log_tag)  , "onBackPressed: Probe.USBMode");
            DeviceConnActivity.uniqueProbe.setFanLowerTemperature(70);
            DeviceConnActivity.uniqueProbe.setFanUpperTemperature(70);
        }

        // lastSSID takes retrySSID only when the channel-change menu was used.
        if(clickedMenuChangeChannel){
            Probe.lastSSID = Probe.retrySSID;
        }

        Probe.userSettingHorizontalRuler = false;
        Probe.MainActivityBack = true;
        Probe.MainActivityBackBluetooth = true;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (!getConnectionError) {
                    showLabTest(false);
                }

                // isDisconnect makes the exit path run once; a repeated back press after that does
                // nothing in this runnable.
                if (isEndExam) {
                    if (!isDisconnect) {
                        isDisconnect = true;
                        Log.d(getString(R.string.log_tag)  , "onBackPressed: isEndExam = true" );

                        dismissProgressDlg();

                        TraceInfo4Debug.clickEvent(AppConstant.ClickId.Back_Press_Prog_Click);
                        // When the flag is true, DeviceConnActivity is not launched and this
                        // activity only finishes. The flag is cleared in both branches, so it
                        // affects a single exit.
                        if(!MainActivity2.isBreakProbeWiFiConnectforSendDICOM)
                        {
                            MainActivity2.isBreakProbeWiFiConnectforSendDICOM =false;
                            Intent intent = new Intent(MainActivity2.this, DeviceConnActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            Log.d(getString(R.string.log_tag) , "onBackPressed: isBreakProbeWiFiConnectforSendDICOM = false in MainActivity2.java");
                        }
                        else {
                            MainActivity2.isBreakProbeWiFiConnectforSendDICOM =false;
                            Log.d(getString(R.string.log_tag)  , "onBackPressed: isBreakProbeWiFiConnectforSendDICOM = true in MainActivity2.java" );
                        }
                        finish();
                    } else {
                        return;
                    }
                } else {
                    Log.d(getString(R.string.log_tag)  , "onBackPressed: isEndExam = false (default), show disconnect... dialog" );
                    // When AlertEndExam is 0, the back press is only logged and no dialog opens.
                    // The positive button below sets it to 0, so later presses in that state only
                    // log.
                    if(Probe.AlertEndExam == 0){
                        TraceInfo4Debug.clickEvent(AppConstant.ClickId.End_Exam_User_Click);
                    }else {
                        // The end-exam dialog opens only while lytInfo is visible; otherwise
                        // nothing happens beyond the flag updates above.
                        if (lytInfo.getVisibility() == View.VISIBLE) {
                            TraceInfo4Debug.clickEvent(AppConstant.ClickId.Back_Press_User_Click);
                            SysAlert = new AlertDialog.Builder(MainActivity2.this)
                                    .setMessage(getString(R.string.alert_end_exam_or_not))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.alert_end_exam_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Probe.restorePreset = false;

                                            DeviceConnActivity.uniqueProbe.LelSetParam(0,
                                                    CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(),
                                                    0.0F);

                                            Probe.AlertEndExam = 0;

                                            PatientInfo patientInfo = new PatientInfo(getApplicationContext());
                                            long patientId = CurrentPatientInfo.getPatientId();

                                            PatientModel model = patientInfo.getPatientInfo(patientId);
                                            // Duration is in milliseconds. For example, a start of
                                            // 1,000,000 and a current time of 1,090,000 store
                                            // 90,000 (90 s).
                                            model.set_duration(System.currentTimeMillis() - model.get_startTime());

                                            // Only a successful update ends the exam and leaves
                                            // the screen; on failure the activity stays open.
                                            if (patientInfo.updatePatientInfo(patientId, model)) {
                                                showToast(getString(R.string.end_exam_success));
                                                // A failed index delete is only logged and does not
                                                // stop navigation.
                                                if (!patientInfo.deletePatientIndex()) {
                                                    Log.d(getString(R.string.log_tag), "deletePatientIndex failed");
                                                }
                                                backToDeviceConnectPage();
                                            } else {
                                                showToast(getString(R.string.end_exam_fail));
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.alert_end_exam_not), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            backToDeviceConnectPage();
                                        }
                                    })
                                    .create();
                            SysAlert.show();
                            // Dialog buttons are available only after show(), so these calls must
                            // follow it.
                            SysAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            SysAlert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                        }
                    }
                }
            }
        });
    }

    private void backToDeviceConnectPage() {
        // Navigation runs 500 ms later on mHandler, after the toast has been shown.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDlg();

               Intent intent = new Intent(MainActivity2.this, DeviceConnActivity.class);
                // CLEAR_TOP removes activities above an existing DeviceConnActivity, and finish()
                // closes this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        }, 500);
    }

}
