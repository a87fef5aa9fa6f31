/*
 * Exposes the native library's setup and license state as static calls: overloads of init take no
 * argument, a key array, a path or an asset file, and overloads of build take a key array, a path
 * or an asset file for a license and return an UnModule.
 */
package com.ralvavik.unsdk;

import android.content.res.AssetManager;

public class UnModuleFactory {

    static {
        System.loadLibrary("main");
    }

    public static native void init();

    public static native void init(byte[] publicKey);

    public static native void init(String path);

    public static native void init(AssetManager assetM, String publicKeyFile);

    public static native UnModule build(byte[] licenseKey);

    public static native UnModule build(String path);

    public static native UnModule build(AssetManager assetM, String licenseFile);

    public static native String getVersion();

    public static native String getSign();

    public static native String getPadId();

    /**
     * Returns the same value as getPadId under a second name.
     */
    public static String getHwId() {
        return UnModuleFactory.getPadId();
    }

    public static native void setUltrasoundSn(String sn);

    public static native boolean unSetUltrasoundSn();

    public static native boolean isLicenseValid();

    public static native int getLicenseStatus();

    public static native long getExpireTime();

    public static native int[] getValidModelList();

}
