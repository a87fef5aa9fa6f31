/*
 * Runs a probe FPGA image update on Android. update asks the user to confirm, or skips the prompt
 * in loop-test mode. prepareUpdate then checks the golden image and the battery, records the
 * current and new FPGA revisions, and shows an FPGAUdatingDialog whose update button triggers the
 * probe. A trigger result of 0 starts a background thread that polls progress and reports to the
 * IUpdate.Callback; any other code is shown as a failure. All state sits in static fields that the
 * constructor overwrites, so the most recently built instance decides the context and probe that
 * every static method uses.
 */
package com.bradatra.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.customview.FPGAUdatingDialog;
import com.bradatra.viewer.model.Probe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BradatraUpdateFPGA implements IUpdate {
    /**
     * Shared by every instance and static method; each constructor call replaces it, and the
     * Activity casts and dialogs below all use it.
     */
    private static Context mContext;
    /**
     * Bound to the main looper, so dialog work and progress values posted from the polling thread
     * run on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced each time prepareUpdate or the battery alert's OK button shows a new updating
     * dialog; retryUpdate, autoClick and the delayed clicks all act on whichever dialog is current
     * when they run.
     */
    private static FPGAUdatingDialog dialogUpdating;
    private static Probe uniqueProbe;
    /**
     * Null until setUpdateCallback is called; call sites that check for null then skip the
     * notification.
     */
    private static IUpdate.Callback mCallback;
    private static Toast mToast;
    /**
     * Negative results of LelFpgaSpiTrigger; only GOLDEN_NOT_READY gets its own message in
     * triggerUpgradeFailed, the others are shown with their number.
     */
    public static final int ERROR_CODE_TRIGGER_FLASH_NOT_VALID = -1;
    public static final int ERROR_CODE_TRIGGER_GOLDEN_NOT_READY = -2;
    public static final int ERROR_CODE_TRIGGER_FPGA_ALREADY_OPEN = -3;
    public static final int ERROR_CODE_TRIGGER_TASK_TIMEOUT = -4;
    public static final int ERROR_CODE_TRIGGER_RECV_TIMEOUT = -5;
    public static final int ERROR_CODE_TRIGGER_RECV_TIMEOUT2 = -6;
    public static final int ERROR_CODE_TRIGGER_TASK_TIMEOUT2 = -7;

    /**
     * Writes the shared static fields, so static helpers such as triggerFpgaUpgrade need an
     * instance to have been built first.
     */
    public BradatraUpdateFPGA(Context context, Probe probe) {
        mContext = context;
        uniqueProbe = probe;
    }

    @Override
    public boolean dialogUpdatingIsShowing() {
        // Returns false before any updating dialog has been created.
        return dialogUpdating != null && dialogUpdating.isShowing();
    }

    @Override
    public void update(boolean isForceUpdate) {

        // Normally the confirmation dialog's positive button starts prepareUpdate; in loop-test
        // mode no prompt appears and preparation starts at once.
        if (!Probe.loopFPGAUpdateOn) {
            showUpdateFPGADialog(mContext, (dialog, which) -> {

                // for conn & fpga update loop test , do not dismiss()
                if (!Probe.loopFPGAUpdateOn) {
                    dialog.dismiss();
                }
                prepareUpdate();
            }, isForceUpdate);
        } else {
            prepareUpdate();
        }

        // loop test
        if (Probe.loopFPGAUpdateOn) {
            // In loop-test mode a click on the updating dialog's button is simulated 2 s later; it
            // acts on whatever dialogUpdating holds at that moment.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogUpdating.mUpdateButton.performClick();
                }
            }, 2000);
        }
    }

    private void prepareUpdate() {
        // When the golden image is loaded, the battery check is skipped entirely; the check and
        // its alert only happen when it is not loaded.
        boolean isFpgaGoldenReady = uniqueProbe.LelFpgaSpiCheckGoldenLoaded();
        Log.d(LelJNI.DEBUG_TAG + "_fpga_golden", isFpgaGoldenReady + "");

        // If the battery check fails, checkUpdateCondition has already shown an alert whose OK
        // button repeats the check and builds the dialog itself, so this path ends here.
        if (!isFpgaGoldenReady && !checkUpdateCondition()) {
            return;
        }

        // 【fireBase】準備開始更新 FPGA 前的準備
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        // The start time is recorded as day/month/year with 24-hour time, using English locale
        // formatting.
        long nowTimestamp = System.currentTimeMillis();
        String nowDate = sdf2.format(new Date(nowTimestamp));
        DeviceConnActivity.fireBaseSavedData.setStartTime(nowDate);
        // Revisions are kept as lowercase hex without a prefix, e.g. 0x1A3 becomes "1a3"; the same
        // strings go to fireBaseSavedData, the static Probe fields and the dialog.
        String rCurr_FPGA_Ver = Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev());
        String rNew_FPGA_Ver = Integer.toHexString(uniqueProbe.LelFpgaSpiUpdateFPGARev());
        DeviceConnActivity.fireBaseSavedData.setCurrFPGAVer(rCurr_FPGA_Ver);
        DeviceConnActivity.fireBaseSavedData.setUpdateFPGAVer(rNew_FPGA_Ver);
        Probe.rCurr_FPGA_Ver = rCurr_FPGA_Ver;
        Probe.rNew_FPGA_Ver = rNew_FPGA_Ver;


        //show dialog
        dialogUpdating = (FPGAUdatingDialog) showUpdatingDialog(mContext);
        dialogUpdating.setCurrentAndNewestFPGA(rCurr_FPGA_Ver, rNew_FPGA_Ver);
        // 準備開始更新 FPGA 前的準備 end

        dialogUpdating.setOnUpdateClickListener(view -> {   // view is mUpdateButton
            int triggerFailCode = triggerFpgaUpgrade();
            if (triggerFailCode == 0) {
                triggerUpgradeSuccess(dialogUpdating);
            } else {
                triggerUpgradeFailed(triggerFailCode, dialogUpdating);
            }
        });

        // auto click the update button
        if (!Probe.loopFPGAUpdateOn) {
            // Outside loop-test mode the update starts by itself 200 ms after the dialog appears;
            // in loop-test mode the 2 s click posted by update does this instead.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogUpdating.mUpdateButton.performClick();
                }
            }, 200);
        }

    }


    @Override
    public void retryUpdate() {
        // Reuses the current dialogUpdating, so an earlier prepareUpdate or battery alert must
        // have created it.
        int triggerFailCode = triggerFpgaUpgrade();
        if (triggerFailCode == 0) {
            triggerUpgradeSuccess(dialogUpdating);
        } else {
            triggerUpgradeFailed(triggerFailCode, dialogUpdating);
        }
    }

    @Override
    public void setUpdateCallback(IUpdate.Callback callback) {
        mCallback = callback;
    }

    /**
     * before update FPGA， check the battery
     */
    private boolean checkUpdateCondition() {
        // checkProbeBattery runs twice here, once for the log and once for the result, so its
        // probe readings and fireBaseSavedData writes are repeated.
        Log.d(LelJNI.DEBUG_TAG + " checkUpdateCondition:", "" + checkProbeBattery());
        boolean conditionIsSatisfied = checkProbeBattery();

        if (!conditionIsSatisfied) {
            // The alert's OK button repeats the battery check; its skip button reports
            // doNotUpgrade.
            String message = "1. " + mContext.getString(R.string.fpga_please_charge_to_update) + "\n"
                    + "2. " + mContext.getString(R.string.fpga_please_charge_to_update2);
            showAlert(message, mContext);
        }
        return conditionIsSatisfied;
    }

    /**
     * @return true if the battery level is above 100 or the raw battery value is at least 21570, otherwise false
     */
    private boolean checkProbeBattery() {
        boolean batteryIsOK = false;
        // 1. get current battery level from product library
        int batteryLevel = uniqueProbe.checkBatteryCurrentLevel();
        int batteryRaw = Integer.valueOf(LelJNI.LelGetBurninigVbat());

        // 【fireBase】再從InstantLCD取battery值 把它存在fireBase
        DeviceConnActivity.fireBaseSavedData.setBatteryLife(batteryLevel + " %");

        //再從InstantLCD取temperature值 把它存在fireBase
        DeviceConnActivity.fireBaseSavedData.setTemperature(uniqueProbe.checkCurrentTemperature() + " °C");

        Log.d(LelJNI.DEBUG_TAG, " fpga_updating从底层获取到电池电量:" + batteryLevel + ", batteryRaw=" + batteryRaw);

        // Either reading alone is enough. For example, level 40 with raw 21570 passes, while level
        // 100 with raw 21569 fails, because the level test is strictly greater than 100.
        if (batteryLevel > 100 || batteryRaw >= 21570) {
            batteryIsOK = true;
        }
        // Compare current battery with the threshold
        return batteryIsOK;
    }


    /**
     * Non-zero results are matched against the ERROR_CODE_TRIGGER constants in
     * triggerUpgradeFailed.
     */
    public static int triggerFpgaUpgrade() {
        // 回傳 int  : if trigger success, return 0
        return uniqueProbe.LelFpgaSpiTrigger();
    }

    /**
     * loop to get the progess while the upgrading
     */
    public static void triggerUpgradeSuccess(FPGAUdatingDialog dialogUpdating) { // FPGAUdatingDialog for dialog.setProgress
        // Polling runs on a new thread, so the loop, which sleeps only 1 ms per round, keeps the
        // UI free; each in-range value is copied into a final local before it is posted.
        new Thread(() -> {
            int progress;
            while (true) {
                progress = uniqueProbe.LelFpgaSpiProgress();
                // Values 0 to 99 are posted as progress, a negative value ends the loop as a
                // failure, and 100 or more ends it. For example, 37 moves the bar, while 100 or -3
                // stops.
                if (progress < 0 || progress >= 100) {
                    break;
                } else {
                    int currentProgress = progress;
                    mHandler.post(() -> dialogUpdating.setProgress(currentProgress));
                }
                try {
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // Only exactly 100 counts as success; a negative value, or one above 100, is passed to
            // upgradeFailed as the code. Both callbacks run on this background thread, not the UI
            // thread.
            if (progress == 100) {
                dialogUpdating.mProgress = 100;
                if (mCallback != null) {

                    mCallback.upgradeSuccess(dialogUpdating);
                }
            } else {
                if (mCallback != null) {
                    mCallback.upgradeFailed(progress, dialogUpdating);
                }
            }
        }).start();
    }

    // 觸發開始update失敗
    public static void triggerUpgradeFailed(int triggerFailCode, FPGAUdatingDialog dialogUpdating) {
        // Both branches mark the dialog failed the same way and differ only in the toast text; for
        // codes other than -2 the number is appended to the message.
        if (triggerFailCode == ERROR_CODE_TRIGGER_GOLDEN_NOT_READY) { // -2
            dialogUpdating.updateFailed(triggerFailCode, false); // trigger 失敗(無法寫up)
            showToast(mContext, mContext.getString(R.string.fpga_image_can_not_be_updated));

        } else { // 其他錯誤
            dialogUpdating.updateFailed(triggerFailCode, false); // 加入 error code 至 failed code
            showToast(mContext, mContext.getString(R.string.fpga_upgrade_fail_with_errorcode) + triggerFailCode);

        }

        // failed call back
        if (mCallback != null) {
            // Called for every trigger failure, after the toast.
            mCallback.upgradeFailedChargeOrTrigger();
        }

        // for loop test
        if (Probe.loopFPGAUpdateOn) {
            // In loop-test mode the button is clicked again 2 s later, which retriggers the
            // upgrade, and then upgradeFin is reported.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogUpdating.mUpdateButton.performClick();
                    mCallback.upgradeFin();
                }
            }, 2000);
        }
    }

    /**
     * shows the alert that the update failed because the probe disconnected
     */
    @Override
    public void updateFailed() {
        // Shows the disconnect alert; in loop-test mode showAlertConnRetryFail instead marks the
        // dialog failed without an alert, and autoClick retries.
        showAlertConnRetryFail(mContext.getString(R.string.warning), mContext.getString(R.string.fpga_upgrade_disconnect_failed), mContext);

        // for loop test
        if (Probe.loopFPGAUpdateOn) {
            autoClick();
        }
    }

    // 更新失敗
    public static void updateFailed(int updatefailedCode, FPGAUdatingDialog dialogUpdating) {
        // Unlike trigger failures, this passes true as the second argument and does not notify the
        // callback.
        dialogUpdating.updateFailed(updatefailedCode, true);
        showToast(mContext, mContext.getString(R.string.fpga_upgrade_fail_with_errorcode) + updatefailedCode);
    }

    private static void showToast(Context context, String str) {
        CommonUtils.showToast(context, str, Toast.LENGTH_SHORT);
    }

    public void showUpdateFPGADialog(Context context, DialogInterface.OnClickListener listener, boolean isForceUpdate) {
        // The body runs later on the main thread. If the Activity has been destroyed by then,
        // nothing is shown, the listener never runs and prepareUpdate is never reached. A context
        // that is not an Activity makes the cast throw ClassCastException.
        mHandler.post(() -> {
            if (((Activity) context).isDestroyed()) {
                return;
            }

            // Neither variant can be dismissed with back or an outside touch; only the non-forced
            // one offers a skip button.
            if (isForceUpdate) {
                // 強制更新：不可手動取消視窗
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.fpga_message_tip_update_fpga)
                        .setPositiveButton(R.string.fpga_upgrade_start, listener)
                        .show();
            } else {
                // 可手動取消視窗
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.fpga_message_tip_update_fpga)
                        //whichButton is the code you received from a button being clicked.
                        // (i.e. BUTTON1, BUTTON2, or BUTTON3 or what your put for yes and for no)
                        .setPositiveButton(R.string.fpga_upgrade_start, listener)
                        .setNegativeButton(R.string.fpga_upgrade_skip, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // press cancel
                                dialog.dismiss();
                                if (mCallback != null) {
                                    Log.d(LelJNI.DEBUG_TAG + "_fpga_updating", "doNotUpgrade");
                                    mCallback.doNotUpgrade();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public Dialog showUpdatingDialog(Context context) {
        // Shown before it is returned; callers cast the result back to FPGAUdatingDialog.
        FPGAUdatingDialog dialog = new FPGAUdatingDialog(context, false, null);
        dialog.show();
        return dialog;
    }

    private void showAlert(String msg, Context context) {
        new android.app.AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //1. prepareUpdate. check if the battery is enough
                        if (checkProbeBattery()) {
                            dialogUpdating = (FPGAUdatingDialog) showUpdatingDialog(mContext);
                            String rCurrentVersion = Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev());
                            String rNewestVersion = Integer.toHexString(uniqueProbe.LelFpgaSpiUpdateFPGARev());
                            dialogUpdating.setCurrentAndNewestFPGA(rCurrentVersion, rNewestVersion);

                            dialogUpdating.setOnUpdateClickListener(view -> {   // view is mUpdateButton
                                int triggerUpgrateFailCode = triggerFpgaUpgrade();
                                if (triggerUpgrateFailCode == 0) {
                                    triggerUpgradeSuccess(dialogUpdating);
                                } else {
                                    triggerUpgradeFailed(triggerUpgrateFailCode, dialogUpdating);
                                }
                            });

                            // auto click the update button
                            if (!Probe.loopFPGAUpdateOn) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogUpdating.mUpdateButton.performClick();
                                    }
                                }, 200);
                            }

                        } else {
                            // The battery is still low, so the flow ends with
                            // upgradeFailedChargeOrTrigger and no further alert.
                            if (mCallback != null) {
                                mCallback.upgradeFailedChargeOrTrigger();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.fpga_upgrade_battery_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.doNotUpgrade();
                        }
                    }
                })
                .create()
                .show();
    }

    void showAlertConnRetryFail(String title, String msg, Context context) {
        // The centered white 16sp title is used as the alert's custom title.
        TextView myMsg = new TextView(context);
        myMsg.setText(title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(16);
        myMsg.setTextColor(Color.WHITE);

        // for fpga loop test
        if (Probe.loopFPGAUpdateOn) {
            dialogUpdating.updateFailed(-9999, true);
            return;
        }

        new android.app.AlertDialog.Builder(context)
                .setCustomTitle(myMsg)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Outside loop-test mode, the dialog is only marked failed after the user
                        // acknowledges the alert.
                        dialogUpdating.updateFailed(-9999, true);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void autoClick() {
        // Waits 2 s, clicks the current dialog's update button, which retriggers the upgrade, and
        // then reports upgradeFin.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogUpdating.mUpdateButton.performClick();
                mCallback.upgradeFin();
            }
        }, 2000);
    }
}
