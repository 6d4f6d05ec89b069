/*
 * The scanner view is the whole screen. The camera runs only between onResume and onPause, and the
 * first decoded code ends the activity.
 */
package nl.gartelix.eventapp.QR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scanner. The decoded text goes back to QRFragment as the extra "result" with RESULT_OK.
 */
public class QRScanner extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered again on every resume, before the camera starts, so results
        // keep arriving after the activity comes back.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra("result", result.getText());
        setResult(RESULT_OK, data);
        // Finishing on the first result means only one code is ever returned.
        finish();
    }
}
