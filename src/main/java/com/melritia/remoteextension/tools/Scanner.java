/*
 * Opens a ZBar scanner activity limited to QR codes and reads the decoded text from its result.
 * The caller passes its onActivityResult arguments to getResultData, which returns null for
 * another request code or a non-OK result.
 */
package com.melritia.remoteextension.tools;

import android.app.Activity;
import android.content.Intent;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

public class Scanner {
	/**
	 * This request code ties the returned result to this scan, so it must differ from other
	 * request codes the same activity uses.
	 */
	public static final int ZBAR_QR_SCANNER_REQUEST = 8530;

	public static void initiateScan(Activity activity) 
	{
        Intent intent = new Intent(activity, ZBarScannerActivity.class);
        // QR code symbology
        int[]  formats = new int[1];
        formats[0] = 64;
        intent.putExtra("SCAN_MODES", formats);
        activity.startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
	}
	
	public static String getResultData(Activity activity, int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == ZBAR_QR_SCANNER_REQUEST)
    	{
            if (resultCode == Activity.RESULT_OK) 
            {
                return intent.getStringExtra("SCAN_RESULT");
            } 
    	}
		return null;
	}
}
