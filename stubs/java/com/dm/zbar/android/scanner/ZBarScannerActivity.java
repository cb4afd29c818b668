/*
 * Stand-in for the camera QR scanner activity of the ZBarScanner library: it "reads" the text on
 * the computer's screen in front of it (standin.Computer.s_screen) and returns it as SCAN_RESULT,
 * or cancels when the screen shows nothing.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import standin.Computer;

public class ZBarScannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = Computer.s_screen;
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
        finish();
    }
}
