package com.bradatra.leltekultrasound;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import com.github.barteksc.pdfviewer.PDFView;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.bradatra.leltekultrasound.model.SqliteHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener,
        Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback{

    private Button usbButton, usbButtonPortrait;

    public static Probe uniqueProbe;
    private TextView textProbeStatus;
    private TextView textProbeStatusPortrait;
    private TextView textViewConnectName;
    private TextView textViewConnectNamePortrait;

    private TextView textViewConnectStatus;
    private TextView textViewConnectStatusPortrait;
    private UsbHelper usbHelper;
    public static boolean usbMode = false, usbMode_detached = true;
    private ProgressBar mProgressBarInitializing;
    private ProgressBar mProgressBarInitializingPortrait;

    private Handler mHandler = null;
    private Runnable QRLoadingTimeOut;
    private AlertDialog ad;
    private WifiBroadcastReceiver broadcastReceiver;
    private List<Map<String, Object>> connect_list;
    private SimpleAdapter connect_listViewAdapter;
    public boolean isAndroidQ;

    private boolean allowTurnOff;
    private boolean keepScanProbes;

    private boolean prepareToFinishApp = false;
    private PDFView mPDFView;
    private View mProbeListPanel;
    private ListView listProbeName;
    private ProbeListAdapter probeListAdapter;
    private ArrayList<String> probe_list;
    private FrameLayout frmProbeList, frmProbeListDrawer, frmProbeListOut;
    private LinearLayout lytProbeListTap;
    private ImageView imgProbeListAdd;
    private boolean ProbeListOn = false;
    private float probeListLayoutWidth;
    private Button Btn_which713Head;

    /**
     * Later SDK tiers extend the shared list: 31 and up adds BLUETOOTH_CONNECT, and 34 and up also
     * adds FOREGROUND_SERVICE_MEDIA_PROJECTION. Results arrive with request code 1012.
     */
    private void requestSysPermission() {
        String[] sysPermission;

        if (Build.VERSION.SDK_INT >= 34) {
            sysPermission = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION
            };
        } else if (Build.VERSION.SDK_INT >= 31) {
            sysPermission = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else if (Build.VERSION.SDK_INT >= 29) {
            sysPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            sysPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        ActivityCompat.requestPermissions(this, sysPermission, 1012);
    }

    /**
     * Scanning stops and the result list is emptied, so stale entries cannot be tapped while this
     * SSID connects. Status text is updated only when isAndroidQ is false.
     */
    private void connectProbeWiFi(String probe_name) {

        if (!isAndroidQ) {
            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
            textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
            textViewConnectName.setText(probe_name);
            textViewConnectNamePortrait.setText(probe_name);
        }
        WifiControl.connectSSID(this, probe_name);
        wifiNotScan();
        connect_list.clear();
        connect_listViewAdapter.notifyDataSetChanged();
    }

    private void showProbeList(boolean show) {
        if (show) {
            if (frmProbeListDrawer == null) {
                initProbeList();
            } else {
                frmProbeListDrawer.setVisibility(View.VISIBLE);
            }
            // The drawer is shifted right by the panel width less 50 dp. With a 640 px panel and
            // 50 dp at 150 px, that is 490.
            frmProbeListDrawer.setTranslationX((int) probeListLayoutWidth - dip2px(this,50));
        } else {
            if (frmProbeListDrawer != null) {
                if (frmProbeListDrawer != null) {
                    frmProbeListDrawer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * This reads the widths of frmProbeListDrawer, lytProbeListTap and frmProbeList first, so it
     * must only run after initProbeList. Its only shown caller is the tab click listener that
     * initProbeList installs.
     */
    private void slideProbeList(boolean open) {
        float width = frmProbeListDrawer.getWidth();
        float width2 = lytProbeListTap.getWidth();
        float width3 = frmProbeList.getWidth();
        if (open) {
            if (frmProbeListDrawer == null) {
                initProbeList();
            } else {
                frmProbeListDrawer.setVisibility(View.VISIBLE);
                frmProbeListDrawer.setAlpha(1.0f);
                frmProbeListDrawer.setTranslationX(width3);
                // The spring's target X is the frame width minus the drawer width, which aligns
                // the drawer's right edge with the frame's right edge. The 0f passed to
                // SpringAnimation is only the initial final position, and setSpring replaces it.
                SpringForce springForce = new SpringForce(width3 - width);
                springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                springForce.setStiffness(500.0f);
                // Create a new spring that will drive the drawer along the X axis.
                SpringAnimation springAnim = new SpringAnimation(frmProbeListDrawer, DynamicAnimation.X, 0f);
                springAnim.setSpring(springForce);
                springAnim.start();
            }
        } else {
            if (frmProbeListDrawer == null) {
                return;
            }
            if (frmProbeListDrawer != null) {
                // Closing targets the frame width minus the tab width, so the drawer slides right
                // until only the tab strip remains inside the frame.
                SpringForce springForce = new SpringForce(width3 - width2);
                springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                springForce.setStiffness(500.0f);

                // Create a new spring that will drive the drawer along the X axis.
                SpringAnimation springAnim = new SpringAnimation(frmProbeListDrawer, DynamicAnimation.X, 0f);
                springAnim.setSpring(springForce);
                springAnim.start();
            }
        }
    }

    private void initProbeList() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses a third of the screen width and portrait four fifths. For example,
            // 1920 px gives 640 and 1080 px gives 864.
            probeListLayoutWidth = (float) dm.widthPixels / 3;
        } else {
            probeListLayoutWidth = (float) dm.widthPixels / 5 * 4;
        }
        frmProbeList.getLayoutParams().width = (int) probeListLayoutWidth;
        frmProbeList.requestLayout();
        // With attachToRoot true, inflate returns frmProbeList itself, so the lookups below search
        // the whole frame.
        mProbeListPanel = getLayoutInflater().inflate(R.layout.probe_list, frmProbeList, true);
        frmProbeListDrawer = mProbeListPanel.findViewById(R.id.frmProbeListDrawer);
        lytProbeListTap = mProbeListPanel.findViewById(R.id.lytProbeListTap);
        frmProbeListOut = findViewById(R.id.frmProbeListOutside);
        lytProbeListTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips before sliding. The outside overlay is visible only while the
                // drawer is open, so a tap anywhere else can close it.
                ProbeListOn = !ProbeListOn;
                if (ProbeListOn) {
                    frmProbeListOut.setVisibility(View.VISIBLE);
                    slideProbeList(true);
                } else {
                    frmProbeListOut.setVisibility(View.GONE);
                    slideProbeList(false);
                }
            }
        });
        frmProbeListOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside taps act only while the drawer is open, which keeps ProbeListOn and the
                // drawer position in step.
                if (ProbeListOn) {
                    slideProbeList(false);
                    ProbeListOn = !ProbeListOn;
                    frmProbeListOut.setVisibility(View.GONE);
                }
            }
        });
        imgProbeListAdd = mProbeListPanel.findViewById(R.id.imgProbeListAdd);
        imgProbeListAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrScan(1);
            }
        });
        probe_list = new ArrayList<>(getProbeListNames());
        probeListAdapter = new ProbeListAdapter(DeviceConnActivity.this, probe_list);
        listProbeName = mProbeListPanel.findViewById(R.id.listProbeName);
        listProbeName.setAdapter(probeListAdapter);
        listProbeName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The list is only clickable while the drawer is open, so this toggle closes it.
                lytProbeListTap.performClick();
                final String probeName = probe_list.get(position);
                // The tapped name moves to the front of the list and is saved, keeping the stored
                // order most recent first. It is read before the removal because position refers
                // to the old order.
                connectQrSSID(probeName, true);
                probe_list.remove(position);
                probe_list.add(0, probeName);
                probeListAdapter.setLastTimeProbe(probeName);
                probeListAdapter.notifyDataSetChanged();
                setProbeListNames(probe_list);
                QRLoading();
            }
        });
        listProbeName.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                new AlertDialog.Builder(DeviceConnActivity.this)
                        .setTitle(getString(R.string.probe_list_delete_title))

                        .setMessage(getString(R.string.probe_list_delete_msg) + " " + probe_list.get(position) + " ?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deleting the entry marked as the last-used probe also clears
                                // that mark.
                                if (probeListAdapter.getLastTimeProbe().equals(probe_list.get(position))) {
                                    probeListAdapter.setLastTimeProbe("");
                                }
                                probe_list.remove(position);
                                probeListAdapter.notifyDataSetChanged();
                                setProbeListNames(probe_list);
                            }
                        })
                        .create().show();
                return true;
            }
        });
    }

    public void setAllowTurnOffBluetooth(boolean allow) {
        SharedPreferences preferences = this.getSharedPreferences("turnOffBluetooth", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("allowTurnOff", allow);
        // commit writes synchronously, so a read that follows sees the new value.
        edit.commit();
    }

    public boolean isAllowTurnOffBluetooth() {
        SharedPreferences preferences = this.getSharedPreferences("turnOffBluetooth", MODE_PRIVATE);
        allowTurnOff = preferences.getBoolean("allowTurnOff", false);
        return allowTurnOff;
    }

    /**
     * This stores the count plus keys ProbeName_0 to ProbeName_(count-1). When the list shrinks,
     * older keys beyond the count stay in the file, but the reader stops at the count, so they are
     * ignored.
     */
    public void setProbeListNames(ArrayList<String> probe_list) {
        SharedPreferences preferences = this.getSharedPreferences("ProbeList", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("ProbeNumbers", probe_list.size());
        for (int i = 0; i < probe_list.size(); i++) {
            edit.putString("ProbeName_" + i, probe_list.get(i));
        }
        edit.commit();
    }

    /**
     * Names for which WifiControl.hitSSID is false are dropped here. Saving the returned list
     * afterwards removes them from storage for good. A missing key reaches hitSSID as null.
     */
    public ArrayList<String> getProbeListNames() {
        SharedPreferences preferences = this.getSharedPreferences("ProbeList", MODE_PRIVATE);
        ArrayList<String> probeList = new ArrayList<>();
        int count = preferences.getInt("ProbeNumbers", 0);
        for (int i = 0; i < count; i++) {
            String probeName = preferences.getString("ProbeName_" + i, null);
            if (WifiControl.hitSSID(probeName)) {
                probeList.add(probeName);
            }
        }
        return probeList;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("2024xxxx", "DeviceConnActivity onStart() is called 1_1");
        updatePatientId();
        Log.d("2024xxxx", "DeviceConnActivity onStart() is called 1_2");
    }

    @Override
    protected void onStop() {
        // Scanning stops, progress bars reset and the progress dialog closes whenever the activity
        // leaves the screen.
        wifiNotScan();
        mProgressBarInitializing.setProgress(0);
        mProgressBarInitializingPortrait.setProgress(0);
        dismissProgressDlg();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onDestroy() {
        // Unregister the receiver
        unregisterReceiver(broadcastReceiver);

        usbHelper.unregister(this);

        // A pending QR loading timeout is cancelled so it cannot run after the activity is
        // destroyed.
        if (QRLoadingTimeOut != null) {
            mHandler.removeCallbacks(QRLoadingTimeOut);
        }

        WifiControl.DisableWiFiStatus();

        super.onDestroy();
    }

    private void switchBlueTooth(boolean on) {
        // From SDK 31 on, without BLUETOOTH_CONNECT this returns silently and changes nothing.
        // Failures of enable or disable are logged, not thrown.
        if (Build.VERSION.SDK_INT >= 31) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        try {
            if (on) {
                Probe.mBluetoothAdapter.enable();
            } else {
                Probe.mBluetoothAdapter.disable();
            }
        } catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG, "mBluetoothAdapter: " + e.toString());
        }
    }

    @Override
    protected void onPause() {
        // keepScanProbes is true only between onResume and onPause.
        keepScanProbes = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DeviceSteeringHelper.updateScreenOrientation(DeviceConnActivity.this);
        CommonUtils.setLocale_lel(this, null, false);
        // On Huawei and Honor devices, after 500 ms, a database flagged as upgraded makes the app
        // relaunch this activity in a new task and kill the process. The flag is reset first so
        // the relaunched process does not restart again.
        if (android.os.Build.BRAND.equalsIgnoreCase("HUAWEI")
                || android.os.Build.BRAND.equalsIgnoreCase("HONOR")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SqliteHelper ins = SqliteHelper.getInstance(DeviceConnActivity.this);
                    if (ins.IsUpgraded()) {
                        ins.resetUpgraded();
                        Intent i = new Intent(DeviceConnActivity.this, DeviceConnActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        DeviceConnActivity.this.finish();
                        System.exit(0);
                    }
                }
            }, 500);
        }

        CommonUtils.loadLanguageSetting(DeviceConnActivity.this, true);
        boolean Btn_head_switch_show = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this)
                .getBoolean("LEL_SYS_SETTING_713_SWITCH_HEAD", false);
        if (Btn_head_switch_show) {
            Btn_which713Head.setVisibility(View.VISIBLE);
        } else {
            Btn_which713Head.setVisibility(View.GONE);
        }

        keepScanProbes = true;

        // A detached USB state hides the USB buttons. Otherwise the probe status text is hidden
        // instead.
        if (usbMode_detached) {
            usbButton.setVisibility(View.GONE);
            usbButtonPortrait.setVisibility(View.GONE);
        } else {
            textProbeStatus.setVisibility(View.GONE);
            textProbeStatusPortrait.setVisibility(View.GONE);
        }


        if (!usbMode) {
            wifiScan();
            // On this path, an existing Wi-Fi connection with no SSID still pending is handled as
            // a completed connection.
            if (isAndroidQ) {
                boolean Status = WifiControl.isWifiConnected();
                String connectingSSID = WifiControl.connectingSSID;
                if (Status && connectingSSID == null) {
                    EventTrigger_COMPLETED();
                }
            }
        }
        //------------------ show Error message  ------------------
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceConnActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In loop mode the alert dialog is not shown or closed
                        if (Probe.AlertReasonOfStop != 0) {
                            // In loop mode the stop reason is not shown, but it is still cleared
                            // and the delayed retry below still runs.
                            if (!Probe.loopModeOn) {
                                ad = new AlertDialog.Builder(DeviceConnActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(Probe.AlertReasonOfStop))
                                        .setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ad.dismiss();
                                            }
                                        })
                                        .show();
                            }
                            Probe.AlertReasonOfStop = 0;

                            // Five seconds after a stop alert, close it (outside loop mode) and
                            // retry the Wi-Fi connection unless USB mode is active.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceConnActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!Probe.loopModeOn && ad.isShowing())
                                                ad.dismiss();
                                            // Retry the Wi-Fi connection when not in USB mode
                                            if (!usbMode)
                                                retry();
                                        }
                                    });
                                }
                            }, 5000);
                        }

                        if (Probe.AlertTempAndBattery != 0) {
                            ad = new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(Probe.AlertTempAndBattery))
                                    .setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ad.dismiss();
                                        }
                                    })
                                    .show();
                            Probe.AlertTempAndBattery = 0;
                        }
                        if (Probe.AlertDisConnect != 0) {
                            ad = new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(Probe.AlertDisConnect))
                                    .setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ad.dismiss();
                                        }
                                    })
                                    .show();
                            Probe.AlertDisConnect = 0;
                        }
                    }
                });
            }
        }, 2000);

        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());


        // A USB device that is already enumerated is treated as newly attached. This covers a
        // probe plugged in while the activity was paused.
        if (usbHelper.enumDev() > 0) {
            onUsbDeviceAttached();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open PDF view, and only otherwise starts exiting the app.
        if (mPDFView.getVisibility() == View.VISIBLE) {

            mPDFView.setVisibility(View.GONE);
        } else {
            // This guard ignores further back presses once exit has started. It is never reset
            // because the process exits.
            if (prepareToFinishApp == true) return;
            prepareToFinishApp = true;
            final AlertDialog dlg = showSysAlert(getString(R.string.exit_bradatra));
            // The 1 s delay lets the exit dialog appear before teardown. JNI resources are
            // released only if a probe was created, and Bluetooth is switched back on only when
            // turning it off is allowed and Probe initialised it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (uniqueProbe != null) {
                        Probe.ResetTableLoad();
                        Probe.LelReleaseJniRes();
                    }
                    if (Probe.mBluetoothAdapter != null && isAllowTurnOffBluetooth() && Probe.initBlueTooth)
                        switchBlueTooth(true);
                    WifiControl.wifiDisconnect(DeviceConnActivity.this);
                    if (dlg.isShowing())
                        dlg.dismiss();

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);    //go 手機的Home
                    finish();
                    System.exit(0);
                }
            }, 1000);
        }
    }


    public void openYouTubeByURL(String URL) {
        // open YouTube
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
    }

    /**
     * Any failure opening the raw resource is logged, and the PDF view is left unchanged.
     */
    public void openPDFByID(int id) {
        try {
            InputStream in = getResources().openRawResource(id);

            setPDFViewProperty(mPDFView.fromStream(in));
        } catch (Exception e) {
            Log.e(getString(R.string.log_tag), "openPDFByID: " + e.toString());
        }
    }

    public void openPDFByFile(File file) {
        try {
            setPDFViewProperty(mPDFView.fromFile(file));
        } catch (Exception e) {
            Log.e(getString(R.string.log_tag), "openPDFByFile: " + e.toString());
        }
    }
}
