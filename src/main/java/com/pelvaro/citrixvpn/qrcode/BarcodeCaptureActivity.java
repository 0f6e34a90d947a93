/*
 * Reads a single QR code from the camera and hands it back as the activity result. onCreate builds
 * a vision BarcodeDetector limited to QR codes, together with a CameraSource that feeds it. If the
 * camera permission is missing, it requests the permission first and builds them once the
 * permission is granted. onResume starts the camera, onPause stops it and onDestroy releases it.
 * The activity is its own detector processor: receiveDetections passes the first barcode to the UI
 * thread, where returnBarcode sets the result and finishes.
 */
package com.pelvaro.citrixvpn.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scans a QR code with the camera. The first code read is returned with result
 * CommonStatusCodes.SUCCESS and the Barcode under "Barcode"; leaving the screen returns nothing.
 * Extras: AutoFocus.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Detector.Processor<Barcode> {
    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Request code that onRequestPermissionsResult matches to tell this request apart from any
     * other.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    public static final String AutoFocus = "AutoFocus";
    public static final String BarcodeObject = "Barcode";

    /**
     * Null until the camera permission is granted, and again after a failed start; every use
     * checks for null.
     */
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            // Nothing is created yet, so the start in onResume does nothing until
            // onRequestPermissionsResult builds and starts the source.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, which happens when the request is interrupted, counts as
        // refused and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            startCameraSource();
        } else {
            CtxLog.Warning(TAG, "Camera permission not granted, can't scan");
            finish();
        }
    }

    private void createCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(this);

        // Scanning goes on even when the detector is not yet operational; only a warning is
        // logged.
        if (!detector.isOperational()) {
            CtxLog.Warning(TAG, "Barcode detector dependencies are not yet available");
        }

        // The AutoFocus extra defaults to false when the caller leaves it out.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setAutoFocusEnabled(getIntent().getBooleanExtra(AutoFocus, false))
                .build();
    }

    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                cameraSource.start();
            } catch (IOException e) {
                // After a failed start the source is released and cleared, so later onResume calls
                // do nothing and the screen stays without a camera.
                CtxLog.ErrorWithException(TAG, "Unable to start camera source", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Detections keep arriving while the camera runs; only the first item of a non-empty batch
        // is used.
        if (barcodes.size() > 0) {
            Barcode barcode = barcodes.valueAt(0);
            runOnUiThread(() -> returnBarcode(barcode));
        }
    }

    private void returnBarcode(Barcode barcode) {
        // Several barcodes can be posted before finish takes effect; this check keeps the first
        // result and drops the rest.
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(BarcodeObject, barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    public void release() {
    }
}
