/*
 * Downloads and installs the on-demand module "dynamicfeature" through Play's SplitInstallManager,
 * then runs installedCaller once the module is present. installFeatureModule invokes the callback
 * at once when the module is already installed; otherwise it registers the shared listener and
 * starts an install request. The listener follows session states and asks for user confirmation
 * when Play requires it. A failed start, a failed or canceled session, and a refused confirmation
 * all go through showErrorDialog, which unregisters the listener and shows a main-thread dialog
 * that retries or exits. Set installedCaller before calling installFeatureModule, because the
 * already-installed path invokes it synchronously.
 */
package com.bradatra.leltekultrasound.flutter

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.symetec.us.modules.ILogger
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.lxj.xpopup.XPopup
import kotlin.system.exitProcess

class DynamicFeatureManager(private val confirmationLauncher: ActivityResultLauncher<IntentSenderRequest>) {
    /**
     * Built from the application context when this object is created; the later non-null
     * assertions rely on the factory having returned a manager.
     */
    var manager: SplitInstallManager? = SplitInstallManagerFactory.create(ApplicationInitializer.getInstance())
    /**
     * Set to the session id when startInstall succeeds and reset to -1 when the user refuses
     * confirmation.
     */
    private var currentSessionId = -1

    /**
     * Runs on both success paths: directly when the module is already installed, and from the
     * INSTALLED state after a download.
     */
    var installedCaller: (() -> Unit)? = null

    var listener: SplitInstallStateUpdatedListener? =
        object : SplitInstallStateUpdatedListener {
            override fun onStateUpdate(state: SplitInstallSessionState) {
                when (state.status()) {
                    SplitInstallSessionStatus.UNKNOWN -> ILogger.i("-. installFeatureModule SplitInstallSessionStatus.UNKNOWN")
                    SplitInstallSessionStatus.PENDING -> ILogger.i("-. installFeatureModule SplitInstallSessionStatus.PENDING")
                    SplitInstallSessionStatus.DOWNLOADING -> ILogger.i("-. installFeatureModule SplitInstallSessionStatus.DOWNLOADING")
                    SplitInstallSessionStatus.DOWNLOADED -> {
                        val totalBytes = state.totalBytesToDownload()
                        val progress = state.bytesDownloaded()
                        ILogger.i(
                            "-. installFeatureModule SplitInstallSessionStatus.DOWNLOADED totalBytes:%d progress:%d",
                            totalBytes,
                            progress
                        )
                    }

                    SplitInstallSessionStatus.INSTALLING -> ILogger.i("-. installFeatureModule SplitInstallSessionStatus.INSTALLING")
                    SplitInstallSessionStatus.INSTALLED -> {
                        ILogger.i("5. installFeatureModule SplitInstallSessionStatus.INSTALLED")
                        // Unregisters before invoking the callback, so later state updates for
                        // this session no longer reach this listener.
                        manager?.unregisterListener(this)
                        installedCaller?.invoke()
                    }

                    SplitInstallSessionStatus.FAILED -> {
                        ILogger.i("4. installFeatureModule SplitInstallSessionStatus.FAILED")
                        showErrorDialog(manager!!)
                    }

                    SplitInstallSessionStatus.CANCELED -> {
                        ILogger.i("-. installFeatureModule SplitInstallSessionStatus.CANCELED")
                        showErrorDialog(manager!!)
                    }

                    SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> {
                        ILogger.i("-. installFeatureModule SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION")
                        // Launches Play's confirmation screen through the launcher passed to the
                        // constructor; handleConfirmationResult handles the result code when it is
                        // passed in.
                        manager?.startConfirmationDialogForResult(state, confirmationLauncher)
                    }

                    SplitInstallSessionStatus.CANCELING -> ILogger.i("-. installFeatureModule SplitInstallSessionStatus.CANCELING")
                }
            }
        }

    fun installFeatureModule() {
        if (manager == null) {
            ILogger.e("-1. manager == null")
        }
        // This module name must match the one added to the request below, or an installed module
        // is never detected and gets requested again.
        val isInstalled = manager!!.installedModules.contains("dynamicfeature")
        if (isInstalled) {
            ILogger.i("0. installFeatureModule manager.installedModules.contains")
            installedCaller?.invoke()
            return
        }
        // The listener is registered before startInstall, so no state update from the new session
        // can arrive before it is attached.
        manager!!.registerListener(listener!!)
        val request = SplitInstallRequest.newBuilder().addModule("dynamicfeature").build()
        val task = manager!!.startInstall(request)
        task.addOnSuccessListener {
            ILogger.i("-. installFeatureModule addOnSuccessListener %d", it)
            currentSessionId = it
        }.addOnFailureListener {
            val e = it as SplitInstallException
            ILogger.i(
                "5. installFeatureModule addOnFailureListener %d %s",
                e.errorCode,
                it.message ?: ""
            )
            // A failed start produces no session states, so the listener is removed here and the
            // error dialog is shown directly.
            manager!!.unregisterListener(listener!!)
            showErrorDialog(manager!!)
        }
        ILogger.i("1. installFeatureModule start request")
    }

    fun handleConfirmationResult(resultCode: Int) {
        // Without a current activity, a refusal is ignored entirely: no dialog is shown and the
        // session id is left unchanged.
        if (ApplicationInitializer.getInstance().activity == null) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                ILogger.i("User confirmed installation")
            }

            else -> {
                ILogger.i("User canceled confirmation %d", resultCode)
                showErrorDialog(manager!!)
                currentSessionId = -1
            }
        }
    }

    /**
     * Lets the user retry the install or quit the app.
     */
    private fun showRealErrorDialog() {
        val app = ApplicationInitializer.getInstance()
        val act = app.activity ?: return
        val msg = app.getString(R.string.content_df_download_failed)
        val title = app.getString(R.string.title_download_failed)
        XPopup.Builder(act)
            .dismissOnTouchOutside(false)
            .isViewMode(true)
            .asConfirm(
                title,
                msg,
                app.getString(R.string.scu_no),
                app.getString(R.string.scu_yes),
                {
                    // Retrying re-enters the whole install path, which registers the listener
                    // again after showErrorDialog removed it.
                    installFeatureModule()
                },
                {
                    act.finish()
                    // Quitting ends the activity and then the whole process with status 0.
                    exitProcess(0)
                },
                false
            )
            .show()
    }

    private fun showErrorDialog(manager: SplitInstallManager) {
        // The listener stops receiving states until a retry registers it again, and the dialog is
        // always posted to the main thread because state callbacks and task listeners may call
        // this.
        manager.unregisterListener(listener!!)
        AppHelper.runOnMainThread {
            showRealErrorDialog()
        }
    }
}
