/*
 * Drives a probe's FPGA upgrade and reports each stage to Flutter as event DTOs. startUpgrade
 * checks the preconditions, announces the current and target revisions and triggers the update. A
 * background loop then polls progress every 10 ms, forwarding each percentage and feeding the
 * caller's StateMonitoringListener so its timeout stays quiet. The caller starts that listener;
 * this class only feeds and stops it. Success and failure both reset the probe, but a refused
 * start does not.
 */
package com.bradatra.leltekultrasound.flutter.businesses.listeners

import com.symetec.logger.Logger
import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.LelJNI
import com.bradatra.leltekultrasound.flutter.businesses.ConnectingProbeBs
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.helpers.CoroutineDispatcherHelper
import com.bradatra.viewer.model.Probe

class UpdateFPGAListener {
    private val TAG = "UpdateFPGAListener"

    /**
     * Incremented by retryUpdate and cleared only on success; nothing in this class reads it.
     */
    var retryFPGAUpdate = 0

    fun retryUpdate() {
        retryFPGAUpdate++
    }

    fun startUpgrade(probe: Probe?, stateListener: StateMonitoringListener) {
        if (probe == null) {
            return;
        }

        val fpgaGoldenCode = probe.LelFpgaSpiCheckGoldenLoaded()
        Logger.d("$TAG: fpga_golden: $fpgaGoldenCode")

        // golden loaded or enough power
        if (!(fpgaGoldenCode || checkUpdateCondition(probe))) {
            // cannot upgrade due to power-related
            return
        }

        // Revisions become lowercase hex, for example 0x1A2 gives "1a2"; they are stored on Probe
        // and sent as "cur,new".
        val curFpgaVer = Integer.toHexString(probe.LelFpgaSpiCurrentFPGARev())
        val upgradeFpgaVer = Integer.toHexString(probe.LelFpgaSpiUpdateFPGARev())
        Probe.rCurr_FPGA_Ver = curFpgaVer
        Probe.rNew_FPGA_Ver = upgradeFpgaVer

        val startDto = UsRespondedArgsDto(100001L, 20, "0", false)
        startDto.description = "$curFpgaVer,$upgradeFpgaVer"
        AppHelper.callFlutter(startDto)

        val triggerCode = probe.LelFpgaSpiTrigger()
        // startUpgrade returns as soon as the progress thread is launched; the outcome arrives
        // later as Flutter events.
        if (triggerCode == 0) {
            triggerUpgradeProgress(probe, stateListener)
            return
        }

        triggerUpgradeFailed(triggerCode)
    }

    private fun checkUpdateCondition(probe: Probe): Boolean {
        // Refused only when both conditions hold: a level of 80 with 21000 is refused, while a
        // level of 80 with 22000 passes.
        if (probe.checkBatteryCurrentLevel() <= 100 &&
            LelJNI.LelGetBurninigVbat().toInt() < 21570
        ) {
            // cannot update FPGA due to power level
            AppHelper.callFlutter(
                UsRespondedArgsDto(100001L, 24, "Charge required before FPGA upgrade", false)
            )

            return false
        }

        return true
    }

    private fun triggerUpgradeProgress(probe: Probe, stateListener: StateMonitoringListener) {
        CoroutineDispatcherHelper.runOnThread {
            var state = probe.LelFpgaSpiProgress()
            // Loops while progress is a percentage below 100. A value of 100 means done, and
            // anything else, negative or above 100, is treated as an error code.
            while (state in 0..99) {
                stateListener.notifyStateCount()
                AppHelper.callFlutter(
                    UsRespondedArgsDto(100001L, 20, state.toString(), false)
                )

                try {
                    Thread.sleep(10)
                } catch (ex: InterruptedException) {
                    ILogger.e(ex, "triggerUpgrade... ")
                }

                state = probe.LelFpgaSpiProgress()
            }

            // Stops the watchdog before the probe reset, so it cannot report a lost probe
            // afterwards.
            stateListener.quitMonitoring()

            if (state == 100) {
                ConnectingProbeBs.resetProbe()
                retryFPGAUpdate = 0

                AppHelper.callFlutter(
                    UsRespondedArgsDto(100001L, 21, "", false)
                )
            } else {
                triggerUpgradeFailed(state)
            }
        }
    }

    private fun triggerUpgradeFailed(errorCode: Int) {
        Logger.e("$TAG: FPGA Upgrade Failed: $errorCode")

        ConnectingProbeBs.resetProbe()

        // -3000 gets its own event code 23; every other failure, whether from the trigger or from
        // progress, becomes 22.
        if (errorCode == -3000) {
            AppHelper.callFlutter(
                UsRespondedArgsDto(100001L, 23, errorCode.toString(), false)
            )
        } else {
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 22, errorCode.toString(), false))
        }
    }
}
