package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.model.FireBaseSavedData;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.LogLel;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Connection screen for the probe. It receives probe system and USB events, QR scan results, Wi-Fi
 * status callbacks and user-menu callbacks, and shows the connection state in both a landscape and
 * a portrait set of views.
 */
public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener, Probe.UsbListener
        , PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {

    public static String versionName = ("1.0.0");
    public static int versionCode;
    public static String versionName_PLAY = ("1.0.0");
    LinearLayout lytPasswordDialog;
    EditText edtPassword;
    TextView txvPasswordWrong;
    private Button Btn_reConnect;
    private Button Btn_reConnect_Portrait;
    private TextView textViewConnectStatus;
    private TextView textViewConnectName;
    private TextView textViewConnectStatusPortrait;
    private TextView textViewConnectNamePortrait;

    private String android_id;
    public static FireBaseSavedData fireBaseSavedData ;
    public static Probe uniqueProbe;
    private int[] CountMigrate;
    private Handler mHandler;
    private Runnable apiLevel30_MigrateLoop;
    private boolean isMigrateDone; // true if migrate folder done
    /**
     * Acts only when hitSSID accepts the name. If that SSID is already connected, it clears
     * connectingSSID and hides the reconnect buttons instead of connecting again.
     */
    void ForceconnectSSID(String selecdSSID){

        if(WifiControl.hitSSID(selecdSSID)){
            WifiControl.setCapabilities(selecdSSID, "WPA");
            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
            textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
            textViewConnectName.setText(selecdSSID);
            textViewConnectNamePortrait.setText(selecdSSID);
            Probe.reConnectSameSSID = false;
            // getConnectedSSID must not return null here.
            if (WifiControl.getConnectedSSID().equalsIgnoreCase(selecdSSID)) {
                WifiControl.connectingSSID = null;
                // The landscape button stays INVISIBLE so it keeps its layout space. The portrait
                // one is GONE.
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
                return;
            }
            WifiControl.connectSSID(this, selecdSSID);
        }
    }

    private void initFireBase(){
        "com.symetec.handheldultrasound".contains("bradatra");
    }



    private void ExecuteFireBase(String ProbeFpgaVersion,String WiFiFwVersion){
        "com.symetec.handheldultrasound".contains("bradatra");
    }

    private void ExecuteFireBaseID(String ProbeID){
        "com.symetec.handheldultrasound".contains("bradatra");
    }

    /**
     * Throws and catches on purpose so a non-fatal exception is recorded with custom keys
     * attached. The Wi-Fi version key is the fixed text "12".
     */
    private void ExecuteFireBaseExample(){
        try {
            //example
            TestException();
        } catch(RuntimeException e){
            //example
            FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", Probe.retrySSID);
            FirebaseCrashlytics.getInstance().setCustomKey("FPGA Version = ", Integer.toHexString(LelJNI.LelGetFpgaRev()));
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Version = ", "12");
            FirebaseCrashlytics.getInstance().setUserId(Probe.retrySSID);
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Test catch exception");
            Log.d(getString(R.string.log_tag), "catch(RuntimeException e) is called");
        }
    }

    private void TestException(){
        throw new RuntimeException("This will log user Info catch");
    }

    /**
     * Each of these methods only throws, so the caller can record a non-fatal exception whose
     * message names the condition.
     */
    private void GoldenMissingException(){
        throw new RuntimeException("This will log user Info catch: GoldenMissing");
    }

    private void WiFiTooOldException(){
        throw new RuntimeException("This will log user Info catch: WiFiTooOld");
    }

    private void Probe155WithFpgaNot325Exception(){
        throw new RuntimeException("This will log user Info catch: Probe155WithFpgaNot325");
    }

    private void TraceAPPUpdateException(){
        throw new RuntimeException("This will log user Info catch: APPUpdate");
    }

    private void AuthenticationFailException(){
        throw new RuntimeException("This will log user Info catch: AuthenticationFail");
    }

    private void EncryptStopException(){
        throw new RuntimeException("This will log user Info catch: EncryptStop");
    }

    /**
     * Copies probe identifiers into fireBaseSavedData. Both fireBaseSavedData and uniqueProbe must
     * be set before this call.
     */
    private void RecordProbeInfo(){
        fireBaseSavedData.setProbeType(Integer.toHexString(Probe.getProbeType()));
        fireBaseSavedData.setSWVersion(versionName);
        // The 0xFFFF mask keeps the low 16 bits, so -1 is written as "ffff". The board ID is not
        // masked, so a negative value gives eight hex digits.
        String vendorId = Integer.toHexString(LelJNI.LelGetVendorID()&0xFFFF);
        fireBaseSavedData.setVendorID(vendorId);
        Log.d(getString(R.string.log_tag) + " VendorID", "" + vendorId);
        String productId = Integer.toHexString(LelJNI.LelGetProductID()&0xFFFF);
        fireBaseSavedData.setProductID(productId);
        Log.d(getString(R.string.log_tag) + " ProductID", "" + productId);
        String speciesID = Integer.toHexString(LelJNI.LelGetSpeciesID()&0xFFFF);
        fireBaseSavedData.setSpeciesID(speciesID);
        Log.d(getString(R.string.log_tag) + " SpeciesID", "" + speciesID);
        String boardId = Integer.toHexString(LelJNI.LelGetBoardID());
        fireBaseSavedData.setBoardID(boardId);
        Log.d(getString(R.string.log_tag) + " BoardID", "" + boardId);
        String wiFiUpgradeCode = "" + uniqueProbe.LelGetWiFiFWUpgradeResult();
        fireBaseSavedData.setWiFiUpgradeCode(wiFiUpgradeCode);
        String WiFiUpgradeVersion = Integer.toHexString(LelJNI.LelGetWiFiFWUpgradeVersion());
        fireBaseSavedData.setWiFiUpgradeVersion(WiFiUpgradeVersion);
        Log.d(getString(R.string.log_tag) + " WiFiUpgradeVersion", "" + WiFiUpgradeVersion);
        String FPGAID = LelJNI.LelGetFPGAID();
        fireBaseSavedData.setFPGAID(FPGAID);
        Log.d(getString(R.string.log_tag) + " FPGAID", "" + FPGAID);
        String SHA256Id= LelJNI.LelGetSHA256ID();
        fireBaseSavedData.setSHA256(SHA256Id);
        Log.d(getString(R.string.log_tag) + " SHA256ID", "" + SHA256Id);
        // Called for the side effect of storing into fireBaseSavedData. The returned strings are
        // unused here.
        getWiFiVersion();
        getWiFiGeneration();
    }
    private String getWiFiVersion(){
        String productWiFiVer = Integer.toHexString(LelJNI.LelGetWiFiVersion());
        Log.d(getString(R.string.log_tag)+"_productWiFiVer", productWiFiVer);
        fireBaseSavedData.setWiFiCurrentVersion(productWiFiVer);
        return productWiFiVer;
    }
    private String getWiFiGeneration(){
        String productWiFiGen = Integer.toHexString(LelJNI.LelGetWiFiGeneration());
        Log.d(getString(R.string.log_tag)+"_productWiFiGen", productWiFiGen);
        fireBaseSavedData.setWiFiGeneration(productWiFiGen);
        return productWiFiGen;
    }
    /**
     * Resets every record field to the text "null", not a null reference.
     */
    private void cleanFPGAUpgradeRecordItem(){
        Probe.rUpdateStart_Time = "null";
        Probe.rSSID = "null";
        Probe.rCurr_FPGA_Ver = "null";
        Probe.rNew_FPGA_Ver = "null";
        Probe.rRetry1 = "null";
        Probe.rRetry2 = "null";
        Probe.rResult = "null";
        Probe.rUpdateEnd_Time = "null";
        Probe.rPercentage = "null";
    }


    private void FirebaseProbeInfo(){
        // The literal package string does not contain "bradatra", so as written this check is false
        // and none of the reporting below runs.
        if("com.symetec.handheldultrasound".contains("bradatra")) {
            boolean missingGoldenImage;
            boolean AuthFail;
            String vendorId = Integer.toHexString(LelJNI.LelGetVendorID()&0xFFFF);
            FirebaseCrashlytics.getInstance().setCustomKey("Init Vendor ID = ", vendorId);
            Log.d(getString(R.string.log_tag) + " VendorID", "" + vendorId);
            String productId = Integer.toHexString(LelJNI.LelGetProductID()&0xFFFF);
            FirebaseCrashlytics.getInstance().setCustomKey("Init Product ID = ", productId);
            Log.d(getString(R.string.log_tag) + " ProductID", "" + productId);
            String speciesID = Integer.toHexString(LelJNI.LelGetSpeciesID()&0xFFFF);
            FirebaseCrashlytics.getInstance().setCustomKey("Init Species ID = ", speciesID);
            Log.d(getString(R.string.log_tag) + " SpeciesID", "" + speciesID);
            String boardId = Integer.toHexString(LelJNI.LelGetBoardID());
            FirebaseCrashlytics.getInstance().setCustomKey("Init Board ID = ", boardId);
            Log.d(getString(R.string.log_tag) + " BoardID", "" + boardId);
            FirebaseCrashlytics.getInstance().setCustomKey("Init FPGA Version = ", Integer.toHexString(LelJNI.LelGetFpgaRev()));
            String FPGAID = LelJNI.LelGetFPGAID();
            FirebaseCrashlytics.getInstance().setCustomKey("Init FPGA ID = ", FPGAID);
            Log.d(getString(R.string.log_tag) + " FPGAID", "" + FPGAID);
            String SHA256ID = LelJNI.LelGetSHA256ID();
            FirebaseCrashlytics.getInstance().setCustomKey("Init SHA256 ID = ", SHA256ID);
            Log.d(getString(R.string.log_tag) + " SHA256", "" + SHA256ID);
            int wifiVer = LelJNI.LelGetWiFiVersion();
            // Only the low 16 bits are used for the too-old check, while the full value is
            // reported. For example, 0x00010011 gives a low part of 0x11.
            int wifiVerLow = wifiVer & 0xFFFF;
            String WiFiVer =  Integer.toHexString(wifiVer);
            FirebaseCrashlytics.getInstance().setCustomKey("Init WiFi Version = ", WiFiVer);
            Log.d(getString(R.string.log_tag) + " WiFiVer", "" + WiFiVer);
            int wifiGen = LelJNI.LelGetWiFiGeneration();
            String WiFiGen =  Integer.toHexString(wifiGen);
            FirebaseCrashlytics.getInstance().setCustomKey("Init WiFi Generation = ", WiFiGen);
            Log.d(getString(R.string.log_tag) + " WiFiGen", "" + WiFiGen);

            // Built from android_id plus the FPGA ID. If android_id is null, the key starts with
            // the text "null".
            String init_especial_fpga = android_id+FPGAID;
            FirebaseCrashlytics.getInstance().setCustomKey("Unique ID = ", init_especial_fpga);
            Log.d(getString(R.string.log_tag) + " UniqueID", "" + init_especial_fpga);

            missingGoldenImage = LelJNI.LelGetMissingGoldenImage();
            FirebaseCrashlytics.getInstance().setCustomKey("Missing Golden Image = ", missingGoldenImage);
            Log.d(getString(R.string.log_tag) + " missingGoldenImage", "" + missingGoldenImage);
            if (missingGoldenImage) {
                try {
                    GoldenMissingException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "GoldenMissingException catch(RuntimeException e) is called");
                }
            }
            // The reporting pattern repeats for each condition: set a key, log it, and when the
            // condition holds, record a non-fatal exception.
            boolean probe155WithFpgaNot325 = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.RD_PROBE155_NOT_FPGA325.getValue()) > 0;
            FirebaseCrashlytics.getInstance().setCustomKey("Probe 155 With FPGA Not 325 = ", probe155WithFpgaNot325);
            Log.d(getString(R.string.log_tag) + " probe155WithFpgaNot325", "" + probe155WithFpgaNot325);
            if (probe155WithFpgaNot325) {
                try {
                    Probe155WithFpgaNot325Exception();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "Probe155WithFpgaNot325Exception catch(RuntimeException e) is called");
                }
            }
            // Wi-Fi generation 0, or generation 1 below version 0x12, is too old
            if (wifiGen == Integer.parseInt("0", 16) || (
                    wifiGen == Integer.parseInt("1", 16) &&
                            wifiVerLow < Integer.parseInt("12", 16))) {
                try {
                    WiFiTooOldException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "WiFiTooOldException catch(RuntimeException e) is called");
                }
            }
            AuthFail = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_AUTH_FAIL.getValue()) >= 1;
            FirebaseCrashlytics.getInstance().setCustomKey("Auth Failed = ", AuthFail);
            Log.d(getString(R.string.log_tag) + " AuthenticationFail", "" + AuthFail);
            if (AuthFail) {
                try {
                    AuthenticationFailException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "AuthenticationFailException catch(RuntimeException e) is called");
                }
            }
            SharedPreferences   prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The empty default differs from any non-empty native version, so the first launch
            // after install is also recorded as an app update.
            String lastSWVersion = prefs.getString("LAST_SW_VERSION" , "");
            Log.d("LesonoDEBUG", "lastSWVersion:"+lastSWVersion+",LelJNI.LelGetCVersion():"+LelJNI.LelGetCVersion());
            if (!lastSWVersion.equals(LelJNI.LelGetCVersion())) {
                //app is updated
                FirebaseCrashlytics.getInstance().setCustomKey("Last SW Version = ",lastSWVersion);
                try {
                    TraceAPPUpdateException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "TraceAPPUpdateException catch(RuntimeException e) is called");
                }
            }
            // put new SW version key into sharedPreference
            prefs.edit().putString("LAST_SW_VERSION" , LelJNI.LelGetCVersion()).apply();
        }
    }

    /**
     * The presence of LT702D.txt in Downloads turns on debug logging. The file's contents are
     * never read.
     */
    private void Is_debug_in_release_vresion(){
        File understandqr;
        String uservpn_Path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ Environment.DIRECTORY_DOWNLOADS;
        understandqr = new File(uservpn_Path, "LT702D.txt");
        if(understandqr.exists()) {
            LogLel.debug_in_release_vresion = true;
        }
    }

    /**
     * One-time copy of the old external folder into the app storage path, guarded by the
     * Migrate_Folder_R flag. The flag is set at the end whether or not the old folder exists and
     * before the copy thread finishes, so an interrupted copy is not retried.
     */
    private void Migrate_folder_for_Android_R(){
        SharedPreferences migrate_log_setting = getSharedPreferences("Migrate_folder_for_Android_R", 0);
        boolean result = migrate_log_setting.getBoolean("Migrate_Folder_R", false);
        if(result){
            return;
        }
        String old_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.folder_name);
        File new_folder_path = new File(CommonUtils.getLelStoragePath(), getString(R.string.folder_name));
        if (!new_folder_path.exists()) {
            if (!new_folder_path.mkdir())
                Log.e(getString(R.string.log_tag), "Migrate_folder_for_Android_R, mkdir error:" + new_folder_path.getAbsolutePath());
        }
        File old_folder_path = new File(old_path);
        // Shared by the counter and the copy thread. Index 0 is shown in the progress toast.
        CountMigrate = new int[2];
        CountMigrate[0]= 0;
        CountMigrate[1]= 0;
        CommonUtils.CountFiles(old_folder_path, CountMigrate);
        if(old_folder_path.exists()){
            isMigrateDone = false;
            //For loop show progress
            apiLevel30_MigrateLoop = new Runnable() {
                @Override
                public void run() {
                    showProgressWhenMigrateFolder();
                }
            };

            //If bigger than 1 sec, show progress
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isMigrateDone){
                                setProgressDlgVisibility(true);
                                showProgressWhenMigrateFolder();
                            }
                        }
                    });
                }
            }, 1*1000);

            //copy files
            new Thread() {
                @Override
                public void run() {
                    CommonUtils.copyFileOrDirectory(old_path, new_folder_path.getAbsolutePath(), CountMigrate);
                    isMigrateDone = true;
                }
            }.start();
        }

        SharedPreferences.Editor editor = migrate_log_setting.edit();
        editor.putBoolean("Migrate_Folder_R", true);
        editor.apply();
    }

    /**
     * Reposts itself every second until isMigrateDone is true, then hides the dialog. A toast is
     * shown on every tick, including the last one.
     */
    private void showProgressWhenMigrateFolder(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isMigrateDone){
                    setProgressDlgVisibility(false);
                } else {
                    mHandler.postDelayed(apiLevel30_MigrateLoop, 1 * 1000);
                }
                CommonUtils.showToast(DeviceConnActivity.this, getString(R.string.migrate_msg)+CountMigrate[0], Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5 px.
     */
    private int dip2px(Context context, float dpValue) {
        //dpValue: the input DIP unit
        final float scale = context.getResources().getDisplayMetrics().density;
        //if 160 dpi device:
        //scale = 1.0f, 1dp = 1px
        //if 240 dpi device:
        //scale = 1.5f, 1dp = 1.5px
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Fetches a key=value file once per process and offers the store page when its VersionCode is
     * newer than versionCode.
     */
    private void UpdateLaunchedCfg(){
        new Thread() {
            @Override
            public void run() {
                BufferedReader bufferedReader;
                String inputLine;
                try {
                    // A value above 0 means a check already ran in this process.
                    if(ApplicationInitializer.versionCode_PLAY>0)
                        return;
                    // Set before fetching so later calls skip even when the fetch fails. After a
                    // failure it stays at 1 for the comparison below.
                    ApplicationInitializer.versionCode_PLAY = 1;
                    URL googleDriveDocURL;
                    if(LogLel.debug_in_release_vresion)
                        googleDriveDocURL = new URL("https://drive.google.com/u/0/uc?id=YOUR_DRIVE_FILE_ID");
                    else
                        googleDriveDocURL = new URL(getString(R.string.google_drive_url));
                    Log.d(LelJNI.DEBUG_TAG, "googleDriveDocURL= " + getString(R.string.google_drive_url));
                    bufferedReader = new BufferedReader(new InputStreamReader(googleDriveDocURL.openStream()));
                    while ((inputLine = bufferedReader.readLine()) != null)
                    {
                        String[] data;
                        Log.d(LelJNI.DEBUG_TAG, "inputLine= " + inputLine);
                        data = inputLine.split("=");
                        // Only lines with exactly one '=' are used. For example, "a=b=c" and lines
                        // without '=' are skipped.
                        if(data==null||data.length!=2)
                            continue;
                        if(data[0].equalsIgnoreCase("VersionName")){
                            versionName_PLAY = data[1];
                        } else if(data[0].equalsIgnoreCase("VersionCode")) {
                            // A non-numeric value throws NumberFormatException. The catch below
                            // ends the whole read at that point.
                            ApplicationInitializer.versionCode_PLAY = Integer.parseInt(data[1]);
                        } else if (data[0].equalsIgnoreCase("CompanyID")){
                        }
                    }
                    bufferedReader.close();
                } catch(Exception e ){
                    Log.e(LelJNI.DEBUG_TAG, "BufferedReader: "+e.toString());
                }

                Log.d(LelJNI.DEBUG_TAG, "versionCode_PLAY= " + ApplicationInitializer.versionCode_PLAY+", versionCode= "+versionCode);
                // The worker thread cannot build dialogs, so the dialog is posted to the UI
                // thread.
                if(ApplicationInitializer.versionCode_PLAY>versionCode){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDlg_NewGooglePlayVersion();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Non-cancelable prompt. The positive button opens the store page for this package, and the
     * negative button only dismisses it.
     */
    private void showDlg_NewGooglePlayVersion() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.app_name) + " " + getString(R.string.app_update_title) + "\n" +
                        getString(R.string.app_update_title2))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.app_update_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                getApplicationInfo().packageName));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.app_update_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
    }


    /**
     * The first show creates the layout through initPassWordDialog. Later shows reset the text and
     * hide the wrong-password label, and hiding only applies once the layout exists.
     */
    private void showPassWordDialog(boolean isChecked) {
        if (isChecked) {
            if(lytPasswordDialog == null){
                initPassWordDialog();
            } else {
                lytPasswordDialog.setVisibility(View.VISIBLE);
                txvPasswordWrong.setVisibility(View.GONE);
                edtPassword.setText(null);
            }
        } else{
            if(lytPasswordDialog!=null && lytPasswordDialog != null){
                lytPasswordDialog.setVisibility(View.GONE);
                txvPasswordWrong.setVisibility(View.GONE);
                edtPassword.setText(null);
            }
        }
    }

}
