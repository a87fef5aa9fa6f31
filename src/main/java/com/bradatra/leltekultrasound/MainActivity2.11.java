package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.model.Burning;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Main scanning screen. It receives probe, image view, gesture, TGC and body mark callbacks
 * through the implemented interfaces.
 */
public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback,
        MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {
    public static String versionName = "1.0.0";

    private int bladderStatus;

    String tag;
    private boolean getConnectionError;
    private boolean allowChangeWiFiChannel;
    private boolean b_eng_open;
    private int reConnectType;
    private PopupWindow popupWindow;
    private AlertDialog SysAlert;
    private boolean switchChangeChannel;

    private Integer[] nDICOMRecordSettingLevel;
    private int nDICOMRecordSettingCurrLevel;
    private int nDICOMRecordSettingProgress;
    private Button mToggleScan;
    private ImageView mEnd_preset;

    /**
     * Builds and shows the overflow menu popup and wires each item. Every item except Setting
     * dismisses the popup when chosen.
     */
    private void showPopup(Point p) {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View drop_view = inflater.inflate(R.layout.popup, null);

        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(drop_view);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // A non-null background lets a touch outside the popup, or the back key, dismiss the
        // focusable popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is offset 30 px right and 30 px down from p. For example, p = (100, 200)
        // places it at (130, 230).
        popupWindow.showAtLocation(drop_view, Gravity.NO_GRAVITY, p.x + 30, p.y + 30);

        TextView txvReviewExam = (TextView)drop_view.findViewById(R.id.txvReviewExam);
        TextView txvEditParentInfo = (TextView)drop_view.findViewById(R.id.txvEditParentInfo);
        TextView txvSavedExam = (TextView)drop_view.findViewById(R.id.txvSavedExam);
        TextView txvCurrentExam = (TextView)drop_view.findViewById(R.id.txvCurrentExam);
        TextView txvSetting = (TextView)drop_view.findViewById(R.id.txvSetting);
        TextView txvReconnection = (TextView)drop_view.findViewById(R.id.txvReconnection);
        TextView txvChannelChange = (TextView)drop_view.findViewById(R.id.txvChannelChange);
        TextView txvDicomRecordSetting = (TextView) drop_view.findViewById(R.id.txvDicomRecordSetting);
        TextView txvAbout = (TextView)drop_view.findViewById(R.id.txvAbout);

        txvReviewExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanScreenRecord();
                Intent intent = new Intent();
                intent.setClass(MainActivity2.this, SavedExamDetailActivity.class);

                // The instance is discarded and is created only before the static getPatientInfo
                // lookup on the next line.
                new PatientInfo(getApplicationContext());
                intent.putExtra("patientId", PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId()).get_patientId());
                Bundle b = new Bundle();
                b.putString("LAST_ACTIVITY_FROM","MainActivity2");
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        txvEditParentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanScreenRecord();
                Intent intent = new Intent();
                intent.setClass(MainActivity2.this, PatientActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("From_MainActivity2", true);
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        txvSavedExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanScreenRecord();
                Intent intent = new Intent();
                intent.setClass(MainActivity2.this, SavedExamActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        txvCurrentExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A live scan is toggled off through the scan button's own click handler before
                // the preset panel is considered.
                if(DeviceConnActivity.uniqueProbe.isLive())
                    mToggleScan.performClick();
                popupWindow.dismiss();
                // showPanel_Preset runs only while mEnd_preset is null.
                if(mEnd_preset == null)
                    showPanel_Preset();
            }
        });

        txvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(getString(R.string.setting));
            }
        });

        txvReconnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                onConnectionError();
            }
        });

        // The channel change item is shown only when allowChangeWiFiChannel is set. Its listener
        // is attached either way.
        if (allowChangeWiFiChannel) {
            txvChannelChange.setVisibility(View.VISIBLE);
        } else {
            txvChannelChange.setVisibility(View.GONE);
        }

        txvChannelChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // While bladderStatus is 1, the channel change is refused and only the
                // cannot-freeze message is shown. Scanning is not stopped and no disconnect dialog
                // appears.
                if (bladderStatus == 1) {
                    SysAlert = new AlertDialog.Builder(MainActivity2.this).
                            setMessage(getString(R.string.bladder_start_cannot_freeze))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    SysAlert.show();
                } else {
                    // During a burning test, the end of the run is tagged with the channel-change
                    // reason before the test is stopped.
                    if(Burning.startBurning){
                        tag = tag + "---Change Channel Disconnection End---";
                        BurningTest(false);
                    }
                    // reConnectType changes only when no channel switch is already under way. It
                    // becomes 1 for a channel change, but 0 if a connection error was already
                    // recorded, so the error case takes precedence.
                    if (!switchChangeChannel) {
                        reConnectType = 1;
                        if (getConnectionError) {
                            reConnectType = 0;
                        }
                    }
                    // The disconnect dialog opens first, and only then is a live scan toggled off
                    // through the button's own click handler.
                    showDisconnectDialog(true);
                    if(DeviceConnActivity.uniqueProbe.isLive())
                        mToggleScan.performClick();
                }
            }
        });

        txvDicomRecordSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.dicom_recording_setting, null);
                final TextView txvSecond = (TextView) view.findViewById(R.id.txvSecond);
                final SeekBar dicom_recording_setting_seekbar = (SeekBar) view.findViewById(R.id.dicom_recording_setting_seekbar);
                // Seekbar positions run from 0 to length - 1, one step per entry in
                // nDICOMRecordSettingLevel.
                dicom_recording_setting_seekbar.setMax(nDICOMRecordSettingLevel.length - 1);
                // A stored value overrides the current level only when it is non-empty.
                // Integer.parseInt throws NumberFormatException if the stored text is not a whole
                // number.
                if (!PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec").isEmpty()) {
                    nDICOMRecordSettingCurrLevel = Integer.parseInt(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));
                }
                // The saved seconds value must be one of the entries in nDICOMRecordSettingLevel.
                // indexOf maps it back to the seekbar position, which also indexes the array on
                // the next lines.
                dicom_recording_setting_seekbar.setProgress(Arrays.asList(nDICOMRecordSettingLevel).indexOf(nDICOMRecordSettingCurrLevel));
                nDICOMRecordSettingProgress = Arrays.asList(nDICOMRecordSettingLevel).indexOf(nDICOMRecordSettingCurrLevel);
                txvSecond.setText(nDICOMRecordSettingLevel[nDICOMRecordSettingProgress] + " Sec");
                dicom_recording_setting_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            nDICOMRecordSettingProgress = progress;
                            txvSecond.setText(nDICOMRecordSettingLevel[nDICOMRecordSettingProgress] + " Sec");
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                builder.setView(view);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The level is stored as a string and then read back, so the in-memory
                        // level always matches what was persisted. Cancel changes neither value,
                        // and the next opening resets the progress from the stored level.
                        PrefrenceData.getInstance().saveMultiFrameSettingFeature(String.valueOf(nDICOMRecordSettingLevel[nDICOMRecordSettingProgress]), "multiframe_record_sec");
                        nDICOMRecordSettingCurrLevel = Integer.parseInt(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                popupWindow.dismiss();
            }
        });

        txvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date currentTime = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy",Locale.ENGLISH);
                View view = getLayoutInflater().inflate(R.layout.about_main, null);
                TextView txvProductName = (TextView) view.findViewById(R.id.txvProductName);
                // Only the first element of the returned string array is shown.
                txvProductName.setText("" + Probe.LelGetStrArray(CommonId.ParamId.STR_PRODUCT_NAME.getValue(), 0)[0]);
                TextView txvAppVer = (TextView) view.findViewById(R.id.txvAppVer);
                txvAppVer.setText("V " + versionName);
                TextView txvKernelVer = (TextView) view.findViewById(R.id.txvKernelVer);
                // The kernel version label shows the same versionName as the app version.
                txvKernelVer.setText("V " + versionName);
                TextView txvFPGAVer = (TextView) view.findViewById(R.id.txvFPGAVer);
                String fpgaVer = Integer.toHexString(LelJNI.LelGetFpgaRev());
                String boardID = Integer.toHexString(LelJNI.LelGetBoardID());
                // The product id is zero-padded two-digit lowercase hex, while the FPGA and board
                // values are unpadded. For example, 0x12, 3 and 5 give "12.3.05".
                String productID = String.format("%02x", (int)Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_SPECIES_ID.getValue()));
                txvFPGAVer.setText(fpgaVer + "." + boardID + "." + productID);
                TextView txvWiFiVer = (TextView) view.findViewById(R.id.txvWiFiVer);
                String wifiVer = Integer.toHexString(LelJNI.LelGetWiFiVersion());
                String country = Probe.LelGetStrArray(CommonId.ParamId.STR_WIFI_COUNTRY_CODE.getValue(), 0)[0];
                txvWiFiVer.setText(wifiVer + "." + country);
                TextView txvWiFiGen = (TextView) view.findViewById(R.id.txvWiFiGen);
                String wifiGen = Integer.toHexString(LelJNI.LelGetWiFiGeneration());
                txvWiFiGen.setText(wifiGen);
                // Battery state of health is only shown in engineering mode
                TextView txvSOHTitle = (TextView)view.findViewById(R.id.txvSOHTitle);
                TextView txvSOH = (TextView) view.findViewById(R.id.txvSOH);
                // -1 means no gauge reading. In that case both SOH views stay hidden even in
                // engineering mode.
                if (DeviceConnActivity.uniqueProbe.getGaugeSOH() == -1) {
                    txvSOHTitle.setVisibility(View.GONE);
                    txvSOH.setVisibility(View.GONE);
                } else {
                    if (b_eng_open) {
                        txvSOHTitle.setVisibility(View.VISIBLE);
                        txvSOH.setVisibility(View.VISIBLE);
                        txvSOH.setText(Integer.toString(DeviceConnActivity.uniqueProbe.getGaugeSOH()) + "%");
                    } else {
                        txvSOHTitle.setVisibility(View.GONE);
                        txvSOH.setVisibility(View.GONE);
                    }
                }

                final ScrollView scrAcknowledgement = (ScrollView) view.findViewById(R.id.scrAcknowledgement);
                final ScrollView scrAbout = (ScrollView) view.findViewById(R.id.scrAbout);
                final TextView textAcknowledgement = (TextView) view.findViewById(R.id.textAcknowledgement);
                final TextView txvAcknowledgement = (TextView) view.findViewById(R.id.txvAcknowledgement);
                final TextView txvWebsiteTitle = (TextView) view.findViewById(R.id.txvWebsiteTitle);
                final TextView txvWebsite = (TextView) view.findViewById(R.id.txvWebsite);

                TextView txvWiFiVerTitle = (TextView) view.findViewById(R.id.txvWiFiVerTitle);
                TextView txvCopyright = (TextView) view.findViewById(R.id.txvCopyright);
                txvCopyright.setText(String.format(Locale.ENGLISH, getString(R.string.about_copyright), df.format(currentTime)));
                txvWebsiteTitle.setVisibility(View.VISIBLE);
                txvWebsite.setVisibility(View.VISIBLE);
                txvAcknowledgement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panes switch before the file is read. If an IOException occurs, the
                        // acknowledgement pane stays visible with whatever text it already held.
                        scrAcknowledgement.setVisibility(View.VISIBLE);
                        scrAbout.setVisibility(View.GONE);
                        try {
                            StringBuilder buf=new StringBuilder();
                            InputStream in = getResources().openRawResource(R.raw.acknowledgements);
                            BufferedReader in2=new BufferedReader(new InputStreamReader(in));
                            String str;
                            // readLine drops the line terminators, so "\n" is appended again. The
                            // resulting text always ends with a newline.
                            while ((str=in2.readLine()) != null) {
                                buf.append(str).append("\n");
                            }
                            textAcknowledgement.setText(buf);
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                new AlertDialog.Builder(MainActivity2.this)
                        .setView(view)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                popupWindow.dismiss();
            }
        });

        // When the DICOM feature flag is off, the recording setting item is hidden after its
        // listener is attached, so it cannot be reached.
        if (!Probe.featureEnable[CommonId.FeatureId.Feature_DICOM.getValue()]) {
            txvDicomRecordSetting.setVisibility(View.GONE);
        }
    }
}
