/*
 * Keeps a foreground notification for scanning from outside the activity and handles its commands.
 * WANT_SCAN, sent by tapping the notification, starts a scan with the service's own callback.
 * WANT_CLOSE, from the Close action, asks Common to close the notification. Any other start sets
 * up Common, registers the service once and posts the notification. Scan results are added to the
 * shared list, then one of three activities, chosen by the notification_behavior preference, is
 * opened to show them.
 */
package com.fenrozo.epx.scanning.now;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;

public class ScanNowService extends Service {
	private static final String TAG = "ScanNowService";

	/**
	 * Boolean extras on intents sent to this service; they tell a scan or close command apart from
	 * an initial start.
	 */
	private static final String WANT_SCAN = "WANT_SCAN";
	private static final String WANT_CLOSE = "WANT_CLOSE";
	private static final String WANT_LIST = "WANT_LIST";
	
	Common common;
	/**
	 * Ensures common.addService runs only once per service instance; onDestroy resets it.
	 */
	boolean started;
	
	/**
	 * Sends ACTION_CLOSE_SYSTEM_DIALOGS, which collapses the notification shade, so whatever a
	 * command opens is not left behind it.
	 */
	private void closeNotificationDrawer() {
		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(it);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.d(TAG, String.format("onStartCommand(%s, %x, %d)", intent, flags, startId));
	    closeNotificationDrawer();
		try {
			// Process any commands from the notification intents. The system restarts the sticky
			// service with no intent, which is an initial start.
			boolean wantScan = intent != null && intent.getBooleanExtra(WANT_SCAN, false);
			boolean wantClose = intent != null && intent.getBooleanExtra(WANT_CLOSE, false);
			if (wantScan) {
				// There is no activity here, so the API callback is built with null.
				common.setApiCallback(common.new FinishOnErrorApiCallback(null));
				common.setScannerCallback(mScanNowScannerCallback);
				common.startScan(this);
			} else if (wantClose) {
				common.closeNotification();
			} else {
				// Common is obtained only on this path; scan and close commands use the instance
				// saved by an earlier initial start.
				common = Common.initCommon(this.getApplication(), this);
				if (!started) {
					started = true;
					common.addService(this);
				}
				createNotification();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in onStartCommand():", e);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		started = false;
		// A service that only ever got a scan or close command has no Common.
		if (common != null) {
			common.removeService(this);
		}
	}

	/**
	 * Every notification intent targets this service; only the extras tell the commands apart.
	 */
	Intent makeNotificationIntent() {
		return new Intent(this, ScanNowService.class);
	}
	
	private void createNotification() {
		// Channels exist only from API 26, and createNotificationChannel can be called again with
		// the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "epxb_scan_now_channel";
			String CHANNEL_NAME = "Scanner notification";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
			notificationChannel.setDescription("The ID Engine Scanner notification");
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		Intent scanIntent = makeNotificationIntent();
		scanIntent.putExtra(WANT_SCAN, true);
		// The scan and close PendingIntents use different request codes (0 and 1), since intents
		// that differ only in extras would otherwise match the same PendingIntent.
		PendingIntent scanPendingIntent = PendingIntent.getService(this, 0, scanIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Fill notification builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "epxb_scan_now_channel")
				.setSmallIcon(R.drawable.now_ic_notif)
				.setContentTitle(getString(R.string.now_scan_notif_title))
				.setContentText(getString(R.string.now_scan_notif_text));

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			setColor(builder);
		}

		Intent close = makeNotificationIntent();
		close.putExtra(WANT_CLOSE, true);
		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
				"Close", PendingIntent.getService(this, 1, close, 0));

		Intent listIntent = new Intent(this, ScanNow.class);
		listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent listPendingIntent = PendingIntent.getActivity(this, 2, listIntent, 0);
		builder.addAction(R.drawable.ic_list_white_36dp,
				"List", listPendingIntent);

		builder.setContentIntent(scanPendingIntent);
		builder.setWhen(0L);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		android.app.Notification notification = builder.build();
		// Marks the notification ongoing and not clearable, so Clear all and swipes do not remove
		// it.
		notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
		notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;

		// Runs the service in the foreground with the notification it just built.
		startForeground(Common.NOTIFICATION_ID, notification);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setColor(android.support.v4.app.NotificationCompat.Builder builder) {
		Debug.debug(TAG, "Setting icon background color");
		builder.setColor(0x7798ba);
	}

	/**
	 * restoreBatchModes runs first for every status. On success the barcode is added and shown. On
	 * failure a toast is shown. On both failure and stop the callback is removed from Common.
	 */
	ScanManager.ScannerCallback mScanNowScannerCallback = new ScanManager.ScannerCallback() {
		@Override
		public void onScanStatus(ScanStatus status) {
			common.restoreBatchModes();
			if (status.getStatus() == ScanStatus.STATUS_SUCCEEDED) {
				Debug.debug(TAG, "onScanStatus(ACTION_BARCODE_SCANNED)");
				String barcodeString = status.getBarcode();
				Symbology symbology = status.getSymbology();

				// addBarcode returns the index of the stored entry, which is used to read it back
				// and is passed on as position.
				int barcodeListIndex = common.addBarcode(barcodeString, symbology);
		    	BarcodeList.Barcode barcode = common.mBarcodeList.get(barcodeListIndex);
				showBarcode(barcode, barcodeListIndex);
			} else if (status.getStatus() == ScanStatus.STATUS_FAILED) {
				Debug.debug(TAG, "onScanStatus(ACTION_SCAN_FAILED)");
				Toast.makeText(common.application, R.string.scan_failed, Toast.LENGTH_LONG).show();
				common.setScannerCallback(null);
			} else if (status.getStatus() == ScanStatus.STATUS_STOPPED) {
				Debug.debug(TAG, "onScanStatus(ACTION_SCAN_STOPPED)");
				common.setScannerCallback(null);
			}
		}
	};

	@SuppressWarnings("deprecation")
	void showBarcode(BarcodeList.Barcode barcode, int barcodeListIndex) {
		Intent intent;
		SharedPreferences prefs = common.prefs;
		String notificationBehavior = prefs.getString("notification_behavior", "action list");
		if (notificationBehavior.equals("clipboard")) {
			intent = new Intent(this ,InvisibleActivity.class);
			common.copyToClipboard(barcode.barcode, false);
		} else if (common.isScanNowVisible()) {
			intent = new Intent(this, HandleBarcodeActivity.class);
		} else {
			intent = new Intent(this, HandleBarcodeFromNotification.class);
			intent.putExtra("from_notification", true);
		}

		// The action holds the barcode and its time, giving each shown barcode its own distinct
		// intent.
		intent.setAction(String.format("Handle barcode %s at %d", barcode, barcode.time));
		intent.putExtra("barcode", barcode.barcode);
		intent.putExtra("position", barcodeListIndex);
		intent.putExtra("symbology", barcode.symbology.getId());
		intent.putExtra("time", barcode.time);

		// NEW_TASK is required to start an activity from a service context; SINGLE_TOP delivers to
		// an existing top instance through onNewIntent instead of creating another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
	}
}
