package com.bradatra.utils;

import com.bradatra.leltekultrasound.customview.FPGAUdatingDialog;

/**
 * The probe FPGA update as DeviceConnActivity drives it (BradatraUpdateFPGA).
 */
public interface IUpdate {

    /**
     * Asks the user, then starts the update; isForceUpdate leaves out the skip button.
     */
    void update(boolean isForceUpdate);

    /**
     * Triggers the update again on the progress dialog already shown.
     */
    void retryUpdate();

    /**
     * Shows that the update failed because the probe disconnected.
     */
    void updateFailed();

    boolean dialogUpdatingIsShowing();

    void setUpdateCallback(Callback callback);

    /**
     * Loop test: presses the dialog's button after 2 s and reports upgradeFin.
     */
    void autoClick();

    /**
     * Results of an update. upgradeSuccess and upgradeFailed come from the progress thread, the
     * others from the UI thread.
     */
    interface Callback {
        void upgradeSuccess(FPGAUdatingDialog dialogUpdating);

        /**
         * error is the last progress value read, below 0 for a failure code.
         */
        void upgradeFailed(int error, FPGAUdatingDialog dialogUpdating);

        /**
         * The battery check or the trigger failed, so no update ran.
         */
        void upgradeFailedChargeOrTrigger();

        /**
         * The user skipped the update.
         */
        void doNotUpgrade();

        /**
         * One loop-test round is over.
         */
        void upgradeFin();
    }
}
