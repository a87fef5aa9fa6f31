/*
 * Runs a full-screen camera barcode scanner and returns the first decoded text to the caller.
 * onCreate first makes sure the camera permission is granted, and only then does initializeScanner
 * look up the views, configure the decoder and start continuous decoding. Before that point
 * barcodeScanner is null, so toggleCamera, onResume and onPause check it first. A successful scan
 * puts the text in the "SCAN_RESULT" extra with RESULT_OK and finishes. A denied permission or the
 * back image finishes without setting a result, so the caller sees the Activity default,
 * RESULT_CANCELED.
 */
package com.bradatra.leltekultrasound;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;

import java.util.Arrays;
import java.util.List;

public class QRScanActivity extends AppCompatActivity {
    private DecoratedBarcodeView barcodeScanner;
    private BeepManager beepManager;
    private ImageView imgSwitchCamera, imgQRScanBack;
    /**
     * Starts on the back camera; toggleCamera flips it, and initializeScanner reads it, so a
     * choice made before setup is kept.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Latched after the first decoded result, because continuous decoding can deliver more results
     * before finish() takes effect.
     */
    private boolean isScanned = false;
    private boolean isRotating = false;

    /**
     * Arbitrary code that only has to match the check in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        // With the permission already held, the scanner is built at once; otherwise setup waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            initializeScanner();
        }
    }

    private void initializeScanner() {
        beepManager = new BeepManager(this);
        barcodeScanner = findViewById(R.id.barcodeScanner);
        imgSwitchCamera = findViewById(R.id.imgSwitchCamera);
        imgQRScanBack = findViewById(R.id.imgQRScanBack);

        // 設定條碼格式
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_128,
                BarcodeFormat.EAN_13,
                BarcodeFormat.CODE_39
        );

        // The camera id must be set before the view opens the camera on resume, otherwise the
        // default camera would be used.
        barcodeScanner.getBarcodeView().getCameraSettings().setRequestedCameraId(currentCameraId);
        // Decoding is limited to these four formats; other barcode types are ignored.
        barcodeScanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        beepManager.setBeepEnabled(true);

        // 條碼掃描結果回調
        barcodeScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // The null check and the isScanned latch together make sure only one result is
                // returned.
                if (result != null && !isScanned) {
                    isScanned = true;
                    beepManager.playBeepSoundAndVibrate();
                    String resultText = result.getText();

                    // 回傳 QRCode
                    Intent returnIntent = new Intent();
                    // The caller reads the decoded text under this key.
                    returnIntent.putExtra("SCAN_RESULT", resultText);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        // An empty string clears the view's default prompt text.
        barcodeScanner.setStatusText("");
        // The outer and inner views are both paused here and resumed 500 ms later, so the camera
        // restarts after a short delay; if the screen was paused meanwhile, the camera stays
        // closed until onResume.
        barcodeScanner.pause();
        barcodeScanner.getBarcodeView().pause();
        new Handler().postDelayed(() -> {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                barcodeScanner.getBarcodeView().resume();
                barcodeScanner.resume();
            }
        }, 500);


        imgSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 切換相機
                toggleCamera();
            }
        });

        imgQRScanBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, which the system can deliver when the request is
            // interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeScanner();
            } else {

                // No setResult call, so the caller receives RESULT_CANCELED.
                finish();
            }
        }
    }

    /**
     * Example: BACK becomes FRONT, and FRONT becomes BACK again. Pausing closes the open camera so
     * the new id is used when resume reopens it; if setup has not run yet, only the id changes and
     * initializeScanner uses it later.
     */
    private void toggleCamera() {
        currentCameraId = currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;

        if (barcodeScanner != null) {
            barcodeScanner.pause();
            barcodeScanner.getBarcodeView().getCameraSettings().setRequestedCameraId(currentCameraId);
            barcodeScanner.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceSteeringHelper.updateScreenOrientation(this);

        if (barcodeScanner != null) {
            // Reopens the camera released in onPause; while the permission is still pending the
            // view is null and this is skipped.
            barcodeScanner.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeScanner != null) {
            // Releases the camera while the screen is not in the foreground.
            barcodeScanner.pause();
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // isRotating ignores configuration changes that arrive during the 500 ms window, so only
        // one pause/resume cycle is pending at a time; the delayed callback clears the flag, and
        // resumes the camera only if the screen was not paused meanwhile.
        if (barcodeScanner != null && !isRotating) {
            isRotating = true;
            barcodeScanner.pause();
            barcodeScanner.getBarcodeView().pause();

            new Handler().postDelayed(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    barcodeScanner.getBarcodeView().resume();
                    barcodeScanner.resume();
                }
                isRotating = false;
            }, 500);
        }
    }

}
