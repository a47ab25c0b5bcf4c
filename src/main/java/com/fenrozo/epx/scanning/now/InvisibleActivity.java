/*
 * Shows a short dialog saying a barcode was copied to the clipboard, then closes itself. The
 * barcode comes in as an intent extra that configFromIntent stores at creation and for each new
 * intent; onResume shows the dialog, or finishes at once when none was given. The activity
 * finishes when the current dialog is dismissed or four seconds after the latest barcode,
 * whichever comes first.
 */
package com.fenrozo.epx.scanning.now;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenrozo.epx.scanning.internal.Debug;

public class InvisibleActivity extends Activity {
	final String TAG = "ScanNow.InvisibleActivity";
	/**
	 * Created with the activity on the main thread; it holds the one pending delayed finish.
	 */
	private Handler handler = new Handler();
	private String mBarcode;
	/**
	 * The dialog now shown; the dismiss listener compares against it to decide whether to finish.
	 */
	private AlertDialog alertDialog;
	private Common common;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.debug(TAG, "onCreate(savedInstanceState " + savedInstanceState + ")");
		super.onCreate(savedInstanceState);
		common = Common.initCommon(this.getApplication(), this);
		configFromIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		Debug.debug(TAG, "onNewIntent()");
		configFromIntent(newIntent);
	}

	private void configFromIntent(Intent newIntent) {
		Debug.debug(TAG, "configFromIntent " + newIntent);
		mBarcode = newIntent.getStringExtra("barcode");
		Debug.debug(TAG, "configFromIntent() barcode? " + mBarcode);
	}

	@Override
	public void onResume() {
		Debug.debug(TAG, "onResume()");
		super.onResume();
		// Every resume shows the dialog again, which also restarts the four-second timer.
		if (mBarcode != null) {
			showBarcode(mBarcode);
		} else
			finish();
	}

	@Override
	public void onDestroy() {
		Debug.debug(TAG, "onDestroy()");
		super.onDestroy();
		// Dismissing here avoids a leaked-window error once the activity is gone.
		if (alertDialog != null) {
			Debug.debug(TAG, "Dismissing open dialog");
			alertDialog.dismiss();
			alertDialog = null;
		}
		Debug.debug(TAG, "onDestroy() done");
	}

	private void showBarcode(String barcode) {
		if (alertDialog != null)
			alertDialog.dismiss();
		alertDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.copied_to_clipboard, barcode));
		builder.setTitle(R.string.scan_succeeded);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// A null listener means OK only dismisses the dialog, which then reaches the dismiss
		// listener.
		builder.setPositiveButton(R.string.ok, null);
		alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Debug.debug(TAG, "onDismiss() alertDialog " + alertDialog);
				// Only the dialog still shown finishes the activity: one replaced by a new barcode,
				// or dismissed in onDestroy, no longer is.
				if (alertDialog == dialog) {
					Debug.debug(TAG, "onDismiss() calls finish()");
					alertDialog = null;
					finish();
				}
			}
		});
		alertDialog.show();
		// Each barcode restarts the timer, so an earlier one cannot close a later dialog early.
		exitAfter(4000L);
	}

	void exitAfter(long milliseconds) {
		Debug.debug(TAG, "Posting a " + milliseconds + " ms delay before exit");
		// A null token removes every pending callback on this handler, so at most one delayed
		// finish is queued.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Debug.debug(TAG, "Delayed Runnable calls finish()");
				finish();
			}
		}, milliseconds);
	}
}
