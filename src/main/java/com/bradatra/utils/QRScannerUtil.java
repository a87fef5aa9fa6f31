/*
 * Registers a scan-result handler on an activity and starts scans through a custom capture screen.
 * registerQRScan must run while the activity is being created, before it starts, and it returns
 * the launcher that both initiate methods need. Scanned text reaches the listener only when the
 * scan returned contents, so a cancelled scan produces no call.
 */
package com.bradatra.utils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.QRScanActivity;

public class QRScannerUtil {

    public interface QRScanResultListener {
        void onQRScanResult(String androidId);
    }
    public static ActivityResultLauncher<ScanOptions> registerQRScan(AppCompatActivity activity, QRScanResultListener listener) {
        return activity.registerForActivityResult(new ScanContract(), result -> {
            if (result != null && result.getContents() != null) {
                Log.d("LesonoDEBUG", "QR ReSu: " + result.getContents());
                listener.onQRScanResult(result.getContents());
            }
        });
    }


    public static void initiateQRScan(ActivityResultLauncher<ScanOptions> qrScanLauncher) {
        ScanOptions scanOptions = new ScanOptions();
        // Opens QRScanActivity with otherwise default ScanOptions; the barcode method sets the
        // same options.
        scanOptions.setCaptureActivity(QRScanActivity.class);
        qrScanLauncher.launch(scanOptions);
    }
    public static void initiateBarCodeScan(ActivityResultLauncher<ScanOptions> qrScanLauncher) {
        ScanOptions scanOptions = new ScanOptions();
        scanOptions.setCaptureActivity(QRScanActivity.class);
        qrScanLauncher.launch(scanOptions);
    }
}
