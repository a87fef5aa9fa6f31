/*
 * Shows a screen of toggle and cycle buttons for device and app settings, each mirrored in a
 * static Probe field and, for most, in the default SharedPreferences. loadLayout copies the saved
 * values into Probe and draws each button, then onClick changes, redraws and saves them. A second
 * panel lists PDF formats and replaces the settings scroll view until back is pressed. A search
 * box counts files in the app's files directory and its video subfolder whose names contain the
 * typed text, and the export icon then copies those matches, the patient database, FEBE.db and the
 * preferences file into a timestamped folder in the background. An SSID field, filled by typing or
 * by a QR scan, asks LelJNI for a password and shows it in a dialog with a copy button.
 */
package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.adapter.LanguageListAdapter;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the single click listener for every button and icon bound in loadLayout, and as the
 * receiver of the QR scan results registered in onCreate.
 */
public class SystemSettingActivity extends BaseActivity implements View.OnClickListener, QRScannerUtil.QRScanResultListener {

    private Toast mToast = null;

    private View mImgBack;
    private Button mBtnMultiFrameMode;
    private Button mBtnMultiFrameImageSize;
    private Button mBtnQuickSaveImage;
    private Button mBtnSetWiFiChannel;
    private Button mBtnSet5GWiFiChannel;
    private Button mBtnAutoSetGoodWiFiChannel;
    private Button mBtnSetChargeWhileScanning;
    private Button mBtnAppium;
    private Button mBtnScreenRecord;
    private Button mBtnFPGAUpdate;
    private Button mBtnWorkListMoreInfo;
    private Button mBtnASR;
    private Button mBtn713SwitchHead;
    private Button mBtnGainRange;
    private Button mBtnDisableGauge;
    private Button mBtnPDFSelect;
    /**
     * Shows the count from the last submitted search; it is hidden while the search box is empty.
     */
    private TextView txvFilesCounts;
    private EditText edtFilesSearch;
    private ImageView imgFilesExport;
    private EditText edtSSIDPasswordInquiry;
    private ImageView imgSSIDQRcodeScan;

    /**
     * Keys into the default SharedPreferences; each toggle or cycle button reads its key in
     * loadLayout and writes it in onClick, and the public ones are reachable from other classes.
     */
    private final String LEL_SYS_SETTING_FPGA_UPDATE = "LEL_SYS_SETTING_FPGA_UPDATE";
    private final String LEL_SYS_SETTING_CHANNEL = "LEL_SYS_SETTING_CHANNEL";
    private final String LEL_SYS_SETTING_5G_CHANNEL = "LEL_SYS_SETTING_5G_CHANNEL";
    private final String LEL_SYS_SETTING_AUTO_GOOD_CHANNEL = "LEL_SYS_SETTING_AUTO_GOOD_CHANNEL";
    private final String LEL_SYS_SETTING_CHARGE_WHILE_SCANNING = "LEL_SYS_SETTING_CHARGE_WHILE_SCANNING";
    public final static String LEL_SYS_SETTING_WORKLIST_MORE_INFO = "LEL_SYS_SETTING_WORKLIST_MORE_INFO";
    public final static String LEL_SYS_SETTING_ASR = "LEL_SYS_SETTING_ASR";
    /**
     * The ASR toggle is read and written under this key, with true as its default.
     */
    public static final String LEL_SYS_SETTING_ASR_OPEN = "LEL_SYS_SETTING_ASR_OPEN";
    public final static String LEL_SYS_SETTING_713_SWITCH_HEAD = "LEL_SYS_SETTING_713_SWITCH_HEAD";
    public final static String LEL_SYS_SETTING_GAIN_RANGE_0_100 = "LEL_SYS_SETTING_GAIN_RANGE_0_100";
    public final static String LEL_SYS_SETTING_DISABLE_GAUGE = "LEL_SYS_SETTING_DISABLE_GAUGE";
    /**
     * Holds the ListView position of the chosen PDF format, counted with the header row, so the
     * first format is stored as 1 and the second as 2.
     */
    public final static String LEL_SYS_SETTING_PDF_FORMAT = "LEL_SYS_SETTING_PDF_FORMAT";
    private final String LEL_SYS_SETTING_SCREEN_RECORD = "LEL_SYS_SETTING_SCREEN_RECORD";

    /**
     * Set in onCreate before loadLayout runs, because loadLayout reads every saved setting from
     * it.
     */
    private SharedPreferences prefs;

    private LinearLayout ltyPDFFormat;
    private ListView lstPDFFormat;
    private LanguageListAdapter pdfFormatAdapter;
    private ScrollView scrSystemSetting;

    /**
     * Password extra from the launching intent; only the exact value "general" reveals the PDF
     * format button.
     */
    private String password = "";

    /**
     * Registered in onCreate, during the activity's creation as the result API requires, and
     * launched by the QR icon.
     */
    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;
    /**
     * Created in ExportTask.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Matches from the last search run by countFilesWithString; export copies exactly these
     * arrays, so they stay null until a non-blank search has been submitted with Done.
     */
    File[] imageFiles;
    File[] videoFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before loadLayout, which uses it to decide whether the PDF format button is shown.
        password = getIntent().getStringExtra("password");

        loadLayout();
        // Registration has to happen here rather than on click, since the launcher is later handed
        // to QRScannerUtil.initiateQRScan.
        QRScannerLauncher = QRScannerUtil.registerQRScan(SystemSettingActivity.this, SystemSettingActivity.this);
        Brightness.setLelBrightnessMax(SystemSettingActivity.this);
    }

    /**
     * Short toasts go through CommonUtils; used for the copy confirmation and for the export
     * warning.
     */
    private void showToast(String text) {
        CommonUtils.showToast(this, text, Toast.LENGTH_SHORT);
    }

    /**
     * Binds every view and wires its listener, then copies each saved preference into its Probe
     * field and redraws the matching button, so the screen opens showing the stored state.
     */
    private void loadLayout() {
        mImgBack = findViewById(R.id.system_setting_imgBack);
        UiHelper.Companion.adaptTopbar(mImgBack);
        mImgBack.setOnClickListener(this);

        mBtnMultiFrameMode = findViewById(R.id.system_setting_multi_mode);
        mBtnMultiFrameMode.setOnClickListener(this);
        mBtnMultiFrameImageSize = findViewById(R.id.system_setting_multi_imgSize);
        mBtnMultiFrameImageSize.setOnClickListener(this);
        mBtnQuickSaveImage = findViewById(R.id.system_setting_quickSave);
        mBtnQuickSaveImage.setOnClickListener(this);
        mBtnSetWiFiChannel = findViewById(R.id.system_setting_channel);
        mBtnSetWiFiChannel.setOnClickListener(this);
        mBtnSet5GWiFiChannel = findViewById(R.id.system_setting_5g_channel);
        mBtnSet5GWiFiChannel.setOnClickListener(this);
        mBtnAutoSetGoodWiFiChannel = findViewById(R.id.system_setting_auto_good_channel);
        mBtnAutoSetGoodWiFiChannel.setOnClickListener(this);
        mBtnSetChargeWhileScanning = findViewById(R.id.system_setting_allow_charge);
        mBtnSetChargeWhileScanning.setOnClickListener(this);
        mBtnAppium = findViewById(R.id.system_setting_appium);
        mBtnAppium.setOnClickListener(this);

        mBtnScreenRecord = findViewById(R.id.system_setting_screen_record);
        mBtnScreenRecord.setOnClickListener(this);

        mBtnFPGAUpdate = findViewById(R.id.system_setting_fpga_update);
        mBtnFPGAUpdate.setOnClickListener(this);

        mBtnWorkListMoreInfo = findViewById(R.id.system_setting_worklist_more_info);
        mBtnWorkListMoreInfo.setOnClickListener(this);

        mBtnASR = findViewById(R.id.system_setting_asr);
        mBtnASR.setOnClickListener(this);

        mBtn713SwitchHead = findViewById(R.id.system_setting_show_713_buttom);
        mBtn713SwitchHead.setOnClickListener(this);

        mBtnGainRange = findViewById(R.id.system_setting_gain_range_0_100);
        mBtnGainRange.setOnClickListener(this);

        mBtnDisableGauge = findViewById(R.id.system_setting_disable_gauge);
        mBtnDisableGauge.setOnClickListener(this);

        imgFilesExport = findViewById(R.id.imgFilesExport);
        imgFilesExport.setOnClickListener(this);
        txvFilesCounts = findViewById(R.id.txvFilesCounts);

        edtFilesSearch = findViewById(R.id.edtFilesSearch);
        edtFilesSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The export icon and the count are visible only while the box holds text;
                // clearing the box hides both but does not clear imageFiles and videoFiles until
                // the next search.
                if (charSequence.length() == 0) {
                    imgFilesExport.setVisibility(View.INVISIBLE);
                    txvFilesCounts.setVisibility(View.INVISIBLE);
                } else {
                    imgFilesExport.setVisibility(View.VISIBLE);
                    txvFilesCounts.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edtFilesSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Counting runs only on the keyboard's Done action, not on every keystroke;
                // returning false lets TextView's own Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    txvFilesCounts.setText(countFilesWithString(edtFilesSearch.getText().toString()) + " files");
                }
                return false;
            }
        });

        imgSSIDQRcodeScan = findViewById(R.id.imgSSIDQRcodeScan);
        imgSSIDQRcodeScan.setOnClickListener(this);

        edtSSIDPasswordInquiry = findViewById(R.id.edtSSIDPasswordInquiry);
        edtSSIDPasswordInquiry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d("LesonoDEBUG", "onEditorAction:" + edtSSIDPasswordInquiry.getText().toString());

                    // Blank input is ignored; otherwise the untrimmed text is passed on and
                    // searchSSIDPassword trims it before the lookup.
                    if (edtSSIDPasswordInquiry.getText().toString().trim().equals("")) {
                    } else {
                        searchSSIDPassword(edtSSIDPasswordInquiry.getText().toString());
                    }
                }
                return false;
            }
        });


        mBtnPDFSelect = findViewById(R.id.system_setting_pdf_select);
        mBtnPDFSelect.setOnClickListener(this);

        Log.d("LesonoDEBUG", "pass received:" + (password != null));
        // The extra is dereferenced here, so the launching intent is expected to carry it; any
        // value other than "general" keeps the button gone.
        if(password.equals("general")){
            mBtnPDFSelect.setVisibility(View.VISIBLE);
        }else{
            mBtnPDFSelect.setVisibility(View.GONE);
        }

        scrSystemSetting = findViewById(R.id.scrSystemSetting);

        ltyPDFFormat = findViewById(R.id.ltyPDFFormat);

        // The two format labels; their adapter indices are 0 and 1, while their ListView positions
        // become 1 and 2 once the header row is added.
        String[] pdf_format_List = {
          getString(R.string.sys_setting_pdf_format1),
          getString(R.string.sys_setting_pdf_format2),
        };

        pdfFormatAdapter = new LanguageListAdapter(this, pdf_format_List);
        lstPDFFormat = findViewById(R.id.lstPDFFormat);
        lstPDFFormat.setAdapter(pdfFormatAdapter);
        // Header clicks also reach this listener, so the position is first checked against
        // getHeaderViewsCount.
        lstPDFFormat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        // With one header view, position 0 is the header and nothing is saved for
                        // it.
                        if (pos <= lstPDFFormat.getHeaderViewsCount() - 1) {
                            Log.d("LesonoDEBUG", "Clicked on header");
                        } else {
                            String clickedItem = null;
                            Log.d("LesonoDEBUG", "1 onItemClick " + pos);
                            if (adapterView.getItemAtPosition(pos) != null) {
                                clickedItem = adapterView.getItemAtPosition(pos).toString();
                                // The raw ListView position is stored, e.g. tapping the second
                                // format at position 2 stores 2.
                                prefs.edit().putInt(LEL_SYS_SETTING_PDF_FORMAT, pos).apply();
                                Log.d("LesonoDEBUG", "onItemClick " + clickedItem);
                            }
                            else {
                                Log.e("LesonoDEBUG", "Clicked item is null");
                            }
                        }
                        // Runs for header clicks too; subtracting 1 turns the stored ListView
                        // position back into an adapter index, so stored 2 highlights index 1 and
                        // the default 1 highlights index 0.
                        pdfFormatAdapter.selected_pos = prefs.getInt(LEL_SYS_SETTING_PDF_FORMAT, 1)-1;
                        pdfFormatAdapter.notifyDataSetChanged();
                    }
                }
        );


        // Adds a fixed header row above the formats; it shifts every item position up by one,
        // which the minus 1 above and below depends on.
        TextView headerView = new TextView(this);
        headerView.setText("Taiwan");
        headerView.setTextSize(20);
        lstPDFFormat.addHeaderView(headerView);

        // Sets the initial highlight from the saved position before the list is first drawn.
        pdfFormatAdapter.selected_pos = prefs.getInt(LEL_SYS_SETTING_PDF_FORMAT, 1)-1;

        // multiModeStatus and globalAppiumStatus are only displayed here, not read from
        // preferences, so they show whatever the static fields already hold.
        MultiModeStatusDisplay(Probe.multiModeStatus);
        // Each restore below writes the saved value, or its default, into Probe before drawing, so
        // other code reading Probe sees the stored choice once this screen has opened.
        Probe.forceChannelStatus = prefs.getInt(LEL_SYS_SETTING_CHANNEL, 0);
        ChannelStatusDisplay(Probe.forceChannelStatus);
        Probe.force5GChannelStatus = prefs.getInt(LEL_SYS_SETTING_5G_CHANNEL, 0);
        Channel5GStatusDisplay(Probe.force5GChannelStatus);
        // Auto good channel, FPGA update and ASR default to on when nothing is saved; the other
        // booleans default to off and the two channels and screen record to 0.
        Probe.autoSetGoodChannelMaster = prefs.getBoolean(LEL_SYS_SETTING_AUTO_GOOD_CHANNEL, true);
        AutoSetGoodChannelDisplay(Probe.autoSetGoodChannelMaster);
        Probe.setChargeWhileScanning = prefs.getBoolean(LEL_SYS_SETTING_CHARGE_WHILE_SCANNING, false);
        SetChargeWhileScanningDisplay(Probe.setChargeWhileScanning);
        SetAppiumDisplay( Probe.globalAppiumStatus );
        Probe.screenRecordStatus = prefs.getInt(LEL_SYS_SETTING_SCREEN_RECORD, 0);
        // The saved index picks the label from Probe.sysSettingScreenRecordList; the cycle in
        // onClick keeps it within 0 to 3.
        mBtnScreenRecord.setText(getString(R.string.sys_setting_screen_record )+" "+Probe.sysSettingScreenRecordList[Probe.screenRecordStatus]+" seconds");
        Probe.sysFPGAUpdate = prefs.getBoolean(LEL_SYS_SETTING_FPGA_UPDATE, true);
        SetFPGAUpdateDisplay(Probe.sysFPGAUpdate);
        Probe.sysWorklistMoreInfo = prefs.getBoolean(LEL_SYS_SETTING_WORKLIST_MORE_INFO, false);
        SetWorklistMoreInfoDisplay(Probe.sysWorklistMoreInfo);
        Probe.sysASR = prefs.getBoolean(LEL_SYS_SETTING_ASR_OPEN, true);
        SetASRDisplay(Probe.sysASR);
        Probe.sysShow713Button = prefs.getBoolean(LEL_SYS_SETTING_713_SWITCH_HEAD, false);
        Set713ButtomDisplay(Probe.sysShow713Button);
        Probe.sysGainRange0_100 = prefs.getBoolean(LEL_SYS_SETTING_GAIN_RANGE_0_100, false);
        SetGainRangeButtomDisplay(Probe.sysGainRange0_100);
        Probe.sysDisableGauge = prefs.getBoolean(LEL_SYS_SETTING_DISABLE_GAUGE, false);
        SetDisableGaugeButtomDisplay(Probe.sysDisableGauge);
    }

    @Override
    public void onClick(View v) {
        // Every branch changes one setting, redraws its button through the matching display method
        // and, for most, saves it at once with apply.
        switch (v.getId()) {
            case R.id.system_setting_multi_mode: {
                // Toggled in memory only; no preference is written for this toggle or for the
                // mBtnAppium one.
                Probe.multiModeStatus = !Probe.multiModeStatus;
                MultiModeStatusDisplay(Probe.multiModeStatus);
                break;
            }
            case R.id.system_setting_channel: {
                // Steps through 0 to 13 and wraps, e.g. 13 becomes 14 and is reset to 0, which
                // ChannelStatusDisplay treats as off; the new value is saved immediately.
                Probe.forceChannelStatus ++;
                if(Probe.forceChannelStatus == 14)Probe.forceChannelStatus=0;
                ChannelStatusDisplay(Probe.forceChannelStatus);
                prefs.edit().putInt(LEL_SYS_SETTING_CHANNEL, Probe.forceChannelStatus).apply();
                break;
            }
            case R.id.system_setting_5g_channel: {
                Probe.force5GChannelStatus ++;
                // Same cycle as the 2.4G channel, over 0 to 26, e.g. 26 becomes 27 and is reset to
                // 0, which the display shows as off.
                if(Probe.force5GChannelStatus == 27)Probe.force5GChannelStatus=0;
                Channel5GStatusDisplay(Probe.force5GChannelStatus);
                prefs.edit().putInt(LEL_SYS_SETTING_5G_CHANNEL, Probe.force5GChannelStatus).apply();

                break;
            }
            case R.id.system_setting_auto_good_channel: {
                Probe.autoSetGoodChannelMaster = !Probe.autoSetGoodChannelMaster;
                AutoSetGoodChannelDisplay(Probe.autoSetGoodChannelMaster);
                prefs.edit().putBoolean(LEL_SYS_SETTING_AUTO_GOOD_CHANNEL, Probe.autoSetGoodChannelMaster).apply();
                break;
            }
            case R.id.system_setting_allow_charge: {
                Probe.setChargeWhileScanning = !Probe.setChargeWhileScanning;
                SetChargeWhileScanningDisplay(Probe.setChargeWhileScanning);
                prefs.edit().putBoolean(LEL_SYS_SETTING_CHARGE_WHILE_SCANNING, Probe.setChargeWhileScanning).apply();
                break;
            }
            case R.id.system_setting_appium: {
                Probe.globalAppiumStatus = !Probe.globalAppiumStatus;
                SetAppiumDisplay(Probe.globalAppiumStatus);
                break;
            }
            case R.id.system_setting_screen_record: {
                Probe.screenRecordStatus ++;
                // Cycles 0, 1, 2, 3 and back to 0, matching the indices used to read
                // sysSettingScreenRecordList.
                if(Probe.screenRecordStatus == 4)Probe.screenRecordStatus=0;
                mBtnScreenRecord.setText(getString(R.string.sys_setting_screen_record )+" "+Probe.sysSettingScreenRecordList[Probe.screenRecordStatus]+" seconds");
                prefs.edit().putInt(LEL_SYS_SETTING_SCREEN_RECORD, Probe.screenRecordStatus).apply();
                break;
            }
            case R.id.system_setting_fpga_update: {
                Probe.sysFPGAUpdate = !Probe.sysFPGAUpdate;
                SetFPGAUpdateDisplay(Probe.sysFPGAUpdate);
                prefs.edit().putBoolean(LEL_SYS_SETTING_FPGA_UPDATE, Probe.sysFPGAUpdate).apply();
                break;
            }
            case R.id.system_setting_worklist_more_info: {
                Probe.sysWorklistMoreInfo = !Probe.sysWorklistMoreInfo;
                SetWorklistMoreInfoDisplay(Probe.sysWorklistMoreInfo);
                prefs.edit().putBoolean(LEL_SYS_SETTING_WORKLIST_MORE_INFO, Probe.sysWorklistMoreInfo).apply();
                break;
            }
            case R.id.system_setting_asr: {
                Probe.sysASR = !Probe.sysASR;
                SetASRDisplay(Probe.sysASR);
                prefs.edit().putBoolean(LEL_SYS_SETTING_ASR_OPEN, Probe.sysASR).apply();
                break;
            }
            case R.id.system_setting_show_713_buttom: {
                Probe.sysShow713Button = !Probe.sysShow713Button;
                Set713ButtomDisplay(Probe.sysShow713Button);
                prefs.edit().putBoolean(LEL_SYS_SETTING_713_SWITCH_HEAD, Probe.sysShow713Button).apply();
                break;
            }
            case R.id.system_setting_gain_range_0_100: {
                Probe.sysGainRange0_100 = !Probe.sysGainRange0_100;
                SetGainRangeButtomDisplay(Probe.sysGainRange0_100);
                prefs.edit().putBoolean(LEL_SYS_SETTING_GAIN_RANGE_0_100, Probe.sysGainRange0_100).apply();
                break;
            }
            case R.id.system_setting_disable_gauge: {
                Probe.sysDisableGauge = !Probe.sysDisableGauge;
                SetDisableGaugeButtomDisplay(Probe.sysDisableGauge);
                prefs.edit().putBoolean(LEL_SYS_SETTING_DISABLE_GAUGE, Probe.sysDisableGauge).apply();
                break;
            }
            case R.id.imgSSIDQRcodeScan: {
                // Opens the scanner; the decoded text comes back later through onQRScanResult.
                QRScannerUtil.initiateQRScan(QRScannerLauncher);
                break;
            }
            case R.id.system_setting_imgBack: {
                // When the PDF format panel is open, the back arrow only closes it and restores
                // the settings list; otherwise it finishes the activity, the same rule as
                // onBackPressed.
                if (ltyPDFFormat.getVisibility() == View.VISIBLE) {
                    scrSystemSetting.setVisibility(View.VISIBLE);
                    ltyPDFFormat.setVisibility(View.GONE);
                }
                else finish();
                break;
            }
            case R.id.system_setting_pdf_select: {
                // Swaps the settings scroll view for the PDF format panel; the two are never
                // visible together.
                scrSystemSetting.setVisibility(View.GONE);
                ltyPDFFormat.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.imgFilesExport: {
                // Starts a new background export that copies whatever the last submitted search
                // found.
                new ExportTask().execute();
                break;
            }
        }
    }

    /**
     * Looks up the password for the trimmed SSID through LelJNI and shows it in a dialog that is
     * not cancelable, so the Copy button is the only way to close it. The local password hides the
     * field of the same name, so the dialog and clipboard use the lookup result, not the intent
     * extra.
     */
    private void searchSSIDPassword(String connectingSSID) {
        String password = LelJNI.getPassword(connectingSSID.trim());
        Log.d(LelJNI.DEBUG_TAG, "LelJNI.getPassword(connectingSSID) done," + edtSSIDPasswordInquiry.toString());
        new AlertDialog.Builder(this)
                .setTitle("SSID " + connectingSSID + " Password")
                .setMessage(password)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.copy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Copy password to clipboard
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Puts the looked-up password on the clipboard as plain text, then
                        // confirms with a toast.
                        ClipData clip = ClipData.newPlainText("Copied Text", password);
                        clipboard.setPrimaryClip(clip);
                        showToast(getString(R.string.copied));
                    }
                })
                .create()
                .show();

    }

    /**
     * Each display method below follows one pattern: blue text with the ON label when set,
     * white_smoke with the OFF label when clear; most touch only the button, never preferences.
     */
    private void MultiModeStatusDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnMultiFrameMode.setTextColor(Color.BLUE);
            mBtnMultiFrameMode.setText(getString(R.string.sys_setting_multi_mode_on));
        } else {
            mBtnMultiFrameMode.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnMultiFrameMode.setText(getString(R.string.sys_setting_multi_mode_off));
        }
    }

    /**
     * Value 0 means no forced channel and clears Probe.Channel_Status; any other value shows the
     * matching entry of sysSettingChannelList and sets the flag, so this method also updates Probe
     * state, not just the label.
     */
    private void ChannelStatusDisplay(int status) {
        if (status == 0) {
            mBtnSetWiFiChannel.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnSetWiFiChannel.setText(getString(R.string.sys_setting_set_channel_off));
            Probe.Channel_Status = false;
        } else {
            mBtnSetWiFiChannel.setTextColor(Color.BLUE);
            mBtnSetWiFiChannel.setText(getString(R.string.sys_setting_set_channel) + " " + Probe.sysSettingChannelList[status]);
            Probe.Channel_Status = true;
        }
    }

    /**
     * Same rule for 5G: 0 clears Probe.Channel_5G_Status, any other value shows its
     * sysSetting5GChannelList entry and sets the flag.
     */
    private void Channel5GStatusDisplay(int status) {
        if (status == 0) {
            mBtnSet5GWiFiChannel.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnSet5GWiFiChannel.setText(getString(R.string.sys_setting_set_5g_channel_off));
            Probe.Channel_5G_Status = false;
        } else {
            mBtnSet5GWiFiChannel.setTextColor(Color.BLUE);
            mBtnSet5GWiFiChannel.setText(getString(R.string.sys_setting_set_5g_channel) + " " + Probe.sysSetting5GChannelList[status]);
            Probe.Channel_5G_Status = true;
        }
    }

    private void AutoSetGoodChannelDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnAutoSetGoodWiFiChannel.setTextColor(Color.BLUE);
            mBtnAutoSetGoodWiFiChannel.setText(getString(R.string.sys_setting_auto_set_channel_on));
        } else {
            mBtnAutoSetGoodWiFiChannel.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnAutoSetGoodWiFiChannel.setText(getString(R.string.sys_setting_auto_set_channel_off));
        }
    }

    private void SetChargeWhileScanningDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnSetChargeWhileScanning.setTextColor(Color.BLUE);
            mBtnSetChargeWhileScanning.setText(getString(R.string.sys_setting_set_allow_charge_on));
        } else {
            mBtnSetChargeWhileScanning.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnSetChargeWhileScanning.setText(getString(R.string.sys_setting_set_allow_charge_off));
        }
    }

    private void SetAppiumDisplay( boolean boo_status ) {
        if ( boo_status ) {
            mBtnAppium.setTextColor(Color.BLUE);
            mBtnAppium.setText(getString(R.string.sys_setting_appium_on));
        } else {
            mBtnAppium.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnAppium.setText(getString(R.string.sys_setting_appium_off));
        }
    }

    private void SetFPGAUpdateDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnFPGAUpdate.setTextColor(Color.BLUE);
            mBtnFPGAUpdate.setText(getString(R.string.sys_setting_fpga_on));
        } else {
            mBtnFPGAUpdate.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnFPGAUpdate.setText(getString(R.string.sys_setting_fpga_off));
        }
    }

    private void SetWorklistMoreInfoDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnWorkListMoreInfo.setTextColor(Color.BLUE);
            mBtnWorkListMoreInfo.setText(getString(R.string.sys_setting_worklist_more_info_on));
        } else {
            mBtnWorkListMoreInfo.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnWorkListMoreInfo.setText(getString(R.string.sys_setting_worklist_more_info_off));
        }
    }

    private void SetASRDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnASR.setTextColor(Color.BLUE);
            mBtnASR.setText(getString(R.string.sys_setting_asr_on));
        } else {
            mBtnASR.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnASR.setText(getString(R.string.sys_setting_asr_off));
        }
    }

    /**
     * The labels of this toggle and the next two are literal strings rather than string resources.
     */
    private void Set713ButtomDisplay(boolean boo_status) {
        if (boo_status) {
            mBtn713SwitchHead.setTextColor(Color.BLUE);
            mBtn713SwitchHead.setText("show 713 switch button: (ON)");
        } else {
            mBtn713SwitchHead.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtn713SwitchHead.setText("show 713 switch button: (OFF)");
        }
    }

    private void SetGainRangeButtomDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnGainRange.setTextColor(Color.BLUE);
            mBtnGainRange.setText("Gain range use 0 ~ 100: (ON)");
        } else {
            mBtnGainRange.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnGainRange.setText("Gain range use 0 ~ 100: (OFF)");
        }
    }

    private void SetDisableGaugeButtomDisplay(boolean boo_status) {
        if (boo_status) {
            mBtnDisableGauge.setTextColor(Color.BLUE);
            mBtnDisableGauge.setText("Disable gauge (ON)");
        } else {
            mBtnDisableGauge.setTextColor(getResources().getColor(R.color.white_smoke));
            mBtnDisableGauge.setText("Disable gauge (OFF)");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation is reapplied on every resume, so it also takes effect when returning from
        // the QR scanner.
        DeviceSteeringHelper.updateScreenOrientation(this);
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // System back follows the same rule as the back arrow: close the PDF format panel first,
        // leave the activity only when it is already closed.
        if (ltyPDFFormat.getVisibility() == View.VISIBLE) {
            scrSystemSetting.setVisibility(View.VISIBLE);
            ltyPDFFormat.setVisibility(View.GONE);
        }
        else super.onBackPressed();
    }

    //region export_files_feature
    List<String> fileNamesList = new ArrayList<>();
    /**
     * Snapshot of fileNamesList taken on the UI thread just before an export and written out as
     * FilesList.txt.
     */
    List<String> exportNamesList = new ArrayList<>();
    /**
     * Set by the background export when an image or video copy throws and read in onPostExecute;
     * volatile so the UI thread sees the worker's write.
     */
    private volatile boolean exportFailed = false;

    /**
     * Runs one search over the files directory and its video subfolder, storing the matches in
     * imageFiles and videoFiles for a later export, and returns their combined count.
     */
    private int countFilesWithString(String testString) {
        fileNamesList.clear();
        imageFiles = null;
        videoFiles = null;
        // A blank search leaves both arrays null, so a later export copies only the databases and
        // preferences.
        if (testString.trim().length() == 0) return 0;

        // Every scanned name is recorded; only names containing testString are kept
        FilenameFilter imagefilter = new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                fileNamesList.add("imageListFiles:" + dir.getAbsolutePath() + "/" + name);
                // Each name is recorded before testing; the match is a case-sensitive substring
                // test on the bare file name.
                return name.contains(testString);
            }
        };
        // listFiles returns null when the folder is missing or cannot be read, which the branches
        // below treat as zero matches.
        imageFiles = getFilesDir().listFiles(imagefilter);
        File videoDirectory = new File(getFilesDir(), "video");
        FilenameFilter videofilter = new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                fileNamesList.add("videoListFiles:" + dir.getAbsolutePath() + "/" + name);
                return name.contains(testString);
            }
        };
        videoFiles = videoDirectory.listFiles(videofilter);

        // Nulls count as zero, e.g. 3 image matches and a missing video folder give 3, while 3 and
        // 2 give 5.
        if(imageFiles == null && videoFiles == null){
            return 0;
        }else if(imageFiles == null && videoFiles != null){
            return videoFiles.length;
        }else if(imageFiles != null && videoFiles == null){
            return imageFiles.length;
        }else if(imageFiles != null && videoFiles != null){
            return imageFiles.length + videoFiles.length;
        }
        return 0;
    }

    /**
     * Runs on the ExportTask worker thread. Builds a SystemExport folder stamped yyyyMMdd_HHmmss
     * under Documents and folder_name in the app's external files, copies each matched image and
     * video, writes the scanned-name list, then copies patientInfo.db, FEBE.db and the default
     * preferences file when they exist.
     */
    private void exportFilesWithTestString() {
        File outPath = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.folder_name));
        if (!outPath.exists()) {
            outPath.mkdirs();
        }
        Date currentTime = Calendar.getInstance().getTime();
        // Locale.ENGLISH keeps the stamp in Western digits whatever the device locale; the stamp
        // has one-second resolution, so two exports in the same second share a folder.
        String backupTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(currentTime);

        File outPathWithTime = new File(outPath,"SystemExport"+backupTime);
        if (!outPathWithTime.exists()) {
            outPathWithTime.mkdirs();
        }

        if(imageFiles != null){
            for (File file : imageFiles) {
                // Copies keep the source name and overwrite any file of that name already in the
                // folder.
                File newFile = new File(outPathWithTime, file.getName());
                try {
                    copyFileUsingChannels(file, newFile);
                    notifyAlbum(SystemSettingActivity.this, newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure skips only this file; the loop continues and the flag makes
                    // onPostExecute warn.
                    exportFailed = true;
                }
            }
        }

        if(videoFiles != null){
            for (File file : videoFiles) {
                File newFile = new File(outPathWithTime, file.getName());
                try {
                    copyFileUsingChannels(file, newFile);
                    notifyAlbum(SystemSettingActivity.this, newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    exportFailed = true;
                }
            }
        }

        // Reads the snapshot taken in onPreExecute, not the live fileNamesList, and skips the text
        // file when nothing was scanned.
        List<String> names = exportNamesList;
        if (!names.isEmpty()) {
            try {
                File outputFile = new File(outPathWithTime, "FilesList.txt");
                FileWriter writer = new FileWriter(outputFile);

                // Write each value from the list in a new line
                for (String value : names) {
                    writer.write(value + "\n");
                }

                // Close the writer
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // getDatabasePath gives the app's private database location; each of the three data copies
        // below is optional, and its failure is printed but does not set exportFailed.
        File db = getDatabasePath("patientInfo.db");
        if(db.exists()){
            File newFile = new File(outPathWithTime, db.getName());
            try {
                copyFileUsingChannels(db, newFile);
                notifyAlbum(SystemSettingActivity.this, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Export FEBE.db
        File febeDB = new File(getExternalFilesDir(null),"FEBE.db");
        if(febeDB.exists()){
            File newFile = new File(outPathWithTime, febeDB.getName());
            try {
                copyFileUsingChannels(febeDB, newFile);
                notifyAlbum(SystemSettingActivity.this, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Export default shared preferences
        File sharedPrefsFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/" + getApplicationContext().getPackageName() + "_preferences.xml");
        if(sharedPrefsFile.exists()){
            File newFile = new File(outPathWithTime, sharedPrefsFile.getName());
            try {
                copyFileUsingChannels(sharedPrefsFile, newFile);
                notifyAlbum(SystemSettingActivity.this, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the media scanner, by broadcast, to index the copied file through a file URI; it is
     * sent for every exported file, including the databases and the preferences file.
     */
    public static void notifyAlbum(Context context, File file) {
        context.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + file.getAbsolutePath()))
        );
    }

    /**
     * Copies the whole file with one transferFrom call sized from the source; the finally block
     * closes whichever channels were opened, so a failure opening the destination still closes the
     * source, and any IOException reaches the caller.
     */
    private void copyFileUsingChannels(File sourceFile, File destFile) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            sourceChannel = new FileInputStream(sourceFile).getChannel();
            destChannel = new FileOutputStream(destFile).getChannel();
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    /**
     * Runs exportFilesWithTestString off the UI thread between a progress dialog and a completion
     * check; onPreExecute and onPostExecute run on the UI thread.
     */
    private class ExportTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show a progress dialog while the export task is running
            progressDialog = new ProgressDialog(SystemSettingActivity.this);
            progressDialog.setMessage("Exporting. Please wait...");
            // The dialog can be cancelled, but that only hides it; the copy keeps running to the
            // end.
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The snapshot and the flag reset happen here, before doInBackground starts, so the
            // worker reads a list that a later search's clear cannot change under it.
            exportNamesList = new ArrayList<>(fileNamesList);
            exportFailed = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Export the matched files and app data
            exportFilesWithTestString();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog once the task is completed
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (exportFailed) {
                showToast("Export incomplete: some files could not be copied");
            }
        }
    }
    //endregion export_files_feature

    @Override
    public void onQRScanResult(String qrScanResultStr) {
        // A null result is ignored; otherwise the trimmed text fills the SSID box and a non-blank
        // value is looked up directly, since setText does not fire the Done action that triggers a
        // lookup on typed input.
        if (qrScanResultStr != null) {
            edtSSIDPasswordInquiry.setText(qrScanResultStr.trim());
            if (qrScanResultStr.trim().equals("")) {
            } else {
                searchSSIDPassword(qrScanResultStr.trim());
            }
            Log.d(LelJNI.DEBUG_TAG, "onActivityResult,qrScanResult_str= " + qrScanResultStr.trim());
        }
    }
}
