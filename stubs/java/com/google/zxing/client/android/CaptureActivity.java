/*
 * Stand-in for the barcode scanner's CaptureActivity (outside code: it drives the device's camera,
 * which this host lacks). A plain activity under the scanner's name, so that the app's
 * startActivityForResult(..., CaptureActivity.class) resolves. It scans nothing: until the host
 * answers the request (stubs.Host hands back SCAN_RESULT, as the scanner does), it reports a cancel.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Scanner");
		setContentView(text);
		setResult(RESULT_CANCELED);
	}
}
