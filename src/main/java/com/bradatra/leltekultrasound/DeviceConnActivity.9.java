package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.SqliteHelper;
import com.bradatra.utils.LelPDFListener;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Start screen for probe connection. It receives probe system and USB events, user-menu clicks, QR
 * scan results and Wi-Fi status callbacks.
 */
public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener, Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {
    public static Probe uniqueProbe = null;
    public static boolean usbMode = false;
    LinearLayout lytPasswordDialog;
    EditText edtPassword;
    TextView txvPasswordWrong;
    TextView txvPasswordCancel;
    TextView txvPasswordConfirm;
    private View mReceivedIntentDataPanel;
    private FrameLayout frmProbeList;
    private Handler mHandler;
    private Runnable QRLoadingTimeOut;
    private AlertDialog goodChannelLoadAlert;
    private FrameLayout frmProbeListDrawer;
    private float probeListLayoutWidth;
    private boolean ProbeListOn;
    private RelativeLayout rtyFormatLandscape;
    private RelativeLayout rtyFormatPortrait;
    private ImageButton mUserMenu;
    private ImageButton mUserMenuPortrait;
    private PopupwindowHomePageUserMenu popupwindowHomePageUserMenu;
    private Button Btn_reConnect;
    private Button Btn_reConnect_Portrait;
    private FrameLayout frmReceiveIntentData;
    private TextView txvCancelUpdatePatientInfo;
    private TextView txvReceiveIntentData;
    private TextView txvUpdatePatientInfo;
    private PDFView mPDFView;
    private LelPDFListener pdfListener;
    private TextView textProbeStatus;
    private TextView textViewConnectName;
    private TextView textViewConnectStatus;
    private TextView textProbeStatusPortrait;
    private TextView textViewConnectNamePortrait;
    private TextView textViewConnectStatusPortrait;
    private Dialog encryptPercentageProgress;
    private TextView encryptProgressBarPercentage;
    private FrameLayout frmDialog;
    ArrayList<PatientModel> patientModels;

    private void initPassWordDialog() {
        // The dialog is inflated straight into frmDialog, so frmDialog must exist before this
        // runs.
        View viewPW = getLayoutInflater().inflate(R.layout.password, frmDialog, true);

        lytPasswordDialog = (LinearLayout) viewPW.findViewById(R.id.password_input_dialog);
        // Being clickable stops taps on the dialog from reaching views beneath it.
        lytPasswordDialog.setClickable(true);

        edtPassword = (EditText) viewPW.findViewById(R.id.edtPassword);
        txvPasswordWrong = (TextView) viewPW.findViewById(R.id.txvPasswordWrong);

        txvPasswordCancel = (TextView) viewPW.findViewById(R.id.password_input_cancel);
        txvPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPassWordDialog(false);
            }
        });

        txvPasswordConfirm = (TextView) viewPW.findViewById(R.id.password_input_confirm);
        txvPasswordConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two accepted entries open system settings. The typed text is passed on
                // as the "password" extra; any other entry shows the wrong-password notice and
                // keeps the dialog open.
                if (edtPassword.getText().toString().equals("SETTINGS_PASSWORD_PLACEHOLDER") || edtPassword.getText().toString().equals("general")) {
                    String password = edtPassword.getText().toString();
                    showPassWordDialog(false);
                    Intent intent = new Intent(DeviceConnActivity.this, SystemSettingActivity.class);
                    intent.putExtra("password", password);
                    startActivity(intent);
                } else {
                    txvPasswordWrong.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onUserMenuClick(int keyCode) {
        switch (keyCode) {
            case 1:
                mPDFView.setVisibility(View.VISIBLE);
                // The manual is loaded only until the listener reports a completed load; later
                // menu clicks just show the view again.
                if (!pdfListener.IsLoadComplete()) {
                    int pdfID = 0;
                    try {
                        // The raw resource is found by the name held in a string resource rather
                        // than through a fixed R.raw constant. Any lookup failure leaves -1, which
                        // is still passed to openPDFByID.
                        Field idField = R.raw.class.getDeclaredField(getString(R.string.user_manual_filename));
                        // For a static field the object argument to getInt is ignored, so passing
                        // the Field itself is enough.
                        pdfID = idField.getInt(idField);
                    } catch (Exception e) {
                        Log.e(getString(R.string.log_tag), "getDeclaredField error: " + e.toString());
                        pdfID = -1;
                    }
                    openPDFByID(pdfID);
                }
                break;
            case 2:
                startActivity(new Intent(this, UserSettingsActivity.class));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("LesonoDEBUG", "Received: onNewIntent");
        handleIntentfromOtherAPP(intent);
    }

    /**
     * Shows a confirmation panel when another app sends a patient ID. Update opens PatientActivity
     * and finishes this one; Cancel only removes the panel.
     */
    private void handleIntentfromOtherAPP(Intent intent) {
        if (intent != null) {
            Log.d("LesonoDEBUG", "Received: intent");
            StringBuilder receiveInfo;
            String stringExtraToShow = "";
            String patientID = null;
            Bundle receivedBundle = new Bundle();
            // Intents without a "patientID" extra are ignored entirely. If the extra is present
            // but null, the message appears with no ID line and the bundle carries no patientID.
            if (intent.hasExtra("patientID")) {
                receiveInfo = new StringBuilder(getString(R.string.receive_patient_info_message) + "\n");
                patientID = intent.getStringExtra("patientID");
                if (patientID != null) {
                    stringExtraToShow = "\npatientID: " + patientID;
                    receivedBundle.putString("patientID", patientID);
                }
            } else {
                return;
            }

            receiveInfo.append(stringExtraToShow);
            // Show a full-screen panel asking the user whether to use the received data.

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dialogHeight = dm.heightPixels;
            int dialogWidth = dm.widthPixels;

            RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);

            LayoutInflater inflater = getLayoutInflater();
            mReceivedIntentDataPanel = inflater.inflate(R.layout.receive_intent_data_alert, null);
            // The panel is laid over the current content at full display size in pixels.
            addContentView(mReceivedIntentDataPanel, lytParam);

            frmReceiveIntentData = (FrameLayout) mReceivedIntentDataPanel.findViewById(R.id.frmReceiveIntentData);
            txvReceiveIntentData = (TextView) mReceivedIntentDataPanel.findViewById(R.id.txvReceiveIntentData);
            txvCancelUpdatePatientInfo = (TextView) mReceivedIntentDataPanel.findViewById(R.id.txvCancelUpdatePatientInfo);
            txvUpdatePatientInfo = (TextView) mReceivedIntentDataPanel.findViewById(R.id.txvUpdatePatientInfo);

            txvReceiveIntentData.setText(receiveInfo.toString());

            txvUpdatePatientInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent patientActivity = new Intent(DeviceConnActivity.this, PatientActivity.class);

                    // The flags are added to the same bundle when Update is clicked, so
                    // PatientActivity receives the ID together with both flags.
                    receivedBundle.putBoolean("Download_Worklist", true);
                    receivedBundle.putBoolean("Receive_PatientInfo", true);
                    patientActivity.putExtras(receivedBundle);

                    startActivity(patientActivity);
                    finish();
                    ((ViewGroup) mReceivedIntentDataPanel.getParent()).removeView(mReceivedIntentDataPanel);
                }
            });
            txvCancelUpdatePatientInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) mReceivedIntentDataPanel.getParent()).removeView(mReceivedIntentDataPanel);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layouts are looked up lazily, because this can run before they have been cached.
        if (rtyFormatLandscape == null)
            rtyFormatLandscape = (RelativeLayout) findViewById(R.id.rtyFormatLandscape);
        if (rtyFormatPortrait == null)
            rtyFormatPortrait = (RelativeLayout) findViewById(R.id.rtyFormatPortrait);
        // Any orientation other than landscape or portrait hides both layouts.
        rtyFormatLandscape.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
        rtyFormatPortrait.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        if (this.popupwindowHomePageUserMenu != null  && this.popupwindowHomePageUserMenu.isShowing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                updatePopupLocation(mUserMenu, popupwindowHomePageUserMenu);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                updatePopupLocation(mUserMenuPortrait, popupwindowHomePageUserMenu);
            }
        }
        if (this.goodChannelLoadAlert != null && goodChannelLoadAlert.isShowing()) setGoodChannelLoadAlertSize();
        if (frmProbeList != null & frmProbeListDrawer != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Landscape uses a third of the screen width and portrait four fifths. For example,
            // 1920 px gives 640, and 1080 px gives 864.
            probeListLayoutWidth = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE? (float) dm.widthPixels/3 : (float) dm.widthPixels/5*4;
            frmProbeList.getLayoutParams().width = (int)probeListLayoutWidth;
            frmProbeList.requestLayout();
            // A closed drawer is shifted right by its width minus 50dp, so only a 50dp strip stays
            // visible. At 640 px wide and density 2, that is 640 - 100 = 540.
            if (ProbeListOn == false) frmProbeListDrawer.setTranslationX((int)probeListLayoutWidth-dip2px(this, (float)50));
        }

    }

    /**
     * Moves the open user menu to follow its anchor after a rotation.
     */
    private void updatePopupLocation(View anchorView, PopupwindowHomePageUserMenu popupwindowHomePageUserMenu) {
        final int[] location = new int[2];
        ViewTreeObserver vto = anchorView.getViewTreeObserver();

        if (vto.isAlive()) {
            // The anchor's position is read only after the next layout pass, once it has moved to
            // its post-rotation place.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    anchorView.getLocationInWindow(location);
                    popupwindowHomePageUserMenu.updateLocation(location);
                    // Only needed once, after the next layout pass
                    anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Rebuilds patientModels from every stored row and rewrites each record. A percentage dialog
     * is shown while this runs.
     */
    private void updatePatientModels() {
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_1");
        // List to hold IDs from the database
        List<Long> patientIds = new ArrayList<>();
        SqliteHelper helper = SqliteHelper.getInstance(getApplicationContext());
        Cursor cursor = helper.selectAllData();
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_2");

        patientModels.clear();
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_3");
        // IDs are collected and the cursor is closed before any per-patient query or update runs,
        // so no cursor stays open while records are rewritten.
        if (cursor.getCount() > 0) {
            Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_4");
            while (cursor.moveToNext()) {
                Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_5");
                Long patientId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                patientIds.add(patientId);
            }
        }
        
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_6");
        cursor.close();

        int totalPatients = patientIds.size();
        // With no rows, the progress dialog is hidden at once and nothing else runs.
        if (totalPatients == 0) {
            Log.d("2024xxxx", "No data to process.");
            showEncryptPercentageProgress(false, "");
            return;
        }

        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_7");
        // Report progress about five times. For example, 12 patients gives every 2nd patient; 3
        // patients gives max(1, 0) = 1, so every patient.
        int updateInterval = Math.max(1, totalPatients / 5);
        // A PatientInfo instance is built before the static calls below; the instance itself is
        // not kept.
        new PatientInfo(getApplicationContext());
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_8");
        int processedCount = 0;

        // Iterate through the collected IDs and query each one
        for (Long id : patientIds) {
            Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_2 with id = " + id);
            PatientModel model = PatientInfo.getPatientInfoWithNoEncryptedKey(id);
            // Null models are skipped and not added or updated, but they still count toward
            // progress.
            if (model != null) {
                patientModels.add(model);
                updatePatientInfo(id, model);
            }

            processedCount++;
            // Update progress
            if (processedCount % updateInterval == 0 || processedCount == totalPatients) {
                // Integer percent, truncated. For example, 7 of 12 gives 58, and the last patient
                // always gives 100.
                int progress = (int) ((processedCount / (float) totalPatients) * 100);
                showEncryptPercentageProgress(true, progress + "%");

                try {
                    // Any RuntimeException thrown here is swallowed, so the loop always runs on to
                    // the last ID.
                    EncryptStopException();
                } catch (RuntimeException ee) {
                }
            }
        }

        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_9");
        showEncryptPercentageProgress(false, "");
    }

    private void updatePatientInfo(long patientId, PatientModel patientModel) {
        new PatientInfo(getApplicationContext());
        PatientInfo.updatePatientInfo(patientId, patientModel);
    }

    /**
     * Posts to the UI thread so worker code can call it. After the activity is finishing or
     * destroyed, the call does nothing.
     */
    private void showEncryptPercentageProgress(boolean bDisplayOrNot, String percentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ensure the activity is still valid before touching the dialog
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (encryptPercentageProgress == null) {
                    // A hide request with no dialog does nothing. Only a show request creates one.
                    if (!bDisplayOrNot) return;

                    encryptPercentageProgress = new Dialog(DeviceConnActivity.this, R.style.CustomProgressDialog);
                    encryptPercentageProgress.setContentView(R.layout.encrypt_percentage_progress);
                    encryptPercentageProgress.getWindow().getAttributes().gravity = Gravity.CENTER;
                    encryptPercentageProgress.setCancelable(false);

                    encryptProgressBarPercentage = (TextView) encryptPercentageProgress.findViewById(R.id.encryptProgressBarPercentage);
                }

                // Safely update TextView if reference still exists
                if (encryptProgressBarPercentage != null) {
                    encryptProgressBarPercentage.setText(percentage);
                }

                // The references are cleared only after a real dismiss, so the next show builds a
                // fresh dialog.
                if (bDisplayOrNot && !encryptPercentageProgress.isShowing()) {
                    encryptPercentageProgress.show();
                } else if (!bDisplayOrNot && encryptPercentageProgress.isShowing()) {
                    encryptPercentageProgress.dismiss();
                    // Clean up references to avoid leaks
                    encryptPercentageProgress = null;
                    encryptProgressBarPercentage = null;                    
                }
            }
        });
    }

    private void setLelDefaultIDBeforeConnect(String SSID) {
        // Nothing is set in USB mode or when there is no SSID.
        if (usbMode || SSID == null) return;
        // Quotes around the SSID are stripped before splitting.
        SSID = SSID.replace("\"", "");
        String[] param = SSID.split("-");
        // At least three dash-separated parts are needed. The second part, uppercased, becomes the
        // default ID, so "X-ab12-Y" gives "AB12".
        if (param.length >= 3) {
            String MAC = SSID.replaceAll("\"", "").split("-")[1].toUpperCase();
            uniqueProbe.setDefaultIDBeforeConnect(MAC);
        }
    }

    @Override
    public void onAvailable(Network network) {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity.onAvailable connectSSID_AndroidQ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Network callbacks arrive off the UI thread, so the UI update is posted.
                EventTrigger_COMPLETED();
            }
        });
    }

    @Override
    public void onUnavailable() {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity.onUnavailable connectSSID_AndroidQ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancel the pending QR timeout so it cannot fire after this failure has been
                // handled.
                if (QRLoadingTimeOut != null) mHandler.removeCallbacks(QRLoadingTimeOut);
                setProgressDlgVisibility(false);
                showAllertConnRetryFail();
                FPGAfinishReset();
                textProbeStatus.setText(getString(R.string.title_invalid_device));
                textProbeStatusPortrait.setText(getString(R.string.title_invalid_device));
                textViewConnectName.setText(WifiControl.getConnectedSSID());
                textViewConnectNamePortrait.setText(WifiControl.getConnectedSSID());
                textViewConnectStatus.setText(R.string.not_connected);
                textViewConnectStatusPortrait.setText(R.string.not_connected);
                Btn_reConnect.setVisibility(View.GONE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onLost(Network network) {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity.onLost connectSSID_AndroidQ");

    }

    /**
     * Thresholds in dBm are exclusive. -35 maps to 4, not 5; -40 gives 4; -75 and below give 0.
     */
    private int wifiSignal0to5(int Signal) {
        if (Signal > -35) return 5;
        if (Signal > -45) return 4;
        if (Signal > -55) return 3;
        if (Signal > -65) return 2;
        if (Signal > -75) return 1;
        return 0;
    }

    public void showUsbMsg() {
    }

    @Override
    public void onInitializedFpgaUpdateError() {
    }
}
