/*
 * Runs HandleBarcodeActivity's behaviour unchanged under a separate activity class.
 */
package com.fenrozo.epx.scanning.now;

public class HandleBarcodeFromNotification extends HandleBarcodeActivity {
	final private static String TAG = "HandleBarcodeFromNotification";
}
