/*
 * Application subclass that does one-time startup work and publishes itself and its contexts
 * through static fields. onCreate sets up crash reporting, a context for another installed
 * package, the MeasureColorManager singleton and the Bluetooth flag that Probe reads. It is also
 * its own activity lifecycle listener: it counts started activities to tell foreground from
 * background, and keeps a weak handle to the latest created or resumed activity.
 */
package com.bradatra.leltekultrasound;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.splitcompat.SplitCompatApplication;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.viewer.model.Probe;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;

public class ApplicationInitializer  extends SplitCompatApplication implements Application.ActivityLifecycleCallbacks{

    static ApplicationInitializer applicationInitilizer;

    private static Context appContext;
    private static Context dfContext;
    private WeakReference<Activity> mActivityRef;
    private Handler mMainHandler;
    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations = false;
    private boolean IsActivityInBackground = false;

    public static boolean isAppRestarted = false;



    public static int versionCode_PLAY;


    /**
     * Until onCreate stores the running instance, each call returns a newly constructed object
     * rather than the one Android created.
     */
    public static ApplicationInitializer getInstance(){
        if(applicationInitilizer==null){
            return new ApplicationInitializer();
        }else{
            return applicationInitilizer;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The manifest's application theme, which Android gives activities but not the Application's
        // own context: UsPlatformView inflates the scan layout's Material buttons from it.
        setTheme(R.style.AppTheme);
        CrashReport.initCrashReport(getApplicationContext());
        try
        {
            // If that package is not installed, the exception is printed and dfContext stays null,
            // so getDynamicFeatureContext returns null.
            dfContext = createPackageContext("com.symetec.dynamicfeature", 0);
        }catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        appContext = this;
        applicationInitilizer=this;
        isAppRestarted = true;
        mMainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(this);
        MeasureColorManager.getInstance().init(this);
        // getDefaultAdapter returns null on devices without Bluetooth; in that case initBlueTooth
        // keeps whatever value Probe gave it.
        Probe.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(Probe.mBluetoothAdapter!=null){
            if(!Probe.mBluetoothAdapter.isEnabled()){
                Probe.initBlueTooth = false;
            }else{
                Probe.initBlueTooth = true;
            }
        }


    }



    // Called when the application is terminating
    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public Context getAppContext(){
        return applicationInitilizer.getApplicationContext();
    }

    public static Context getDynamicFeatureContext(){
        return dfContext;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }
    /**
     * Returns null before any activity has been created, and also once the referenced activity has
     * been garbage collected, since only a weak reference is held.
     */
    public Activity getActivity() {
        WeakReference<Activity> activityRef = mActivityRef;
        return activityRef == null?null:activityRef.get();
    }



    public static Context getContext(){
        return appContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counts started activities. The first start clears the background state, unless the last
        // stop came from a configuration change such as rotation.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            IsActivityInBackground = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(mActivityRef == null || mActivityRef.get() != activity)
            mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        // Example: a single visible activity rotates and is stopped with isChangingConfigurations
        // true. The count drops to 0, but the app is not marked as in background, and the
        // recreated activity's start brings the count back to 1.
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            IsActivityInBackground = true;
        }
    }

    public boolean IsAppInBackground() {
        return IsActivityInBackground;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
