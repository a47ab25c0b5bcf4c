/*
 * Shows the barcode list shared through Common, lets the user start a scan, swipe entries away,
 * clear the list, open an entry, and share the list as tab-separated text or a CSV file. onCreate
 * sets up Common and connects the RecyclerView, adapter and swipe helper to common.mBarcodeList.
 * onResume registers this activity's scanner callback and refreshes the views. Successful scans go
 * to common.addBarcode. showBarcodeInsertion, callable from any thread, animates a new row at
 * index 0. update keeps the empty label and the options menu, including its share intent, in line
 * with the list after each change.
 */
package com.fenrozo.epx.scanning.now;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ScanNow extends Activity {
    private static final String TAG = "ScanNow";

    /**
     * Holds the shared list, preferences and callbacks; the adapter, swipe callback, menu and
     * share code all read the same list through it, so no copy has to be kept in sync.
     */
    private Common common;
    
    private BarcodeListAdapter mBarcodeListAdapter;
    private RecyclerView mBarcodeListView;
    private TextView mEmpty;
	/**
	 * True between onPause and onResume; the scanner callback uses it to drop results that arrive
	 * while the activity is in the background.
	 */
	private boolean mPaused;
	private ImageView mScanButton;
	/**
	 * Last menu handed to onCreateOptionsMenu or onPrepareOptionsMenu; while it is null,
	 * updateMenu does nothing.
	 */
	Menu mMenu;
    /**
     * Created once by updateMenu and reused, so the share history file name is set only once.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Drag directions are 0, so rows cannot be moved; a swipe to the left or right deletes the
     * entry.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The entry leaves the shared list before the adapter is told, then update hides or
            // shows the empty label and rebuilds the menu for the new size.
            common.mBarcodeList.remove(viewHolder.getAdapterPosition());
            mBarcodeListAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
            update();
        }
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Alpha falls linearly with swipe distance, e.g. width 400 and dX -100 give 1 -
            // 100/400 = 0.75, and a full-width swipe gives 0.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fade out the view as it is swiped out of the parent's bounds
                final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
            }
            // The base class still translates the row by dX; it is this call that makes the row
            // slide while it fades.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.setDefaultDebugLevel();
        Debug.debug(TAG, "onCreate()");
		// Common is obtained before any later step reads common.prefs, common.mBarcodeList or the
		// notification methods.
		common = Common.initCommon(getApplication(), this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_now2);
		mScanButton = (ImageView)findViewById(R.id.scan_button);

        mEmpty = (TextView)findViewById(R.id.now_empty);
        mBarcodeListView = (RecyclerView)findViewById(R.id.barcode_list);

        // Improves performance
        mBarcodeListView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mBarcodeListView.setLayoutManager(layoutManager);
        mBarcodeListAdapter = new BarcodeListAdapter();
        mBarcodeListView.setAdapter(mBarcodeListAdapter);

        // Attaching the helper is what enables swipe-to-delete on the list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mBarcodeListView);
        
		// The API callback is given this activity and is removed again in onDestroy.
		common.setApiCallback(common.new FinishOnErrorApiCallback(this));

		// The preference defaults to false, so the notification is enabled unless the user turned
		// it off.
		if (!common.prefs.getBoolean("hide_notification", false)) {
			common.enableNotification();
		} else {
			common.closeNotification();
		}
	}

	/**
	 * Must run after every change to the list's size: it toggles the empty label and rebuilds the
	 * menu, which adds or removes the share item.
	 */
	void update() {
        Debug.debug(TAG, "update()");
		if (common.mBarcodeList.size() != 0) {
            mEmpty.setVisibility(View.GONE);
        } else {
            mEmpty.setVisibility(View.VISIBLE);
		}
        updateMenu();
	}

	@Override
	public void onNewIntent(Intent intent) {
        Debug.debug(TAG, "onNewIntent()");
	}
	
	@Override
	public void onPause() {
        Debug.debug(TAG, "onPause()");
		super.onPause();
        mPaused = true;
        // The scan button is hidden while paused and shown again in onResume.
        mScanButton.setVisibility(View.GONE);
	}

    @Override
    public void onResume() {
        Debug.debug(TAG, "onResume()");
		super.onResume();

        mPaused = false;
		mScanButton.setVisibility(View.VISIBLE);
		// The list can change while this activity is in the background, e.g. from scans that
		// ScanNowService adds, so the label, menu and all rows are refreshed.
		update();
		mBarcodeListAdapter.notifyDataSetChanged();

		// Registered on every resume because ScanNowService installs its own callback when it
		// scans from the notification.
		common.setScannerCallback(mScanNowScannerCallback);

		showUpdateDialog();
	}
	
	/**
	 * Shows the prompt at most once: it returns early if the flag is set or if either package is
	 * installed. Otherwise the flag is saved before the dialog opens, so answering No or
	 * dismissing the dialog still stops it from appearing again. Yes leads to showUpdateDialog2.
	 */
	private void showUpdateDialog() {
		@SuppressWarnings("deprecation")
		SharedPreferences prefs = common.prefs;
		if (prefs.getBoolean("has_shown_update_dialog", false)) {
			return;
		}
		if (isBarlimanInstalled()) {
			return;
		}
		if (isIdEngineInstalled()) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("has_shown_update_dialog", true);
		// apply writes to disk in the background, but the new value is visible to later reads at
		// once.
		editor.apply();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.update_dialog_message);
		builder.setNegativeButton("No", null);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showUpdateDialog2();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * OK opens the store page through startActivitySafely, so a device with no app that can open
	 * the link logs the failure instead of crashing.
	 */
	private void showUpdateDialog2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.update_dialog_message2);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fenrozo.idengine"));
				startActivitySafely(intent);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and the
	 * method maps that to false.
	 */
	private boolean isBarlimanInstalled() {
		try {
			getPackageManager().getPackageInfo("com.fenrozo.epx.list", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private boolean isIdEngineInstalled() {
		try {
			getPackageManager().getPackageInfo("com.fenrozo.idengine", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Debug.debug(TAG, "onCreateOptionsMenu() " + menu);
		// The same menu object is stored and rebuilt from both menu callbacks, so the menu matches
		// the list each time it is shown.
		mMenu = menu;
		updateMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Debug.debug(TAG, "onPrepareOptionsMenu() " + menu);
		mMenu = menu;
		updateMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Clears and re-inflates on each call, so the items added at the end never pile up. With an
	 * empty list the share item is removed. Otherwise the provider gets a newly built share
	 * intent, so getShareIntent, and in CSV mode its file write, runs on every update. The two
	 * install items appear only when neither package is installed.
	 */
	private void updateMenu() {
		Debug.debug(TAG, "updateMenu() menu " + mMenu);
		if (mMenu == null)
			return;

		mMenu.clear();
		getMenuInflater().inflate(R.menu.scan_now, mMenu);

        // Looked up before the empty-list branch may remove the item; it is used only in the
        // branch that keeps it.
        MenuItem item = mMenu.findItem(R.id.share_list);
        if (common.mBarcodeList.size() == 0) {
            mMenu.removeItem(R.id.share_list);
		} else {
	        // Fetch and store ShareActionProvider
	        if (mShareActionProvider == null) {
	            mShareActionProvider = new ShareActionProvider(this);
	            mShareActionProvider.setShareHistoryFileName("scannow_share_history.xml");
	        }
	        item.setActionProvider(mShareActionProvider);
	        Intent shareIntent = getShareIntent();
	        mShareActionProvider.setShareIntent(shareIntent);
        }

		// Both items use group 0 and order 0 and stay in the overflow menu.
		if (!isIdEngineInstalled() && !isBarlimanInstalled()) {
			mMenu.add(0, R.id.install_barliman, 0, R.string.install_barliman).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			mMenu.add(0, R.id.install_idengine, 0, R.string.install_idengine).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_about) {
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.delete_barcodes) {
			// No return here: once the confirmation dialog is shown, control reaches the super
			// call at the end.
			clearList();
		} else if (id == R.id.share_list) {
            // Handled by the ShareActionProvider
            return false;
        } else if (id == R.id.install_barliman) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fenrozo.epx.list"));
			startActivitySafely(intent);
			return true;
		} else if (id == R.id.install_idengine) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fenrozo.idengine"));
			startActivitySafely(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Catches any exception from startActivity, such as having no app that can open a store link,
	 * and logs it instead of crashing.
	 */
	void startActivitySafely(Intent intent) {
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Error in startActivitySafely():", e);
		}
	}
	
	@Override
	public void onDestroy() {
        Debug.debug(TAG, "onDestroy()");
		// This activity's scanner and API callbacks are removed from Common before the activity
		// goes away.
		common.setScannerCallback(null);
		common.setApiCallback(null);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        Debug.debug(TAG, "onWindowFocusChanged(hasFocus " + hasFocus + ")");
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
        Debug.debug(TAG, "onAttachedToWindow()");
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
        Debug.debug(TAG, "onDetachedFromWindow()");
		super.onDetachedFromWindow();
	}
	
    /**
     * The callback is registered right before the scan starts, so the result reaches this activity
     * and not whichever callback was set last.
     */
    public void scanButtonClicked(View v) {
		common.setScannerCallback(mScanNowScannerCallback);
		common.startScan(this);
	}

	/**
	 * On success the barcode is added through Common. On failure a toast is posted to the UI
	 * thread through runOnUiThread. A stop is only logged.
	 */
	ScanManager.ScannerCallback mScanNowScannerCallback = new ScanManager.ScannerCallback() {
		@Override
		public void onScanStatus(ScanStatus status) {
			if (status.getStatus() == ScanStatus.STATUS_SUCCEEDED) {
				Debug.debug(TAG, "onScanStatus(ACTION_BARCODE_SCANNED)");
				
				// Paused with no camera scan running drops the result; paused with a camera scan
				// running, or not paused, keeps it.
				if (mPaused && ! common.isCameraScanRunning()) {
					Log.e(TAG, "Ignoring barcode while paused");
					return;
				}

				String barcodeString = status.getBarcode();
				Symbology symbology = status.getSymbology();

				common.addBarcode(barcodeString, symbology);
			} else if (status.getStatus() == ScanStatus.STATUS_FAILED) {
				Debug.debug(TAG, "onScanStatus(ACTION_SCAN_FAILED)");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(common.application, R.string.scan_failed, Toast.LENGTH_LONG).show();
					}
				});
			} else if (status.getStatus() == ScanStatus.STATUS_STOPPED) {
				Debug.debug(TAG, "onScanStatus(ACTION_SCAN_STOPPED)");
			}
		}
	};

    /**
     * Expects the newest barcode at index 0 of the list. It posts to the UI thread, notifies a
     * single insert, scrolls to the top so the new row is visible, and calls update.
     */
    public void showBarcodeInsertion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBarcodeListAdapter.notifyItemInserted(0);
                mBarcodeListView.scrollToPosition(0);
                update();
            }
        });
	}

    /**
     * With an empty list no dialog appears. The list is cleared only on Yes, followed by update
     * and a full adapter refresh.
     */
    void clearList() {
        if (common.mBarcodeList.size() == 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.clear_list);
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                common.mBarcodeList.clear();
                update();
                mBarcodeListAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }
    
    /**
     * Returns null for an empty list. Each barcode is formatted by appendShareText into one
     * string. In tab mode the string goes in EXTRA_TEXT. In CSV mode it is written to
     * files/share/barcodes.csv and passed as a FileProvider URI in EXTRA_STREAM.
     */
    private Intent getShareIntent() {
        Debug.debug(TAG, "getShareIntent()");
    	if (common.mBarcodeList.size() == 0) {
    		return null;
    	}
    	StringBuilder stringBuilder = new StringBuilder();
    	for (BarcodeList.Barcode barcode : common.mBarcodeList.getList()) {
    		appendShareText(stringBuilder, barcode);
    	}

    	String text = stringBuilder.toString();
        
    	// Create share Intent
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);

    	// Lets the receiving app read the content URI attached in CSV mode.
    	shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.scan_now_barcode_list));
        SharedPreferences prefs = common.prefs;
        // Any value other than "tab" takes the CSV branch.
        if (prefs.getString("share_format", "tab").equals("tab")) {
            shareIntent.setType("text/tab-separated-values");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    	} else {
            shareIntent.setType("text/csv");
        	File dataFile = null;
    		try {
    			File root = this.getFilesDir();
    			File dir = new File (root, "share");
    			if (! dir.exists()) {
    				dir.mkdir();
    			}
    			// The first call removes read permission for everyone; the second gives it back to
    			// the owner only.
    			dir.setReadable(false, false);
    			dir.setReadable(true, true);
    			// Earlier exports are deleted, so the folder holds only the current file.
    			File[] list = dir.listFiles();
    			for (File file : list) {
    				file.delete();
    			}
    			File file = new File (dir, "barcodes.csv");
    			dataFile = file;
    			if (! file.exists()) {
    				file.createNewFile();
    			}
    			FileOutputStream  fileWriter = new FileOutputStream(file);
    			// getBytes with no argument encodes with the platform default charset.
    			byte[] bytes = text.getBytes();
    			fileWriter.write(text.getBytes(), 0, bytes.length);
    			fileWriter.close();
    		} catch (Exception e) {
    			Log.e(TAG, "setShareIntent() exception:", e);
    		}
    		try {
    			// Any failure here is logged, and the intent is still returned, without a stream.
    			Uri uri = FileProvider.getUriForFile(getBaseContext(), "com.fenrozo.epx.scanning.now.fileprovider", dataFile);
    			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    		} catch (Exception e) {
    			Log.e(TAG, "setShareIntent() exception:", e);
    		}
        }
        return shareIntent;
    }

    /**
     * Formatting depends on share_format. Tab mode writes the barcode, then the short symbology
     * and the UTC time with zone only if their preferences are on, then a newline. CSV mode
     * ignores those two preferences and always writes three quoted columns.
     */
    private void appendShareText(StringBuilder stringBuilder, BarcodeList.Barcode barcode) {
        SharedPreferences prefs = common.prefs;

        boolean symbology = prefs.getBoolean("share_symbology", false);
        boolean timestamp = prefs.getBoolean("share_timestamp", false);
        if (prefs.getString("share_format", "tab").equals("tab")) {
            stringBuilder.append(barcode.barcode);
            if (symbology)
            	stringBuilder.append("\t" + barcode.symbology.getShortDescription());
            if (timestamp) {
            	SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd' 'HH:mm:ss z");
            	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                stringBuilder.append("\t" + formatter.format(barcode.time));
            }
            stringBuilder.append("\n");
        } else {
            // The builder is empty only for the first barcode of a fresh builder, so the header is
            // written exactly once per export.
            if (stringBuilder.length() == 0) {
                stringBuilder.append("Barcode");
                stringBuilder.append(","+"Symbology");
                stringBuilder.append(","+"Timestamp (UTC)");
                stringBuilder.append("\n");
            }
            // A quote inside a field is doubled, as CSV escapes it.
            stringBuilder.append("\"" + barcode.barcode.replace("\"", "\"\"") + "\"");
            stringBuilder.append(",\"" + barcode.symbology.getShortDescription() + "\"");
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd' 'HH:mm:ss");
        	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            stringBuilder.append(",\"" + formatter.format(barcode.time) + "\"");
            stringBuilder.append("\n");
        }
    }

    /**
     * Reads rows straight from common.mBarcodeList by position, so any change to that list must be
     * followed by an adapter notify call.
     */
    public class BarcodeListAdapter extends RecyclerView.Adapter<BarcodeListAdapter.BarcodeViewHolder> {
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class BarcodeViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            public BarcodeViewHolder(View v) {
                super(v);
                mView = v;
            }
        }

        @Override
        public BarcodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the row view itself.
            final View view = inflater.inflate(R.layout.barcode_item, parent, false);
            return new BarcodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BarcodeViewHolder holder, final int position) {
            final View mView = holder.mView;

            final String bar = common.mBarcodeList.getBarcode(position);
            final Symbology sym = common.mBarcodeList.getSymbology(position);
            final long time = common.mBarcodeList.getTime(position);

            ((TextView)mView.findViewById(R.id.barcode)).setText(bar);
            ((TextView)mView.findViewById(R.id.symbology)).setText(sym.getDescription());
            // The click reads holder.getAdapterPosition() at click time, which can differ from the
            // bound position once earlier rows are swiped away. The barcode, symbology and time
            // come from bind time.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Debug.debug(TAG, "onItemClick(" + position + ")");
                    // The button stays hidden until onResume runs after the opened activity
                    // returns.
                    mScanButton.setVisibility(View.GONE);
                    Intent intent = new Intent(ScanNow.this, HandleBarcodeActivity.class);
                    intent.putExtra("barcode", bar);
                    intent.putExtra("symbology", sym.getId());
                    intent.putExtra("time", time);
                    intent.putExtra("position", holder.getAdapterPosition());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return common.mBarcodeList.size();
        }
    }
}
