/*
 * Shows a full-screen ZXing camera view. On a decoded code it starts InOutActivity with the
 * decoded text as "qrcode", plus the trck, analog, lat and lon strings copied from its own start
 * intent, and then finishes. The camera runs only between onResume and onPause.
 */
package com.cylefen.scan;

import android.content.Intent;
import android.os.Bundle;

import com.cylefen.delivery.BaseActivity;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Reads a QR code with the camera and hands its text, with the extras it was started with, to InOutActivity.
 */
public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before the camera starts, so a decoded code reaches
        // handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Bundle extras = getIntent().getExtras();
        Intent i = new Intent(this, InOutActivity.class);
        i.putExtra("trck", extras.getString("trck"));
        i.putExtra("analog", extras.getString("analog"));
        i.putExtra("qrcode", rawResult.getText());
        i.putExtra("lat", extras.getString("lat"));
        i.putExtra("lon", extras.getString("lon"));
        startActivity(i);
        // Finishing takes the scanner off the back stack, so Back from InOutActivity does not
        // reopen the camera.
        finish();
    }
}
