package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The screen that drives the probe. It reacts to scan, info and USB events from Probe and to
 * gesture, zoom and TGC callbacks from its views.
 */
public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback,
        Probe.ScanListener,
        Probe.InfoListener,
        Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback,
        GestureParamCallback {

    private Dialog progressDialog;
    private TextView txvOBLMPVal;
    private TextView txvOBGAVal;
    private TextView txvOBEDDVal;
    private TextView txvOBDOCVal;
    private RadioButton radioGroupBtnLMP;
    private RadioButton radioGroupBtnEDD;
    /**
     * Fills the LMP, EDD, DOC and GA fields from one "MM/dd/yyyy" date. The id selects which radio
     * button the date belongs to. Any other id leaves all fields untouched. On a ParseException
     * only the stack trace is printed and no field changes.
     */
    private void setOBLMPEDD(int id, String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        try {
            Date currentDate = new Date();
            Date dDate = dateFormat.parse(dateStr);
            if (id == radioGroupBtnLMP.getId()) {
                txvOBLMPVal.setText(dateFormat.format(dDate));
                Calendar dDateCal = Calendar.getInstance();
                dDateCal.setTime(dDate);
                // EDD is LMP + 280 days. For example, 01/01/2024 gives 10/07/2024.
                dDateCal.add(Calendar.DAY_OF_MONTH,280);
                txvOBEDDVal.setText(dateFormat.format(dDateCal.getTime()));
                dDateCal = Calendar.getInstance();
                dDateCal.setTime(dDate);
                // DOC is LMP + 14 days.
                dDateCal.add(Calendar.DAY_OF_MONTH,14);
                txvOBDOCVal.setText(dateFormat.format(dDateCal.getTime()));
                Calendar cal=Calendar.getInstance();
                cal.setTime(dDate);
                long oldTime=cal.getTimeInMillis();
                cal.setTime(currentDate);
                long newTime=cal.getTimeInMillis();
                // 1000*60*60*24*7 = 604,800,000, which still fits in an int, so the product does
                // not overflow before it is widened to float.
                float millisPerWeek=1000*60*60*24*7;
                // If the current date is before the start date, weeks is negative and floor makes
                // w negative as well.
                double weeks = (newTime - oldTime) / millisPerWeek;
                int w = (int) Math.floor(weeks);
                // The days are the fractional week times 7, rounded up. For example, 10.5 weeks
                // gives w = 10 and d = ceil(3.5) = 4, shown as "10W 4D".
                int d = (int) Math.ceil((weeks - Math.floor(weeks))*7);
                // A fraction above 6/7 rounds up to 7 days. For example, 6.9 weeks would read "6W
                // 7D", so it is carried into the next week and shows as "7W 0D".
                if(d==7){
                    w++;
                    d=0;
                }
                txvOBGAVal.setText(w+"W"+" "+d+"D");
            } else if (id == radioGroupBtnEDD.getId()) {
                txvOBEDDVal.setText(dateFormat.format(dDate));
                Calendar dDateCal = Calendar.getInstance();
                dDateCal.setTime(dDate);
                dDateCal.add(Calendar.DAY_OF_MONTH,-280);
                txvOBLMPVal.setText(dateFormat.format(dDateCal.getTime()));
                Calendar docCal = Calendar.getInstance();
                docCal.setTime(dDate);
                // EDD - 266 days equals LMP + 14 days, so DOC matches what the LMP branch produces
                // for the same pregnancy.
                docCal.add(Calendar.DAY_OF_MONTH,-266);
                txvOBDOCVal.setText(dateFormat.format(docCal.getTime()));
                Calendar calNew=Calendar.getInstance();
                // Gestational age is counted from the LMP derived above, not from the entered EDD.
                long oldTime=dDateCal.getTimeInMillis();
                calNew.setTime(currentDate);
                long newTime=calNew.getTimeInMillis();
                float millisPerWeek=1000*60*60*24*7;
                double weeks = (newTime - oldTime) / millisPerWeek;
                int w = (int) Math.floor(weeks);
                int d = (int) Math.ceil((weeks - Math.floor(weeks))*7);
                if(d==7){
                    w++;
                    d=0;
                }
                txvOBGAVal.setText(w+"W"+" "+d+"D");
            }
        }catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private AlertDialog disconnectPanelAlert;
    private View mDisconnectPanel;
    private TextView txvDisconnectTitle;
    private LinearLayout lytDisconnectDlg;
    private LinearLayout lytDisconnectBtn;
    private TextView txvDisconnectNote;
    private ImageView imgDisconnectIcon;
    private Button btnDisconnectKeep;
    private Button btnDisconnectBack;
    private int preset_partid;
    private boolean[] preset_allow;
    private int reConnectType;
    private boolean getConnectionError;
    private boolean switchReconnection;
    private boolean switchChangeChannel;
    private boolean isEndExam;
    private Handler mHandler = new Handler();
    private Runnable runnableFreezeProbe;
    private boolean clickedMenuChangeChannel;
    public boolean scanOnUI;
    private Button btnLabStop;
    private UsImageView mImageView;
    private Button mToggleScan;
    private int mDefpart_idx = -1;

    /**
     * Shows or hides the disconnect dialog. reConnectType selects its text and buttons. With 0, 2
     * and 3, Keep freezes the image and Back leaves the screen. With 1, Keep means "no" and Back
     * means "yes". With 4 there is only an OK button.
     */
    private void showDisconnectDialog(boolean isShow) {
        if(isShow){
            if(lytDisconnectDlg == null){
                initDisconnectDialog();
            }

            // Type 4 hides this button, so it is made visible again on every show.
            btnDisconnectBack.setVisibility(View.VISIBLE);
            if(reConnectType == 0 ||
                    reConnectType == 2 ||
                    reConnectType == 3) {

                if(reConnectType == 0){
                    txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title));
                    txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note));
                } else if(reConnectType == 2){
                    txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title2));
                    txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note2));
                }else {
                    txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title3));
                    txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note3));
                }
                btnDisconnectKeep.setText(getString(R.string.disconnect_dlg_keep_freeze));
                btnDisconnectBack.setText(getString(R.string.disconnect_dlg_back));
                // The current preset, part and mode are stored in Probe's static restore fields
                // before the reconnect status is set to 1.
                Probe.restorePreset = true;
                Probe.restoreDefpart = mDefpart_idx;
                Probe.restoreDBPartID = preset_partid;
                Probe.restorePresetAllow = preset_allow;
                Probe.restoreSSID = Probe.retrySSID;
                Log.d(getString(R.string.log_tag), "showDisconnectDialog: restoreSSID: " + Probe.restoreSSID);
                Log.d(getString(R.string.log_tag), "showDisconnectDialog: preset_partid: " + preset_partid);
                Probe restoreProbe = DeviceConnActivity.uniqueProbe;
                Probe.restoreMode = Probe.getMode();
                Log.d(getString(R.string.log_tag), "showDisconnectDialog: getBMirror2: " + DeviceConnActivity.uniqueProbe.getBMirror2());
                Probe systemProbe = DeviceConnActivity.uniqueProbe;
                Probe.LelSetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(), 1.f);
            } else if(reConnectType == 1) {
                txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title1));
                txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note1));
                btnDisconnectKeep.setText(getString(R.string.scu_no));
                btnDisconnectBack.setText(getString(R.string.scu_yes));
            } else if(reConnectType == 4){
                btnDisconnectBack.setVisibility(View.GONE);
                txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title4));
                txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note4));
                btnDisconnectKeep.setText(getString(R.string.alert_ok));
            }
            // A new AlertDialog is built on every show. It cannot be cancelled, so it closes only
            // through its own buttons.
            disconnectPanelAlert = new AlertDialog.Builder(this).setView(mDisconnectPanel).setCancelable(false).create();
            disconnectPanelAlert.show();
            // getWindow is called after show, when the dialog window exists.
            disconnectPanelAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Types 2 and 3 come from a channel change. A running scan is stopped, the pending
            // freeze runnable is dropped, and the UI is switched to the stopped state.
            if((reConnectType == 2 ||
                    reConnectType == 3) && scanOnUI){
                releaseScreenOn();
                DeviceConnActivity.uniqueProbe.stopScan();
                if(mHandler != null){
                    mHandler.removeCallbacks(runnableFreezeProbe);
                }
                if(btnLabStop != null){
                    btnLabStop.performClick();
                }
                scanOnUI = false;
                if(mImageView != null){
                    mImageView.scanOn = false;
                    onScanStopped_UI();
                }
            }

        } else {
            // Hiding only dismisses a dialog that is currently showing. Calling it with nothing
            // shown is a no-op.
            if(disconnectPanelAlert != null && disconnectPanelAlert.isShowing()){
                disconnectPanelAlert.dismiss();
            }
        }
    }

    private void initDisconnectDialog() {
        mDisconnectPanel = getLayoutInflater().inflate(R.layout.dialog_disconnection, null);
        lytDisconnectDlg = mDisconnectPanel.findViewById(R.id.disconnect_dialog);
        txvDisconnectTitle = mDisconnectPanel.findViewById(R.id.disconnect_title);
        lytDisconnectBtn = mDisconnectPanel.findViewById(R.id.disconnect_btn);
        txvDisconnectNote = mDisconnectPanel.findViewById(R.id.disconnect_note);
        imgDisconnectIcon = mDisconnectPanel.findViewById(R.id.disconnect_icon);

        btnDisconnectKeep = mDisconnectPanel.findViewById(R.id.disconnect_keep);
        btnDisconnectKeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEndExam = false;
                showDisconnectDialog(false);
                ((ViewGroup)(mDisconnectPanel)).removeView(lytDisconnectDlg);
                lytDisconnectDlg = null;

                // Keep means "no" for type 1. The scan toggle is pressed only if the probe is not
                // live and no connection error was recorded.
                if(reConnectType == 1 &&
                        !DeviceConnActivity.uniqueProbe.isLive() && !getConnectionError){
                    mToggleScan.performClick();
                }
            }
        });

        btnDisconnectBack = mDisconnectPanel.findViewById(R.id.disconnect_back);
        btnDisconnectBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(reConnectType == 0 ||
                        reConnectType == 2 ||
                        reConnectType == 3){
                    onBackPressed();

                } else if(reConnectType == 1){

                    // While the probe is live, the Back click does nothing and the dialog stays
                    // open.
                    if(!DeviceConnActivity.uniqueProbe.isLive()){
                        showDisconnectDialog(false);
                        ((ViewGroup)(mDisconnectPanel)).removeView(lytDisconnectDlg);
                        lytDisconnectDlg = null;
                        clickedMenuChangeChannel = true;

                        int wifiGen = LelJNI.LelGetWiFiGeneration();

                        //set channel order on 24g
                        if(wifiGen < 2){
                            // The order is rebuilt only when the SSID differs from the retry SSID
                            // or a forced channel status is set.
                            if(!Probe.lastSSID.equals(Probe.retrySSID) ||
                                    Probe.forceChannelStatus != 0){
                                Log.d("LesonoDEBUG", "defineWiFiChannelOrder2 24g -1");
                                Probe.currChannelIndex = 0;
                                Probe.nextChannelIndex = 0;
                                Probe.defineWiFiChannelOrder2(-1);
                            }
                        }

                        //set channel order on 5g
                        else if(wifiGen == 2){
                            if(!Probe.lastSSID.equals(Probe.retrySSID) ||
                                    Probe.force5GChannelStatus != 0){
                                Log.d("LesonoDEBUG", "defineWiFiChannelOrder2 5g -1");
                                Probe.currChannelIndex = 0;
                                Probe.nextChannelIndex = 0;
                                Probe.defineWiFiChannelOrder2(-1);
                            }
                        }

                        // After 2 s, the channel is changed only if neither a reconnection nor a
                        // channel switch is in progress. The outcome re-shows this dialog as type
                        // 2 on success or type 3 on failure.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!switchReconnection && !switchChangeChannel) {
                                    switchChangeChannel = true;
                                    boolean setChannelDone = setWiFiChannel();
                                    if(setChannelDone) {
                                        reConnectType = 2;
                                    } else {
                                        reConnectType = 3;
                                    }
                                    getConnectionError = true;
                                    if(!isEndExam){
                                        isEndExam = true;
                                    }
                                    showDisconnectDialog(true);
                                }else{
                                    showToast(getString(R.string.disconnect_cannot_change_channel));
                                    reConnectType = 0;
                                }
                            }
                        }, 2000);
                    }
                }
            }
        });
    }

    private RelativeLayout rlyThermalThrottle;
    private EditText edtBModeThermalThrottle;
    private EditText edtCModeThermalThrottle;
    private ImageView imgEndThermalThrottle;
    private Button btnSetThermalThrottle;
    private View mThermalThrottlePanel;
    /**
     * Hiding sets the panel to GONE and keeps it. The close and set buttons remove it instead, so
     * the next show re-inflates it and reloads the current settings.
     */
    private void showThermalThrottleDialog(boolean isShow) {
        if(isShow){
            if(rlyThermalThrottle == null) {
                initThermalThrottleDialog();
            } else {
                rlyThermalThrottle.setVisibility(View.VISIBLE);
            }

        } else {
            if(rlyThermalThrottle != null) {
                if ( rlyThermalThrottle != null) {
                    rlyThermalThrottle.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initThermalThrottleDialog() {
        // With attachToRoot set to true, inflate returns the root, so mThermalThrottlePanel is
        // capturedArea itself. The removeView calls below detach only rlyThermalThrottle from it.
        mThermalThrottlePanel = getLayoutInflater().inflate(R.layout.dialog_thermal_throttle, capturedArea, true);

        rlyThermalThrottle = mThermalThrottlePanel.findViewById(R.id.rlyThermalThrottle);

        edtBModeThermalThrottle = mThermalThrottlePanel.findViewById(R.id.edtBModeThermalThrottle);
        Probe systemProbe = DeviceConnActivity.uniqueProbe;
        // Index 0 holds the B-mode setting and index 1 the C-mode setting. Only the first string
        // of each array is shown.
        edtBModeThermalThrottle.setText(Probe.LelGetStrArray(CommonId.ParamId.STR_THERMAL_THROTTLE_SETTING.getValue(), 0)[0]);

        edtCModeThermalThrottle = mThermalThrottlePanel.findViewById(R.id.edtCModeThermalThrottle);
        systemProbe = DeviceConnActivity.uniqueProbe;
        edtCModeThermalThrottle.setText(Probe.LelGetStrArray(CommonId.ParamId.STR_THERMAL_THROTTLE_SETTING.getValue(), 1)[0]);

        imgEndThermalThrottle = mThermalThrottlePanel.findViewById(R.id.imgEndThermalThrottle);
        imgEndThermalThrottle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThermalThrottleDialog(false);
                ((ViewGroup) (mThermalThrottlePanel)).removeView(rlyThermalThrottle);
                rlyThermalThrottle = null;
            }
        });

        btnSetThermalThrottle = mThermalThrottlePanel.findViewById(R.id.btnSetThermalThrottle);
        btnSetThermalThrottle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String BModeSetting = edtBModeThermalThrottle.getText().toString();
                String CModeSetting = edtCModeThermalThrottle.getText().toString();
                Probe systemProbe = DeviceConnActivity.uniqueProbe;
                // The second argument uses the same indices as above: 0 for B mode, 1 for C mode.
                Probe.setThermalThrottle(BModeSetting, 0);
                systemProbe = DeviceConnActivity.uniqueProbe;
                Probe.setThermalThrottle(CModeSetting, 1);
                showThermalThrottleDialog(false);
                ((ViewGroup) (mThermalThrottlePanel)).removeView(rlyThermalThrottle);
                rlyThermalThrottle = null;
            }
        });
    }



    private FrameLayout capturedArea;
    private View appGuidanceView;
    private RelativeLayout activityBmode;
    private FrameLayout frmAppGuidance;
    private ImageView imgAppGuidance;
    private ImageView imgAppGuidancePopupItem;
    private TextView txvAppGuidance;
    private TextView txvAppGuidanceNext;
    private TextView txvAppGuidancePrev;
    private AlertDialog SysAlert;
    /**
     * Showing re-inflates the panel when none is attached. Hiding removes it from the layout
     * entirely.
     */
    private void showAppGuidanceDialog(boolean isShow) {
        if(isShow){
            if(frmAppGuidance == null) {
                initAppGuidanceDialog();
            } else {
                frmAppGuidance.setVisibility(View.VISIBLE);
            }
        } else {
            if(frmAppGuidance != null) {
                if (frmAppGuidance != null) {
                    Log.d("Lesono","appGuidanceView remove");
                    ((ViewGroup) (appGuidanceView)).removeView(frmAppGuidance);
                    frmAppGuidance = null;
                }
            }
        }
    }

    int pageIdx;
    private void initAppGuidanceDialog() {
        // appGuidanceView is activityBmode itself, because inflate attaches to it and returns the
        // root.
        appGuidanceView = getLayoutInflater().inflate(R.layout.app_guidance, activityBmode, true);
        frmAppGuidance = appGuidanceView.findViewById(R.id.frmAppGuidance);
        imgAppGuidance = appGuidanceView.findViewById(R.id.imgAppGuidance);
        imgAppGuidancePopupItem = appGuidanceView.findViewById(R.id.imgAppGuidancePopupItem);
        txvAppGuidance = appGuidanceView.findViewById(R.id.txvAppGuidance);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The large guidance images are decoded at 1/4 width and height, which is 1/16 of the
        // pixels. The popup item images are decoded at full size.
        options.inSampleSize = 4;
        txvAppGuidanceNext = appGuidanceView.findViewById(R.id.txvAppGuidanceNext);
        txvAppGuidanceNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIdx++;
                displayAppGuidancePage(options);
            }
        });

        txvAppGuidancePrev = appGuidanceView.findViewById(R.id.txvAppGuidancePrev);
        txvAppGuidancePrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIdx--;
                displayAppGuidancePage(options);
            }
        });
    }

    /**
     * Only pages 1 to 3 exist. Any other pageIdx, such as 0 after Prev or 4 after Close, removes
     * the guidance panel and shows the tutorial alert.
     */
    private void displayAppGuidancePage(BitmapFactory.Options options) {
        if(pageIdx == 1){
            imgAppGuidance.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_1, options));
            imgAppGuidancePopupItem.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_popup_item_1));
            txvAppGuidance.setText(getString(R.string.app_guidance_page1));
            txvAppGuidancePrev.setVisibility(View.GONE);
            txvAppGuidanceNext.setText(getString(R.string.app_guidance_next));
        }else if(pageIdx == 2){
            imgAppGuidance.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_2, options));
            imgAppGuidancePopupItem.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_popup_item_2));
            txvAppGuidance.setText(getString(R.string.app_guidance_page2));
            txvAppGuidancePrev.setVisibility(View.VISIBLE);
            txvAppGuidanceNext.setText(getString(R.string.app_guidance_next));
        }else if(pageIdx == 3){
            imgAppGuidance.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_3, options));
            imgAppGuidancePopupItem.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_popup_item_3));
            txvAppGuidance.setText(getString(R.string.app_guidance_page3));
            txvAppGuidancePrev.setVisibility(View.VISIBLE);
            txvAppGuidanceNext.setText(getString(R.string.app_guidance_close));
        }else{
            showAppGuidanceDialog(false);
            SysAlert = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.app_guidance_tutorial))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,null).create();
            SysAlert.show();
        }
    }

    private void showToast(String text){
        CommonUtils.showToast(this, text, Toast.LENGTH_SHORT);
    }

    /**
     * All dialog work is posted to the UI thread. A hide request that arrives while no dialog
     * exists creates one and returns without showing it. A hide dismisses and nulls the dialog, so
     * the next show builds a new one.
     */
    private void setProgressDlgVisibility(final boolean isShow) {

        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {

                          if (progressDialog == null) {
                                progressDialog = new Dialog(MainActivity2.this, R.style.CustomProgressDialog);
                                progressDialog.setContentView(R.layout.progress_dialog);
                                progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                                progressDialog.setCancelable(false);
                                if(!isShow){
                                    return;
                                }
                            }
                          
                            if (!isShow) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            } else {
                                if (switchReconnection) {
                                    progressDialog.setCancelable(false);
                                } else {
                                    progressDialog.setCancelable(false);
                                }
                                // show is skipped while the activity is finishing.
                                if (!isFinishing()) {
                                    progressDialog.show();
                                }
                            }
                        
                    }
                });
            }
        }.start();
    }

}
