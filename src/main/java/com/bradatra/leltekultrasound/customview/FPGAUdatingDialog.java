/*
 * Shows an FPGA upgrade as it runs and ends: a progress button, current and newest version labels,
 * a retry line and success, fail or reboot panels. The owner calls setCurrentAndNewestFPGA,
 * setProgress and updateRetry while the upgrade runs, then updateSuccess or updateFailed once.
 * Those outcome calls read mProgress and the static Probe report fields. They then fill
 * fireBaseSavedData, append a CSV line when Probe.loopFPGAUpdateOn is set, bump the Probe counters
 * and animate to a final panel. The view fields are only assigned in onCreate, so every setter
 * needs the dialog to have been created first.
 */
package com.bradatra.leltekultrasound.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UpdateRecord;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FPGAUdatingDialog extends Dialog {
    private NumberProgressBar mProgressBar;
    private TextView mTvRetry, mTvCurrentFPGA, mTvNewestFPGA, mTvErrorInfo, mTvFpgaUpdateSuccess;
    public FPGAUpdateButton mUpdateButton;
    private LinearLayout mLayoutUpdating, mLayoutUpdateSuccess, mLayoutUpdatingFail, mLayoutUpdateReboot, mLayoutParent;

    /**
     * Last percent passed to setProgress, read by the outcome and retry calls for their reports;
     * each of those calls resets it to 0 at its end.
     */
    public int mProgress = 0;
    /**
     * Root of the inflated fpga_updating layout, which loadLayout searches for its child views.
     */
    private View view;
    private Activity mContext;
    private int percentage = 0;
    /**
     * Appends the CSV result lines written by updateSuccess and updateFailed.
     */
    private UpdateRecord record = new UpdateRecord();
    /**
     * Called on the success path only, when the user taps the button after the success panel has
     * faded in, just before the dialog dismisses.
     */
    private OnUpdateSuccessListener updateSuccessListener;

    public interface OnUpdateSuccessListener {
        void onUpdateCompleted();
    }

    public FPGAUdatingDialog(Context context) {
        super(context);
    }

    public FPGAUdatingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public FPGAUdatingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = (Activity) context;
        Log.d(LelJNI.DEBUG_TAG + "fpga_dialog", "onCreate" + mContext);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The inflater comes from the Activity passed to the three-argument constructor, which is
        // the only constructor that sets mContext. Otherwise the dialog's own inflater is used.
        view = (mContext != null ? mContext.getLayoutInflater() : getLayoutInflater()).inflate(R.layout.fpga_updating, null, false);
        Log.d(LelJNI.DEBUG_TAG + "_fpga_dialog", "onCreate");
        loadLayout();

        // WRAP_CONTENT lets the dialog window take the size of the inflated layout.
        setContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setStyle();
        // Back press and outside taps cannot close the dialog; only the button listeners set by
        // the outcome methods call dismiss.
        this.setCancelable(false);
        // The screen stays on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void loadLayout() {
        mProgressBar = view.findViewById(R.id.dialog_updating_progressBar);
        mTvRetry = view.findViewById(R.id.dialog_updating_retry);
        mTvCurrentFPGA = view.findViewById(R.id.dialog_updating_current_fpga);
        mTvNewestFPGA = view.findViewById(R.id.dialog_updating_newest_fpga);
        mUpdateButton = view.findViewById(R.id.dialog_updating_updateButton);
        mLayoutUpdating = view.findViewById(R.id.dialog_updating_updatingLayout);
        mLayoutUpdateSuccess = view.findViewById(R.id.dialog_updating_success_text_linearlayout);
        mLayoutUpdatingFail = view.findViewById(R.id.dialog_updating_fail_text_linearlayout);
        mLayoutUpdateReboot = view.findViewById(R.id.dialog_updating_reboot_text_linearlayout);
        mLayoutParent = view.findViewById(R.id.dialog_updating_parentLayout);
        mTvErrorInfo = view.findViewById(R.id.dialog_updating_errorInfo);
        mTvFpgaUpdateSuccess = view.findViewById(R.id.dialog_fpga_update_success);
    }

    private void setStyle() {
        // The decor background is cleared so only the layout's own shapes are drawn, with a
        // 30-pixel elevation shadow.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        getWindow().setElevation(30f);
    }

    public void setCurrentAndNewestFPGA(String curr_fpga, String new_fpga) {
        mTvCurrentFPGA.setText(curr_fpga);
        mTvNewestFPGA.setText(new_fpga);
    }

    /**
     * The button takes a 0 to 1 fraction while Probe keeps the percent as text. For example, 45
     * gives 0.45 on the button and "45" in Probe.rPercentage.
     */
    public void setProgress(int progress) {
        mUpdateButton.setPercentage((float) progress / 100);
        Probe.rPercentage = progress + "";
        mProgress = progress;
    }

    /**
     * Goes to the button's own setListener. The outcome methods later attach a separate
     * setOnClickListener for dismissing.
     */
    public void setOnUpdateClickListener(View.OnClickListener clickListener) {
        mUpdateButton.setListener(clickListener);
    }

    public void setOnUpdateSuccessListener(OnUpdateSuccessListener updateSuccessListener) {
        this.updateSuccessListener = updateSuccessListener;
    }

    /**
     * doUpdateFPGA only picks the success text: fpga_update_success with two leading spaces when
     * true, otherwise fpga_reboot_reconnect.
     */
    public void updateSuccess(boolean doUpdateFPGA) {
        // mProgress is read here before the reset at the end of the method.
        DeviceConnActivity.fireBaseSavedData.setSPIProgressPercentage(mProgress + " %");
        DeviceConnActivity.fireBaseSavedData.setUpgradeSuccess(true);
        DeviceConnActivity.fireBaseSavedData.RecordFireBaseInfo();

        // The end time uses a fixed English locale so the CSV timestamp looks the same on every
        // device.
        Probe.rUpdateEnd_Time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
        Probe.rResult = "Success";

        if (Probe.loopFPGAUpdateOn) {
            // Eight comma-separated fields, each record starting on a new line. Retry fields stay
            // as set by updateRetry, or as Probe left them if no retry happened.
            record.writeToFile("\n" + Probe.rUpdateStart_Time + "," + Probe.rSSID + "," + Probe.rCurr_FPGA_Ver + "," + Probe.rNew_FPGA_Ver + "," + Probe.rRetry1 + "," + Probe.rRetry2 + "," + Probe.rResult + "," + Probe.rUpdateEnd_Time);
        }

        Probe.updateCount++;
        Probe.updateSuccessCount++;
        mUpdateButton.animateButtonEnd(getContext().getString(R.string.fpga_upgrade_success), FPGAUpdateButton.mDefaultColorSuccess, false);
        Log.d(LelJNI.DEBUG_TAG + "_fpga_updating", "成功");
        mTvFpgaUpdateSuccess.setText(doUpdateFPGA ? "  " + getContext().getString(R.string.fpga_update_success) : getContext().getString(R.string.fpga_reboot_reconnect));
        //滑走updating的字 跳出update success的字
        mLayoutUpdating
                .animate()
                .alpha(0f)
                .translationX(-50)
                .setDuration(300)
                .setStartDelay(700)
                .withEndAction(() -> {
                    mLayoutUpdating.setVisibility(View.GONE);
                    mLayoutUpdateReboot.setVisibility(View.GONE);
                    mLayoutUpdatingFail.setVisibility(View.GONE);
                    mLayoutUpdateSuccess.setTranslationX(50);
                    mLayoutUpdateSuccess.setAlpha(0);
                    mLayoutUpdateSuccess.setVisibility(View.VISIBLE);
                    mLayoutUpdateSuccess.animate()
                            .alpha(1f).translationX(0).setDuration(300).setStartDelay(150)
                            .withEndAction(() -> {
                                // The dismiss listener is attached only after the fade-in ends, so
                                // a tap during the animation does not close the dialog through it.
                                mUpdateButton.setOnClickListener(view -> {
                                    if (updateSuccessListener != null) {
                                        updateSuccessListener.onUpdateCompleted();
                                    }
                                    this.dismiss();
                                });
                            })
                            .start();
                })
                .start();
        // Runs at once, before the animations finish; the animation callbacks do not read
        // mProgress.
        mProgress = 0;
    }

    public void updateFailed(int error, boolean doUpdateFPGA) {
        DeviceConnActivity.fireBaseSavedData.setSPIProgressPercentage(mProgress + " %");
        DeviceConnActivity.fireBaseSavedData.setUpgradeSuccess(false);
        DeviceConnActivity.fireBaseSavedData.setErrorCode("" + error);
        DeviceConnActivity.fireBaseSavedData.RecordFireBaseInfo();

        Probe.rUpdateEnd_Time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
        // The result keeps the error code and the last percent, for example error -2 at 45 gives
        // "Fail (-2/ 45)".
        Probe.rResult = "Fail (" + error + "/ " + Probe.rPercentage + ")";

        if (Probe.loopFPGAUpdateOn) {
            record.writeToFile("\n" + Probe.rUpdateStart_Time + "," + Probe.rSSID + "," + Probe.rCurr_FPGA_Ver + "," + Probe.rNew_FPGA_Ver + "," + Probe.rRetry1 + "," + Probe.rRetry2 + "," + Probe.rResult + "," + Probe.rUpdateEnd_Time);
        }

        Probe.updateCount++;
        Probe.updateFailCount++;

        // Error -3000 alone takes the reboot panel with the fpga_upgrade_failed_pls_reboot button
        // text. Every other code shows the fail panel.
        if (error == -3000) {
            mUpdateButton.animateButtonEnd(getContext().getString(R.string.fpga_upgrade_failed_pls_reboot), FPGAUpdateButton.mDefaultColorFail, false);
            // Slides right, unlike the success path, and the reboot panel rises 50 pixels into
            // place.
            mLayoutUpdating
                    .animate()
                    .alpha(0f)
                    .translationX(+50)
                    .setDuration(300)
                    .setStartDelay(700)
                    .withEndAction(() -> {
                        mLayoutUpdating.setVisibility(View.GONE);
                        mLayoutUpdatingFail.setVisibility(View.GONE);
                        mLayoutUpdateSuccess.setVisibility(View.GONE);
                        mLayoutUpdateReboot.setTranslationY(50);
                        mLayoutUpdateReboot.setAlpha(0);
                        mLayoutUpdateReboot.setVisibility(View.VISIBLE);
                        mLayoutUpdateReboot.animate()
                                .alpha(1f).translationY(0).setDuration(300).setStartDelay(150)
                                .withEndAction(() -> {
                                    // Failure paths dismiss without calling updateSuccessListener.
                                    mUpdateButton.setOnClickListener(view -> dismiss());
                                })
                                .start();
                    })
                    .start();
        } else {
            mUpdateButton.animateButtonEnd(getContext().getString(R.string.fpga_upgrade_failed_pls_retry), FPGAUpdateButton.mDefaultColorFail, false);
            // The contact-factory text is shown only for error -2 when doUpdateFPGA is false. For
            // example, -2 with true, or -5 with false, both show the reconnect text.
            if (error != -2 || doUpdateFPGA) {
                mTvErrorInfo.setText(getContext().getString(R.string.fpga_reconnect_to_upgrade_fpga));
            } else {
                mTvErrorInfo.setText(getContext().getString(R.string.fpga_contact_factory));
            }

            Log.d(LelJNI.DEBUG_TAG + "_fpga_updating", "失敗" + error);
            //滑走updating的字 跳出updatingFial字
            mLayoutUpdating
                    .animate()
                    .alpha(0f)
                    .translationX(+50)
                    .setDuration(300)
                    .setStartDelay(700)
                    .withEndAction(() -> {
                        mLayoutUpdating.setVisibility(View.GONE);
                        mLayoutUpdateReboot.setVisibility(View.GONE);
                        mLayoutUpdateSuccess.setVisibility(View.GONE);
                        mLayoutUpdatingFail.setTranslationY(50);
                        mLayoutUpdatingFail.setAlpha(0);
                        mLayoutUpdatingFail.setVisibility(View.VISIBLE);
                        mLayoutUpdatingFail.animate()
                                .alpha(1f).translationY(0).setDuration(300).setStartDelay(150)
                                .withEndAction(() -> {
                                    mUpdateButton.setOnClickListener(view -> dismiss());
                                })
                                .start();
                    })
                    .start();
        }
        mProgress = 0;
    }

    /**
     * The first argument is logged as the retry's error code and shown in brackets. For example,
     * (5, 1) shows the retry string, then " 1(5)".
     */
    public void updateRetry(int doReaptCount, int retryCount) {
        mTvRetry.setVisibility(View.VISIBLE);
        mTvRetry.setText(getContext().getString(R.string.fpga_updating_retry) + " " + retryCount + "(" + doReaptCount + ")");

        // Only retries 1 and 2 have report fields. Any other count only updates the label and
        // resets the progress.
        if (retryCount == 1) {
            DeviceConnActivity.fireBaseSavedData.setRetry1ErrorCode("" + doReaptCount);
            DeviceConnActivity.fireBaseSavedData.setRetry1Percentage(mProgress + " %");
            // Pairs the error code with the last percent, for example "5/ 45".
            Probe.rRetry1 = doReaptCount + "/ " + Probe.rPercentage;
        } else if (retryCount == 2) {
            DeviceConnActivity.fireBaseSavedData.setRetry2ErrorCode("" + doReaptCount);
            DeviceConnActivity.fireBaseSavedData.setRetry2Percentage(mProgress + " %");
            Probe.rRetry2 = doReaptCount + "/ " + Probe.rPercentage;
        }

        // The next attempt's progress starts again from 0.
        mProgress = 0;
        Log.d(LelJNI.DEBUG_TAG + "_fpga_updating", "重試" + retryCount);
    }
}
