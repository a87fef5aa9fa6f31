package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import com.bradatra.viewer.model.SetInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    protected Probe.EnumMode mode;
    private int mDefpart_idx = -1;
    private boolean doSetParaAfterPreset;
    private Handler mHandler = new Handler();

    private Button mCMode, mMMode, mPDMode;
    private int preset_partid;

    private String[] txt_MiTi;

    private TextView txvXPreset, txvXMI, txvXTI;
    private TextView txvPresetPortrait, txvMIPortrait, txvTIPortrait;
    private ImageView imgSetBPPortrait;

    private AlertDialog SysAlert;
    private boolean firstSetProbe;

    private SharedPreferences prefs;
    private String defaultPresetName;
    private int defaultPresetSetID;
    List<Map<String, Object>> presetItems;
    SimpleAdapter presetAdapter;
    private int CurrentPresetId;
    private TextView txvEndExam;
    private ArrayList<SetInfo> mListPresettings;

    private void showPresetOptions(final int pos, final int presetItemsPos) {
        SetInfo ps = mListPresettings.get(pos);
        // The preset id is read now and captured, so the delete handler acts on this entry even if
        // the list changes while the dialog is open.
        int pid = DeviceConnActivity.uniqueProbe.getPresetId(pos);
        // The current default preset cannot be deleted or re-marked; the user only gets a toast.
        if (ps.Name_title.equals(defaultPresetName) && ps.settingId == defaultPresetSetID) {
            showToast(getString(R.string.delete_preset_alert));
        } else {
            // Custom presets are the ones with settingId in 10001..12000; only these can be
            // deleted, and only when they are not the preset in use.
            if (ps.settingId > 10000 && ps.settingId <= 12000) {
                // The preset in use cannot be deleted, so it skips the dialog and is made the
                // default at once.
                if (CurrentPresetId==DeviceConnActivity.uniqueProbe.getPresetId(pos)) {
                    // the long-pressed custom preset is the one in use: make it the default directly
                    defaultPresetName = ps.Name_title;
                    defaultPresetSetID = ps.settingId;
                    for (Map<String, Object> pms : presetItems) {
                        // Every mark is cleared first so that at most one item carries the default
                        // icon. A value of 0 means no drawable.
                        pms.put("it_mark", 0);
                    }
                    // The drawable is looked up by name. If it is missing, getIdentifier returns 0
                    // and the item shows no mark.
                    int it_val = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", this.getPackageName());
                    presetItems.get(presetItemsPos).put("it_mark", it_val);
                    Log.d(getString(R.string.log_tag), "applyPresetOptions custom->LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()) + ":" + mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId);
                    // For a custom preset the stored value repeats settingId on both sides, e.g.
                    // 10005 gives "10005_10005", under a key built from the connected probe's real
                    // type.
                    prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()), mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId).apply();
                } else {
                    // ask whether to delete the custom preset or make it the default
                    AlertDialog.Builder tempDialog = new AlertDialog.Builder(this);
                    tempDialog.setTitle(ps.Name_title);
                    tempDialog.setMessage(getString(R.string.long_press_preset_msg));
                    tempDialog.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (DeviceConnActivity.uniqueProbe.deletePresetFromDB(pid)) {
                                removeSettingsOnUI(pid);
                            } else {
                                showToast(getString(R.string.delete_fail));
                            }
                        }
                    });
                    tempDialog.setPositiveButton(getString(R.string.long_press_preset_set_default), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            defaultPresetName = ps.Name_title;
                            defaultPresetSetID = ps.settingId;
                            for (Map<String, Object> pms : presetItems) {
                                pms.put("it_mark", 0);
                            }
                            int it_val = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", getPackageName());
                            presetItems.get(presetItemsPos).put("it_mark", it_val);
                            Log.d(getString(R.string.log_tag), "applyPresetOptions custom->LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()) + ":" + mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId);
                            prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()), mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId).apply();
                            // Only this path refreshes the adapter after changing the marks.
                            presetAdapter.notifyDataSetChanged();
                        }
                    });
                    tempDialog.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    tempDialog.create().show();
                }
            } else {
                defaultPresetName = ps.Name_title;
                defaultPresetSetID = ps.settingId;
                for (Map<String, Object> pms : presetItems) {
                    pms.put("it_mark", 0);
                }
                int it_val = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", this.getPackageName());
                presetItems.get(presetItemsPos).put("it_mark", it_val);
                Log.d(getString(R.string.log_tag), "applyPresetOptions ->LongPressDefaultPreset_" + getRealProbeTypeHex(mListPresettings.get(pos).probeId) + ":" + mListPresettings.get(pos).partId + "_" + mListPresettings.get(pos).settingId);
                // For a built-in preset the value is partId + "_" + settingId, e.g. part 3 and
                // setting 12 give "3_12", under a key built from the preset's own probeId.
                prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(mListPresettings.get(pos).probeId), mListPresettings.get(pos).partId + "_" + mListPresettings.get(pos).settingId).apply();
            }
        }
    }

    private void applyPreset(final int pos, final String title) {
        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick -> applyPreset");
        setProgressDlgVisibility(true);
        // The short delay lets the progress dialog draw before work starts. setProbeByPresetIdx
        // then runs on a worker thread and the text views are updated back on the UI thread.
        // SetParamAfterPreset hides the dialog again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        if (DeviceConnActivity.uniqueProbe.setProbeByPresetIdx(pos)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    txvXPreset.setText(getResPresetName(title));
                                    txvPresetPortrait.setText(getResPresetName(title));

                                    imgSetBPPortrait.setImageResource(getPortraitPresetIconID(title));
                                    // The buffer is created once and reused. getMiTi fills slot 0
                                    // with MI and slot 1 with TI.
                                    if (txt_MiTi == null) {
                                        txt_MiTi = new String[2];
                                    }
                                    if (mode.getValue() == Probe.EnumMode.MODE_B.getValue()) {
                                        if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                                            // B mode with harmonic focus asks for MI/TI with index
                                            // 5 instead of the mode value.
                                            Probe.mUIFeature.getMiTi(5, txt_MiTi);
                                        } else {
                                            Probe.mUIFeature.getMiTi(mode.getValue(), txt_MiTi);
                                        }
                                    } else {
                                        Probe.mUIFeature.getMiTi(mode.getValue(), txt_MiTi);
                                    }
                                    txvXMI.setText(txt_MiTi[0]);
                                    txvXTI.setText(txt_MiTi[1]);
                                    txvMIPortrait.setText(txt_MiTi[0]);
                                    txvTIPortrait.setText(txt_MiTi[1]);
                                }
                            });
                        } else {
                            // On failure nothing on screen changes.
                            Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick -> applyPreset: set preset fail. Is id same ?");
                        }
                    }
                }.start();
            }
        }, 10);
    }

    public void SetParamAfterPreset() {
        // The apply-in-progress flag is cleared before the delayed work, not when it finishes.
        Probe.isPresetApplyGoing = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "SetParamAfterPreset");
                Probe.mUIFeature.setProbeID(Probe.getRealProbeType());
                Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);
                if (DeviceConnActivity.uniqueProbe.getBeamformMethod() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                    setBmodeTHI_ON(true);
                    Log.d(getString(R.string.log_tag), "SetParamAfterPreset Probe.restorePreset 1: " + Probe.restorePreset + ",firstSetProbe:" + firstSetProbe);
                } else {
                    setBmodeTHI_ON(false);
                    Log.d(getString(R.string.log_tag), "SetParamAfterPreset Probe.restorePreset 2: " + Probe.restorePreset);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUIAfterPreset();
                        isSpecificUI(true);
                        setProgressDlgVisibility(false);
                        updateMirrorUI(DeviceConnActivity.uniqueProbe.getBMirror2());
                        updateMirrorUpDownUI(Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_UPSIDE_DOWN.getValue()));
                        // The horizontal-ruler setting is re-read from preferences after every
                        // preset apply. It defaults to false.
                        Probe.userSettingHorizontalRuler = prefs.getBoolean("SETTINGS_HORIZONTAL_RULER", false);
                        if (Probe.mUIFeature.isBladderMeasure()) {
                            showToast(getString(R.string.bladder_transverse_cache));
                        }
                        Log.d(getString(R.string.log_tag), "SetParamAfterPreset Probe.restorePreset 3: " + Probe.restorePreset + ",firstSetProbe:" + firstSetProbe);
                        if (Probe.restorePreset) {
                            Log.d(getString(R.string.log_tag) + " SetParamAfterPreset:", "uniqueProbe.resetMirrorStatus():" + DeviceConnActivity.uniqueProbe.resetMirrorStatus() + ",uniqueProbe.getBMirror2():" + DeviceConnActivity.uniqueProbe.getBMirror2());
                            // PW restores through the C mode button, as does C. The 1000 ms delay
                            // applies only to C, PD and PW. M is re-entered at once.
                            if (Probe.restoreMode == Probe.EnumMode.MODE_PW || Probe.restoreMode == Probe.EnumMode.MODE_C || Probe.restoreMode == Probe.EnumMode.MODE_PD) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Probe.restoreMode == Probe.EnumMode.MODE_PD) {
                                            mPDMode.performClick();
                                        } else {
                                            mCMode.performClick();
                                        }
                                    }
                                }, 1000);
                            } else if (Probe.restoreMode == Probe.EnumMode.MODE_M) {
                                mMMode.performClick();
                            }
                        }
                        // Only a run flagged by doSetParaAfterPreset ends the restore and sends
                        // the reconnect status. The flag is cleared afterwards in every case, so
                        // this runs once per request.
                        if (doSetParaAfterPreset) {
                            Probe.restorePreset = false;
                            Probe.LelSetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(), 0.0F);
                            checkSystemSetChannelResult();
                        }
                        doSetParaAfterPreset = false;
                        // The flag is cleared before the alert is shown, so the notice appears
                        // once. The alert cannot be cancelled and has to be confirmed.
                        if (Probe.removeSuperficialMirror) {
                            Probe.removeSuperficialMirror = false;
                            SysAlert = new AlertDialog.Builder(MainActivity2.this).setMessage(getString(R.string.default_preset_superficial_mirror)).setCancelable(false).setPositiveButton(R.string.confirm, null).create();
                            SysAlert.show();
                        }
                        if (Probe.loopModeOn) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Loop mode is checked again after the 12 s wait because it
                                    // may have been turned off meanwhile. If it is still on, the
                                    // run is counted and the exam is ended with a parameter-error
                                    // reason.
                                    if (Probe.loopModeOn) {
                                        Probe.testCount++;
                                        Probe.AlertReasonOfStop = R.string.status_probe_para_set_error;
                                        txvEndExam.performClick();
                                    }
                                }
                            }, 12000);
                        }
                    }
                });
            }
        }, 500);
    }
}
