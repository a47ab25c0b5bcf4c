/*
 * Runs one scan session on screen. onCreate picks the ZXing or Mobile Vision view from the
 * launching Intent, onResume opens the camera and applies the focus and flash settings, and
 * decoded barcodes come back through handleResults. Each accepted barcode, and then the end of the
 * session, is broadcast inside this package with the private intent action. Settings are read and
 * written through the Scanner captured in onCreate; menu actions store their change there and
 * rebuild the menu from the stored values. Format changes are queued on a single background thread
 * that is shut down with the screen.
 */
package me.dm7.barcodescanner.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.zxing_driver2.BarcodeAndSymbology;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;
import com.fenrozo.epx.scanning.zxing_driver2.FlashManager;
import com.fenrozo.epx.scanning.zxing_driver2.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import me.dm7.barcodescanner.vision.MobileVisionView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The scan screen: shows the camera, sends each decoded barcode to CameraDriver and follows the
 * settings of CameraDriver.currentScanner, writing changes made on screen back to it.
 */
public class ScannerActivity extends Activity implements BarcodeScannerView.ResultHandler {
    private static final String TAG = ScannerActivity.class.getSimpleName();

    /**
     * Item ids of the options menu, each distinct, matched in onOptionsItemSelected.
     */
    public static final int MENU_FLASH = Menu.FIRST;
    public static final int MENU_BATCH_MODE = Menu.FIRST + 1;
    public static final int MENU_AUTO_FOCUS = Menu.FIRST + 2;
    public static final int MENU_FORMATS = Menu.FIRST + 3;

    private BarcodeScannerView mScannerView;
    private FlashManager mFlashManager;
    /**
     * Read once in onCreate from CameraDriver.currentScanner; while it is null every setting reads
     * as its default and every write is dropped.
     */
    private CameraDriver.Scanner mScanner;
    /**
     * One thread, so frames and format changes are handled in order, one at a time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * The last barcode sent and its elapsedRealtime in ms, used by handleResult to drop repeats.
     */
    private String mLastBarcode;
    private long mLastBarcodeTime;
    /**
     * Set once a barcode has been sent outside batch mode; results arriving after that, from the
     * same list or a later frame, are ignored.
     */
    private boolean mDone;
    /**
     * finish and onDestroy both call sendExiting, so this keeps the exiting broadcast to one per
     * screen.
     */
    private boolean mExitSent;

    /**
     * The formats the chosen engine can decode, read without creating its view.
     */
    public static List<Symbology> getSupportedSymbologies(Context context, boolean useMobileVision) {
        if (useMobileVision) {
            return MobileVisionView.ALL_FORMATS.getSymbologyList();
        }
        return ZXingScannerView.ALL_FORMATS.getSymbologyList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean useMobileVision = intent.getBooleanExtra(CameraDriver.USE_MOBILE_VISION, false);
        Debug.debug(TAG, "onCreate scanner " + intent.getLongExtra(CameraDriver.SCANNER_ID, 0)
                + (useMobileVision ? " (Mobile Vision)" : " (ZXing)"));
        mScanner = CameraDriver.currentScanner;
        if (useMobileVision) {
            mScannerView = new MobileVisionView(this);
        } else {
            mScannerView = new ZXingScannerView(this);
        }
        // The symbology list passed by the driver; when it is absent the view keeps its own
        // initial selection.
        @SuppressWarnings("unchecked")
        List<Symbology> symbologies = (List<Symbology>) intent.getSerializableExtra(CameraDriver.SYMBOLOGIES);
        if (symbologies != null) {
            long[] ids = new long[symbologies.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = symbologies.get(i).getId();
            }
            mScannerView.selectSymbologies(ids);
        }
        mScannerView.setResultHandler(this);
        mFlashManager = new FlashManager(this, mScannerView);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mScannerView.startCamera()) {
            // Without the permission the camera cannot be opened; once it is granted the screen
            // resumes and tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                finish();
            }
            return;
        }
        // Auto focus defaults to on and flash mode to 0 when the scanner has no value.
        mScannerView.setAutoFocus(getBoolean(CameraDriver.AUTO_FOCUS, true));
        mFlashManager.setFlashMode(getInt(CameraDriver.FLASH_MODE, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, is treated as a refusal and ends
        // the session.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is stopped here and reopened in onResume, so it is held only while the screen
        // is in front.
        mFlashManager.disableLightSensor();
        mScannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops queued ones; later runInBackground calls
        // are rejected and caught there.
        mExecutor.shutdownNow();
        // A rotation destroys and recreates the screen while the session continues, so no exiting
        // broadcast is sent then.
        if (!isChangingConfigurations()) {
            sendExiting();
        }
    }

    /**
     * Every way of closing the screen ends the scan session at once.
     */
    @Override
    public void finish() {
        sendExiting();
        super.finish();
    }

    public void runInBackground(Runnable runnable) {
        try {
            mExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            Debug.debug(TAG, "Screen closed, work dropped");
        }
    }

    /**
     * Called on the decoding thread; the results are handled on the UI thread.
     */
    @Override
    public void handleResults(final List<BarcodeAndSymbology> results) {
        // handleResult reads and writes mDone and the last-barcode fields only on the UI thread,
        // so they need no lock.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (BarcodeAndSymbology result : results) {
                    handleResult(result);
                }
            }
        });
    }

    private void handleResult(BarcodeAndSymbology result) {
        // A result without text is skipped and does not become the last barcode.
        if (mDone || result.barcode == null) return;
        long now = SystemClock.elapsedRealtime();
        // DUP_TIMEOUT is in seconds, counted from when the barcode was last sent.
        if (result.barcode.equals(mLastBarcode)
                && now - mLastBarcodeTime < getInt(CameraDriver.DUP_TIMEOUT, 3) * 1000L) {
            Debug.verbose(TAG, "Duplicate dropped: " + result);
            return;
        }
        mLastBarcode = result.barcode;
        mLastBarcodeTime = now;
        Debug.debug(TAG, "Sending " + result);
        // setPackage keeps the broadcast inside this package; the text goes in the Text extra and
        // the Symbology, as a Serializable, in the Symbology extra.
        Intent intent = new Intent(getString(R.string.private_intent));
        intent.setPackage(getPackageName());
        intent.putExtra("Text", result.barcode);
        intent.putExtra("Symbology", (Serializable) result.symbology);
        sendBroadcast(intent);
        // Outside batch mode the first barcode sent ends the session; in batch mode scanning goes
        // on until the screen closes.
        if (!getBoolean(CameraDriver.BATCH_MODE, false)) {
            mDone = true;
            finish();
        }
    }

    private void sendExiting() {
        if (mExitSent) return;
        mExitSent = true;
        Debug.debug(TAG, "Sending exiting");
        Intent intent = new Intent(getString(R.string.private_intent));
        intent.setPackage(getPackageName());
        // Uses the same action and package as a barcode broadcast, told apart by the exiting extra
        // and the absence of Text.
        intent.putExtra("exiting", true);
        sendBroadcast(intent);
    }

    private Object getSetting(SettingGroup group, Setting setting) {
        return mScanner == null ? null : mScanner.getScannerParameter(group, setting);
    }

    private boolean getBoolean(Setting setting, boolean defaultValue) {
        Object value = getSetting(Constants.SettingGroups.SCANNER, setting);
        // A missing or wrongly typed value, including null, gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    private int getInt(Setting setting, int defaultValue) {
        Object value = getSetting(Constants.SettingGroups.SCANNER, setting);
        // Any Number is accepted and cut to an int, so a stored Long of 2 reads as 2.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private void putSetting(SettingGroup group, Setting setting, Object value) {
        if (mScanner != null) {
            mScanner.setScannerParameter(group, setting, value);
        }
    }

    private boolean isEnabled(Symbology symbology) {
        // The symbology itself is passed as the setting group, so each symbology has its own
        // ENABLE; no value, or a non-Boolean one, counts as enabled.
        Object value = getSetting(symbology, Constants.Settings.ENABLE);
        return !(value instanceof Boolean) || (Boolean) value;
    }

    /**
     * The controls are rebuilt from the settings each time the menu is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With HIDE_ALL set, returning false shows no menu at all.
        if (getBoolean(CameraDriver.HIDE_ALL, false)) {
            return false;
        }
        menu.add(Menu.NONE, MENU_FLASH, Menu.NONE, mFlashManager.getFlashTitle());
        // Each SHOW_ flag hides only its own item; the flash item is shown whenever the menu is.
        if (getBoolean(CameraDriver.SHOW_BATCH_MODE, true)) {
            menu.add(Menu.NONE, MENU_BATCH_MODE, Menu.NONE, CameraDriver.BATCH_MODE.getDescription())
                    .setCheckable(true).setChecked(getBoolean(CameraDriver.BATCH_MODE, false));
        }
        if (getBoolean(CameraDriver.SHOW_AUTO_FOCUS, true)) {
            menu.add(Menu.NONE, MENU_AUTO_FOCUS, Menu.NONE, CameraDriver.AUTO_FOCUS.getDescription())
                    .setCheckable(true).setChecked(getBoolean(CameraDriver.AUTO_FOCUS, true));
        }
        if (getBoolean(CameraDriver.SHOW_FORMATS, true)) {
            menu.add(Menu.NONE, MENU_FORMATS, Menu.NONE, "Formats");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FLASH:
                // Off, auto, on, then off again.
                int mode = (getInt(CameraDriver.FLASH_MODE, 0) + 1) % 3;
                putSetting(Constants.SettingGroups.SCANNER, CameraDriver.FLASH_MODE, mode);
                mFlashManager.setFlashMode(mode);
                break;
            case MENU_BATCH_MODE:
                // The checkmark is not flipped here; the new value is stored and
                // invalidateOptionsMenu below redraws the item from it.
                putSetting(Constants.SettingGroups.SCANNER, CameraDriver.BATCH_MODE, !item.isChecked());
                break;
            case MENU_AUTO_FOCUS:
                boolean autoFocus = !item.isChecked();
                putSetting(Constants.SettingGroups.SCANNER, CameraDriver.AUTO_FOCUS, autoFocus);
                // Applied to the view at once, while batch mode needs nothing more because
                // handleResult reads it for each barcode.
                mScannerView.setAutoFocus(autoFocus);
                break;
            case MENU_FORMATS:
                showFormats();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        invalidateOptionsMenu();
        return true;
    }

    /**
     * Lets the user turn each of the view's formats on or off; each change is stored as the
     * symbology's ENABLE setting and applied to the view.
     */
    private void showFormats() {
        // The dialog lists every format of the current view, each checked when isEnabled says so.
        final List<Symbology> symbologies = mScannerView.allFormats().getSymbologyList();
        String[] names = new String[symbologies.size()];
        boolean[] checked = new boolean[symbologies.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = symbologies.get(i).getDescription();
            checked[i] = isEnabled(symbologies.get(i));
        }
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        putSetting(symbologies.get(which), Constants.Settings.ENABLE, isChecked);
                        // The whole enabled set is rebuilt after each tick, not just the changed
                        // format, so the view always gets the full selection.
                        selectEnabledSymbologies(symbologies);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void selectEnabledSymbologies(List<Symbology> symbologies) {
        List<Long> enabled = new ArrayList<>();
        for (Symbology symbology : symbologies) {
            if (isEnabled(symbology)) {
                enabled.add(symbology.getId());
            }
        }
        // Copied into a final array on this thread before the task is queued, so the task works on
        // a fixed selection.
        final long[] ids = new long[enabled.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = enabled.get(i);
        }
        // On the decoding thread, so the reader is not swapped in the middle of a frame.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                mScannerView.selectSymbologies(ids);
            }
        });
    }
}
