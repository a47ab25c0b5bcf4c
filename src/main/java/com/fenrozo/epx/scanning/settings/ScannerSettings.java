/*
 * Runs a screen in one of two modes, chosen by the SCANNER_ID intent extra. With 0 (setup mode) it
 * shows a spinner of available scanners, a scan button and barcode data and type fields; otherwise
 * it shows only the requested scanner's name. bind() creates the ScanManager, and its
 * onScannersAvailable callback opens a matching scanner, attaches scannerCallback, then refreshes
 * the settings list through setupUI and the scanner display through updateScannerChoice.
 * scannerCallback sends scan results to onScanComplete on the UI thread and setting changes to the
 * SettingList. The fields scanner, scannerId, posToScannerInfo, mIsScanning and canStopScan are
 * shared by these callbacks and the click handlers, and onDestroy disconnects the manager.
 */
package com.fenrozo.epx.scanning.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanException;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.SettingInfo;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity for choosing a scanner and viewing its settings.
 */
@SuppressLint("UseSparseArrays")
@SuppressWarnings("deprecation")
public class ScannerSettings extends Activity {
	private static final String TAG = ScannerSettings.class.getSimpleName();

	/**
	 * Lets anonymous Runnables and callbacks pass this activity as a Context without qualifying
	 * "this".
	 */
	private ScannerSettings thisActivity = this;
	/**
	 * Filled by getScannerNames in the same order as the names given to the spinner adapter, so
	 * spinner position i maps to the i-th available scanner.
	 */
	private HashMap<Integer, ScannerInfo> posToScannerInfo = new HashMap<Integer, ScannerInfo>();
	private Spinner mScannerSpinner;
	private EditText mDataView;
	private TextView mTypeView;
	/**
	 * Set true only when a scan starts and canStopScan allows stopping; onScanComplete sets it
	 * back to false.
	 */
	private boolean mIsScanning;
	private TextView mScanNowBtn;
	/**
	 * Decides whether the scan button turns into a Stop button; set by the probe in setupUI.
	 */
	private boolean canStopScan = false;

	/** This is the list of settings presented to the user. */
	protected SettingList settingList;

	/** The scanner ID is <tt>0</tt> when the user is choosing a scanner. */
	long scannerId = 0;

	ScanManager scanManager;
	/** This is the opened scanner we are using and getting settings from. */
	ScanManager.Scanner scanner;

	/**
	 * Attached to every scanner this activity opens, both at first discovery and when the user
	 * picks another one in the spinner.
	 */
	ScanManager.ScannerCallback scannerCallback = new ScanManager.ScannerCallback() {
		@Override
		public void onScannerReady(boolean success) {
			Debug.debug(TAG, "onScanStatus(" + success + ")");
			setupUI();
		}

		@Override
		public void onScanStatus(final ScanStatus scanStatus) {
			Debug.debug(TAG, "onScanStatus()");
			// onScanComplete writes to views, so it is posted to the UI thread instead of running
			// on the calling thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onScanComplete(thisActivity, scanStatus);
				}
			});

		}

		@Override
		public void onSettingsChanged(List<SettingInfo> settings) {
			Debug.verbose(TAG, "onSettingsChanged(" + settings.size() + ")");
			// Passes the changed settings to the existing SettingList; setupUI() without arguments
			// passes null instead.
			setupUI(settings);
		}
	};

	public ScannerSettings() {
		Debug.debug(TAG, "ScannerSettings() " + this);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		Debug.debug(TAG, "onCreate() " + this + " " + intent);
		Debug.debug(TAG, "onCreate() savedInstanceState " + savedInstanceState);
		// A missing extra yields 0, so launching without it opens setup mode.
		scannerId = intent.getLongExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_ID", 0);

		// Keep the soft keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Only setup mode finds the scan button, spinner and result views, so in the other mode
		// those fields stay null and later code checks them before use.
		if (scannerId != 0) {
			setContentView(R.layout.activity_scanner_settings);
			TextView scannerName = (TextView) findViewById(R.id.name);
			scannerName.setText("Scanner Name");
		} else {
			setContentView(R.layout.activity_scanner_setup);

			mScanNowBtn = (TextView)findViewById(R.id.btn_scannow);
			mScanNowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onScanNowClick(v);
				}
			});
			// Here is where we find all the non-ListView pieces of the UI.
			View choiceView = findViewById(R.id.si_choice_layout);
			mScannerSpinner = (Spinner) choiceView.findViewById(R.id.spinner);
			TextView choiceName = (TextView) choiceView.findViewById(R.id.choice_name);
			choiceName.setText("Current Scanner");
			mScannerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Debug.debug(TAG, "onItemSelected(" + position + ")");
					// This is where a different scanner was chosen. Open it.
					ScannerInfo scannerInfo = posToScannerInfo.get(position);
					if (scannerInfo == null) {
						return;
					}
					// Compares ScannerInfo by reference, so a scanner is only reopened when the
					// selected entry is a different object from the open scanner's info.
					if (scanner == null || scannerInfo != scanner.getScannerInfo()) {
						try {
							Log.i(TAG, "Opening scanner " + scannerInfo);
							ScanManager.Scanner newScanner = scanManager.openScanner(scannerInfo);
							newScanner.setCallback(scannerCallback);
							if (scanner != null) {
								scanner.close();
							}
							// setupUI runs once with no scanner, which resets canStopScan to
							// false, then again with the new scanner so the stop probe runs
							// against it.
							scanner = null;
							setupUI();
							scanner = newScanner;
							setupUI();
						} catch (ScanException e) {
							Log.e(TAG, "Could not connect to scanner " + scannerInfo, e);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			mDataView = (EditText) findViewById(R.id.editData);
			mTypeView = (TextView) findViewById(R.id.editType);

			mDataView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Debug.debug(TAG, String.format("mDataView onEditorAction(%d, %s)", actionId, event));
					// Appends the marker only on key-up, so a key press that reports both down and
					// up adds it once; returning true consumes every editor action.
					if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
						mDataView.setText(mDataView.getText() + "<ENTER>");
					}
					return true;
				}
			});
		}

		// Runs after the views are found, because the scanner callbacks started here update those
		// views.
		bind();
	}

	/**
	 * @return the list of names of available scanners.
	 */
	List<String> getScannerNames() {
		Debug.debug(TAG, "getScannerNames()");
		List<String> names = new ArrayList<String>();
		// Counts positions from 0 so each key matches the index of the name added in the same
		// step.
		int pos = 0;
		for (ScannerInfo scannerInfo : scanManager.getAvailableScanners()) {
			Debug.debug(TAG, "getScannerNames() adding " + scannerInfo);
			names.add(scannerInfo.getName());
			posToScannerInfo.put(pos, scannerInfo);
			pos += 1;
		}
		return names;
	}

	void updateScannerChoice() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Debug.debug(TAG, "updateScannerChoice()");
					// Setup mode shows the full chooser; otherwise only the requested scanner's
					// name, or that it is not connected, is shown.
					if (scannerId == 0) {
						// The user is choosing a scanner.
						List<String> names = getScannerNames();
						Debug.debug(TAG, "updateScannerChoice() retrieved " + names.size() + " scanner names");
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(thisActivity, R.layout.choice_textview, names);
						mScannerSpinner.setAdapter(dataAdapter);
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						// Selects the spinner entry whose name equals the open scanner's name and
						// returns at the first match; if no scanner is open, every name is skipped
						// and the error below is logged.
						int i = 0;
						for (String name : names) {
							if (name == null || scanner == null) {
								++i;
								continue;
							}
							if (name.equals(scanner.getScannerInfo().getName())) {
								Debug.debug(TAG, "updateScannerChoice() setting current scanner to " + name);
								mScannerSpinner.setSelection(i);
								return;
							}
							++i;
						}
						Log.e(TAG, "updateScannerChoice could not set current scanner");
					} else {
						// Already connected to a scanner, only display its name.
						TextView valueText = (TextView) findViewById(R.id.value);
						ScannerInfo scannerInfo = scanner != null ? scanner.getScannerInfo() : null;
						// The name is shown only when the open scanner's ID equals the requested
						// scannerId; otherwise "Not Connected" is shown.
						if (null != scannerInfo && scannerInfo.getId() == scannerId) {
							valueText.setText(scannerInfo.getName());
						} else {
							valueText.setText("Not Connected");
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception in updateScannerChoice:", e);
				}
			}
		});
	}

	private void bind() {
		try {
			// If the manager cannot be created, the fatal dialog appears and dismissing it closes
			// the activity.
			scanManager = new ScanManager(this);
			scanManager.setCallback(new ScanManager.ApiCallback() {
				@Override
				public void onConnected(boolean success) {
					Debug.debug(TAG, "onConnected(" + success + ")");
				}

				@Override
				public void onScannersAvailable(List<ScannerInfo> scanners) {
					Debug.debug(TAG, "Scanners available: " + scanners.size());
					for (ScannerInfo scannerInfo : scanners) {
						Debug.debug(TAG, "Scanner available: " + scannerInfo);
						// Once a scanner is open, later entries are skipped, so at most one is
						// opened here; if opening one fails, the next matching entry is tried.
						if (scanner == null) {
							if (scannerId == 0 || scannerId == scannerInfo.getId()) {
								try {
									Log.i(TAG, "Opening scanner " + scannerInfo);
									scanner = scanManager.openScanner(scannerInfo);
									scanner.setCallback(scannerCallback);
									setupUI();
								} catch (ScanException e) {
									Log.e(TAG, "Could not open scanner " + scannerInfo);
								}
							} else {
								Debug.debug(TAG, String.format("Waiting for scanner with ID 0x%X", scannerId));
							}
						}
					}
					// Runs after the loop, so the spinner selection reflects whichever scanner was
					// opened.
					updateScannerChoice();
				}
			});
		} catch (Exception e) {
			fatalError(e.getMessage());
		}
	}

	/**
	 * Called when there is a fatal error.
	 * 
	 * @param message
	 *            describes the fatal error that occurred.
	 */
	void fatalError(String message) {
		// The fatal variant finishes the activity when the dialog is dismissed.
		FatalErrorDialogFragment newFragment = new FatalErrorDialogFragment("Fatal Error", message,
				android.R.drawable.ic_dialog_alert);
		newFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Called when there is a non-fatal error.
	 *
	 * @param message
	 *            describes the error.
	 */
	void nonFatalError(String message) {
		// Uses the plain info dialog, so dismissing it leaves the activity running.
		InfoDialogFragment newFragment = new InfoDialogFragment("Error", message,
				android.R.drawable.ic_dialog_alert);
		newFragment.show(getFragmentManager(), "dialog");
	}

	private void setupUI() {
		setupUI(null);
	}

	private void setupUI(final List<SettingInfo> settings) {
		Debug.debug(TAG, "setupUI(" + settings + ")");

		// canStopScan is true only if setting START_SCAN false succeeded in setup mode, which
		// shows the scanner accepts stopping. The probe is left out while the scanner scans, as
		// it would stop the scan.
		if(scannerId == 0 && (scanner == null
				|| !getBoolean(scanner.getValue(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN, false)))) {
			// With no scanner open, the setValue call below throws; the exception is caught and
			// canStopScan stays false.
			canStopScan = false;
			try {
				scanner.setValue(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN, false);
				canStopScan = true;
			} catch (Exception e) {
			}
		}

		// Runs on the UI thread because it adds or updates views, while setupUI is also called
		// from scanner callbacks.
		thisActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call only creates the list and ignores the settings argument; later
				// calls pass settings to update, which is null when called through setupUI().
				if (settingList == null) {
					settingList = new SettingList(thisActivity);

					FrameLayout frameLayout = (FrameLayout) findViewById(R.id.settings_detail);

					// The same margin is applied to both sides of the list, and no vertical
					// padding is added.
					int marginLeft = (int) getResources().getDimension(R.dimen.activity_margin);
					settingList.setPadding(marginLeft, 0, marginLeft, 0);
					settingList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

					frameLayout.addView(settingList);
				} else {
					settingList.update(settings);
				}
				Debug.debug(TAG, "setupUI() finished");
			}
		});
	}

	/**
	 * @return the equivalent Java <tt>boolean</tt> value for an <tt>Object</tt> containing an <tt>Integer</tt> or a <tt>Boolean</tt>, or <tt>false</tt> if it cannot be
	 *         decided.
	 */
	private static boolean getBoolean(Object value) {
		// Integer 1 gives true, while 0 or -1 give false, as does null or any other type, such as
		// a String.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Integer) {
			return (((Integer) value) > 0);
		}
		return false;
	}
	
	
	private void onScanNowClick(View v) {
		Debug.debug(TAG, "onScanNowClick mIsScanning " + mIsScanning);
		try {
			// Starting always sets START_SCAN true and clears the old result, but the button only
			// becomes a Stop button when canStopScan is true. Otherwise mIsScanning stays false
			// and every click starts a new scan.
			if(! mIsScanning) {
				scanner.setValue(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN, true);
				if(canStopScan) {
					mScanNowBtn.setText(getResources().getString(R.string.txt_stop_scan));
					mIsScanning = true;
				}
				mDataView.setText("");
				mTypeView.setText("");
			} else {
				// Stopping does not reset mIsScanning or the button text here; onScanComplete does
				// that when the scanner reports a status.
				scanner.setValue(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "onScanNowClick" + e);
			// Any scanner failure, including a click when no scanner is open, ends up as a toast
			// instead of a crash.
			showToast("Scanner error: " + e.getMessage());
		}
	}
	
	public void showToast(final String msg) {
		thisActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	private void onScanComplete(final Context context, final ScanStatus status)
	{
		Debug.debug(TAG, "onScanComplete(" + status + ")");
		try {
			String scanResultText = "";
			String scanResultType = "";
			// The button and result views exist only in setup mode, so each is checked for null
			// before use.
			if (mScanNowBtn != null) {
				mScanNowBtn.setText(getResources().getString(R.string.txt_scan_now));
			}
			mIsScanning = false;
			// The button and mIsScanning are reset before this check, so a status that is neither
			// success nor failure still ends the scanning state but leaves the result fields
			// unchanged.
			if (status.getStatus() == ScanStatus.STATUS_SUCCEEDED) {
				scanResultText = status.getBarcode();
				Symbology symbology = status.getSymbology();
				if (symbology == null)
					symbology = Constants.Symbologies.SYMBOLOGY_UNKNOWN;
				scanResultType = symbology.getDescription();
			} else if (status.getStatus() == ScanStatus.STATUS_FAILED) {
				scanResultText = "SCAN FAILED";
				scanResultType = "SCAN FAILED";
			} else {
				return;
			}
			if (mDataView != null) {
				mDataView.setText(scanResultText);
			}
			if (mTypeView != null) {
				mTypeView.setText(scanResultType);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "onScanComplete() error:", e);
		}
	}



	@Override
	protected void onResume() {
		Debug.debug(TAG, "onResume() " + this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Debug.debug(TAG, "onPause() " + this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Debug.debug(TAG, "onRestart() " + this);
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Debug.debug(TAG, "onStart() " + this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Debug.debug(TAG, "onStop() " + this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Debug.debug(TAG, "onDestroy() " + this);
		super.onDestroy();
		// Disconnects from the scan service only if bind() got as far as creating the manager.
		if (null != scanManager) scanManager.disconnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Called when the user requests the About menu.
	 * @param menuItem is the menu item.
	 */
	public void onAboutMenuClicked(MenuItem menuItem) {
		// Figure out the app's package and version.
		PackageInfo packageInfo = null;
		try {
			// If the package lookup fails, the version is shown as "???".
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Resources resources = getResources();
		InfoDialogFragment aboutDialog = new InfoDialogFragment(resources.getString(R.string.about),
				resources.getString(R.string.version, packageInfo != null ? packageInfo.versionName : "???"), android.R.drawable.ic_dialog_info);
		aboutDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Called when the user requests the Choose Default menu.
	 * @param menuItem is the menu item.
	 */
	public void onChooseDefaultClicked(MenuItem menuItem) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Kept final so the dialog's click index maps to the same list the names were built from:
		// item 2 selects scanners.get(2).
		final List<ScannerInfo> scanners = scanManager.getAvailableScanners();
		String[] scannerNames = new String[scanners.size()];
		int i = 0;
		for (ScannerInfo scannerInfo : scanners) {
			scannerNames[i++] = scannerInfo.getName();
		}

		builder.setTitle(R.string.choose_default).setCancelable(true)
		.setItems(scannerNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					ScannerInfo scannerInfo = scanners.get(which);
					// Only sets the default; the scanner that is currently open stays in use.
					scanManager.setDefaultScanner(scannerInfo);
				} catch (ScanException e) {
					Log.e(TAG, "Error setting default scanner: " + e);
				}
			}
		}).show();
	}


	/**
	 * Stores title, message and icon in the fragment arguments, so a fragment rebuilt through the
	 * no-argument constructor still shows them.
	 */
	@SuppressLint("ValidFragment")
	public static class InfoDialogFragment extends DialogFragment {
		public InfoDialogFragment() {}

		public InfoDialogFragment(String title, String message, int icon) {
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			args.putInt("icon", icon);
			this.setArguments(args);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			builder.setMessage(args.getString("message"));
			builder.setTitle(args.getString("title"));
			builder.setIcon(args.getInt("icon"));
			// A null listener means OK just dismisses the dialog.
			builder.setPositiveButton(R.string.OK, null);
			return builder.create();
		}
	}

	/**
	 * The dialog that appears when there is a fatal error.
	 */
	@SuppressLint("ValidFragment")
	public static class FatalErrorDialogFragment extends InfoDialogFragment {
		/** Construct a default instance of this dialog. */
		public FatalErrorDialogFragment() {}

		/**
		 * Constructor takes arguments to include a dialog title, message and icon.
		 * 
		 * @param title
		 *            is the title of the dialog box.
		 * @param message
		 *            is the message in the dialog box.
		 * @param icon
		 *            is the icon or 0 for no icon.
		 */
		public FatalErrorDialogFragment(String title, String message, int icon) {
			// Stores the arguments through InfoDialogFragment, so the fatal dialog builds the same
			// dialog and changes only what happens on dismiss.
			super(title, message, icon);
		}

		/*
		 * (non-Javadoc)
		 * @see android.app.DialogFragment#onCancel(android.content.DialogInterface)
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			Debug.debug(TAG, "onCancel() 2");
			super.onCancel(dialog);
		}

		/*
		 * (non-Javadoc)
		 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			Debug.debug(TAG, "onDismiss() 2");
			super.onDismiss(dialog);
			// Finishes the hosting activity whenever the fatal dialog is dismissed, whether
			// through OK or by cancelling.
			getActivity().finish();
		}
	}

}
