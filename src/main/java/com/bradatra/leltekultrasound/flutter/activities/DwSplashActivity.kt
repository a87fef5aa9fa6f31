/*
 * Runs app startup as a chain of steps. onResume sets up native logging on an IO coroutine, then
 * asks DynamicFeatureManager on the main thread to install the feature module. When installation
 * succeeds, installedCaller sets up the Flutter engine from a class inside that module and
 * prepares the remaining resources on another IO coroutine. That coroutine ends by posting to the
 * main handler, which starts ConnectionActivity in a new task and finishes this splash screen.
 */
package com.bradatra.leltekultrasound.flutter.activities

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils

import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.symetec.logger.LoggerConfiguration
import com.symetec.logger.dy.FlutterEngineManager
import com.symetec.us.modules.ILogger
import com.symetec.us.services.UsSymetecMethodService
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.DeviceConnActivity
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.DynamicFeatureManager
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.methods.UsDaweHostMethodListener
import com.bradatra.leltekultrasound.flutter.views.UsFlutterViewFactory
import com.bradatra.leltekultrasound.manager.MeasureColorManager
import com.bradatra.leltekultrasound.model.DatabaseContext
import com.bradatra.leltekultrasound.model.SqliteHelper
import com.bradatra.viewer.model.Probe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DwSplashActivity : AppCompatActivity() {
    private var dynamicFeatureManager: DynamicFeatureManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Registered in onCreate because activity result launchers must be registered before the
        // activity is started; the confirmation result code is passed to the manager.
        val dynamicFeatureLauncher =
            registerForActivityResult<IntentSenderRequest, ActivityResult>(
                ActivityResultContracts.StartIntentSenderForResult()
            ) { result: ActivityResult ->
                dynamicFeatureManager?.handleConfirmationResult(result.resultCode)
            }
        dynamicFeatureManager = DynamicFeatureManager(dynamicFeatureLauncher)

        // Set in onCreate, before onResume starts the install, so the callback is in place when
        // the module finishes installing.
        dynamicFeatureManager?.installedCaller = {
            initFlutter()
            initResourcesOnThread()
        }
        AppHelper.forceScreenLandscape(this)
    }

    private fun initFlutter(){
        val applicationContext = ApplicationInitializer.getInstance()
        // Loaded by name through reflection because the implementation lives in the dynamic
        // module; Class.forName throws if the class is not found, and the cast throws if it is not
        // a FlutterEngineManager.
        val clazz = Class.forName("com.symetec.dynamicfeature.FlutterEngineManagerImpl").getDeclaredConstructor().newInstance() as FlutterEngineManager
        clazz.initFlutter(applicationContext, UsFlutterViewFactory())
        // Registered after the engine is set up so method calls from Flutter reach
        // UsDaweHostMethodListener.
        UsSymetecMethodService.instance.addMethodListener(UsDaweHostMethodListener)
    }

    private fun initLogger() {
        // Logs go under logs/native in the app's external files directory; the non-null assertion
        // throws if that directory is unavailable.
        val path =
            ApplicationInitializer.getInstance().getExternalFilesDir("logs/native")!!.absolutePath
        val loggerConfiguration = LoggerConfiguration(path)
        loggerConfiguration.setDebug(false)
        loggerConfiguration.initLog()
    }

    /**
     * Runs each step in order on one IO coroutine, so the ConnectionActivity launch posted at the
     * end happens only after all of them finish.
     */
    private fun initResourcesOnThread() {
        // 资源初始化放到子线程进行
        CoroutineScope(Dispatchers.IO).launch {
            // 提前获取颜色数据
            MeasureColorManager.getInstance().init(ApplicationInitializer.getContext())
            // 初始化数据库
            val applicationContext: Context =
                ApplicationInitializer.getInstance()
            SqliteHelper.getInstance(DatabaseContext(applicationContext))

            Probe.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // With no adapter, initBlueTooth keeps its previous value; otherwise it mirrors
            // whether Bluetooth is enabled.
            if (Probe.mBluetoothAdapter != null) {
                if (!Probe.mBluetoothAdapter.isEnabled) Probe.initBlueTooth =
                    false
                else Probe.initBlueTooth = true
            }
            // The same fixed values are written into both DeviceConnActivity and ProbeInfo, so the
            // two agree.
            DeviceConnActivity.versionCode = 20260617
            DeviceConnActivity.versionName = "1.26.1.50"
            ProbeInfo.versionName = "1.26.1.50"
            ProbeInfo.versionCode = 20260617
            try {
                val pi = packageManager
                    .getPackageInfo(ApplicationInitializer.getInstance().packageName, 0)
                // The installed package's version name and code replace ProbeInfo's app fields
                // only when the name is non-empty; a package that is not found is logged and the
                // fields stay unchanged.
                if (!TextUtils.isEmpty(pi.versionName)) {
                    ProbeInfo.appVersionName = pi.versionName!!
                    ProbeInfo.appversionCode = pi.versionCode
                }
            } catch (e: PackageManager.NameNotFoundException) {
                ILogger.e(e, "DwDeviceConnActivity")
            }

            ProbeInfo.calUiRatio()
            // startActivity and finish are posted to the main handler because this code runs on an
            // IO thread; the intent is built from the application context with
            // FLAG_ACTIVITY_NEW_TASK.
            ApplicationInitializer.getInstance().mainHandler.post {
                val intent = Intent(ApplicationInitializer.getContext(), ConnectionActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppHelper.forceScreenLandscape(this)
        AppHelper.hideSystemBars(this)
        // Logger setup runs off the main thread and the install is posted back afterwards, so
        // logging is ready before installation begins; this sequence repeats on every resume.
        CoroutineScope(Dispatchers.IO).launch {
            // 初始化日志后在主线程安装动态功能模块
            initLogger()
            ApplicationInitializer.getInstance().mainHandler.post{
                dynamicFeatureManager?.installFeatureModule()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppHelper.forceScreenLandscape(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        deviceId: Int
    ) {
    }
}
