/*
 * Runs a one-shot ping on a background thread and reports its output, and moves all of the
 * process's network traffic onto a cellular network and back. The ping reads all of the command's
 * standard output, then decides success from the exit code. The network methods share the static
 * mobileCallback: forceUseMobileDataForRequest registers it, and it binds the process when a
 * cellular network comes up. revertToDefaultNetwork unregisters it and clears the binding, so each
 * force call should later be matched by a revert.
 */
package com.bradatra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class NetworkUtils {
    // 保存默認網絡
    private static ConnectivityManager.NetworkCallback mobileCallback;

    // Ping 回調接口
    public interface PingCallback {
        /**
         * Called on the worker thread, not the caller's thread. The result is the full ping
         * output, or a fixed error message when the process can't start or is interrupted.
         */
        void onPingResult(String result, boolean isSuccess);
    }

    /**
     * The timeout is in seconds and is used only on Android O and later, where it becomes ping's
     * -W value and bounds the wait. For example, timeout 3 passes -W 3 and waits at most 4 seconds
     * for the exit. The method returns at once.
     */
    public static void ping(final String host, final PingCallback callback, final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        process = Runtime.getRuntime().exec("ping -c 1 -W " + timeout + " " + host);
                    } else {
                        process = Runtime.getRuntime().exec("ping -c 1 " + host);
                    }

                    // 讀取 ping 結果
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuilder output = new StringBuilder();
                    String line;
                    // Reading to the end of the stream blocks until ping closes its output, which
                    // normally happens when it exits.
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    reader.close();

                    // 判斷是否成功
                    boolean isSuccess = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 等待命令執行完成，並檢查退出值
                        isSuccess = process.waitFor(timeout + 1, TimeUnit.SECONDS) && process.exitValue() == 0;
                    } else {
                        // Before O there is no -W and no time bound, so this waits for as long as
                        // ping runs.
                        isSuccess = process.waitFor() == 0;
                    }

                    // 返回結果
                    callback.onPingResult(output.toString(), isSuccess);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    callback.onPingResult("Ping 操作發生錯誤", false);
                } finally {
                    if (process != null) {
                        // Runs on every path, stopping a ping that is still running after the
                        // timed wait.
                        process.destroy();
                    }
                }
            }
        }).start();
    }

    public static void forceUseMobileDataForRequest(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR); // 請求行動網絡

        NetworkRequest networkRequest = requestBuilder.build();
        // Drops the earlier request first, so only one cellular request and callback are active at
        // a time.
        if (mobileCallback != null) {
            connectivityManager.unregisterNetworkCallback(mobileCallback);
        }
        mobileCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // 強制所有網絡請求使用此網絡
                connectivityManager.bindProcessToNetwork(network);
            }
        };
        connectivityManager.requestNetwork(networkRequest, mobileCallback);
    }

    public static void revertToDefaultNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mobileCallback != null) {
            connectivityManager.unregisterNetworkCallback(mobileCallback);
            mobileCallback = null;
        }
        // Binding to null clears any process binding, so traffic follows the system default.
        connectivityManager.bindProcessToNetwork(null);
    }
}
