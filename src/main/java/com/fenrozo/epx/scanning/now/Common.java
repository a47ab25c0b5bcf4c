/*
 * Keeps the scanning state that every activity and service of the app shares, as one instance
 * created by initCommon. Activities and services register through addActivity and addService; a
 * shared count opens the ScanManager when the first one arrives and disconnects it when the count
 * falls to zero. The manager reports to mStubApiCallback. Its onScannersAvailable handler either
 * shows a chooser or picks a scanner itself, and both paths end in openScanner, which startScan
 * then depends on. Scanner and API events are forwarded to delegates that can be swapped, and
 * lifecycle callbacks record each activity class's state and apply the rotation-lock preference.
 */
package com.fenrozo.epx.scanning.now;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.ScanException;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanReceiver;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.SettingImpl;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static com.fenrozo.epx.scanning.internal.Debug.debug;

/**
 * This is a singleton implementation of the Common container of important objects.
 * The Activities and Services all need the same common data, which isn't put into
 * instance variables of those classes since they are transient.
 */
public class Common {
    private static final String TAG = "ScanNow.Common";

    static final String SHARE_FORMAT = "share_format";
    static final String HIDE_NOTIFICATION = "hide_notification";
    static final String DISABLE_ROTATION = "disable_rotation";
    static final String NOTIFICATION_BEHAVIOR = "notification_behavior";
    static final int NOTIFICATION_ID = 267262893; // Used to identify the notification

    // Shared Prefs
    static final String SCANNER_ID = "scanner_id";

    /**
     * Set once by initCommon and never cleared, so it lives as long as the process.
     */
    private static Common commonSingleton;

    /*package*/ ScanManager.Scanner mScanner;
    /*package*/ ScanManager.EasyScanner mEasyScanner;
    /*package*/ ScanManager.ApiCallback mRealApiCallback;

    /*package*/ Application application;

    /*package*/ MyActivityLifecycleCallbacks mMyActivityLifecycleCallbacks;
    private ScanManager mScanManager;

    /**
     * Comes from the FLAG_USES_CAMERA bit of the opened scanner's flags. It is reset to false
     * whenever the scanner is closed or the manager disconnects.
     */
    boolean mUsingCamera = false; // Initialized as soon as scanner is opened
    BarcodeList mBarcodeList = null;
    ScanNow mScanNow = null;
    private Activity mLastResumedActivity;
    /**
     * This wrapper is the callback handed to every opened scanner, so a new delegate can be set
     * without reopening the scanner.
     */
    private StubScannerCallback mScannerCallback = new StubScannerCallback();
    /**
     * Counts the live registrants: activities created and not yet destroyed, plus services added
     * and not yet removed. A change from 0 to 1 connects, and reaching 0 or less disconnects.
     */
    private int numActivitiesAndServices = 0;
    /**
     * Keyed by local class name, so all instances of one activity class share the value recorded
     * for the first instance added.
     */
    private HashMap<String, Integer> origOrientation = new HashMap<String, Integer>();
    private HashSet<Activity> activities = new HashSet<Activity>();
    /**
     * Keyed by canonical class name and holds the latest lifecycle event of any instance of that
     * class.
     */
    private HashMap<String, ActivityState> activityState = new HashMap<String, ActivityState>();
    /**
     * -1 means no lock is held. Otherwise it stores the Surface rotation captured when rotation
     * was first disabled.
     */
    private int mLockedOrientation = -1;
    /**
     * Registered with the ScanManager in connect. Every event is logged and then forwarded to
     * mRealApiCallback when one is set, and errors are also shown as a toast.
     */
    ScanManager.ApiCallback mStubApiCallback = new ScanManager.ApiCallback() {
        @Override
        public void onConnected(boolean isConnected) {
            debug(TAG, "onConnected(" + isConnected + ")");
            if (mRealApiCallback != null) {
                mRealApiCallback.onConnected(isConnected);
            }
        }

        @Override
        public void onError(ScanError error) {
            debug(TAG, "onError(" + error + ")");
            Toast.makeText(application, error.toString(), Toast.LENGTH_LONG).show();
            if (mRealApiCallback != null) {
                mRealApiCallback.onError(error);
            }
        }

        private void chooseScanner(List<ScannerInfo> scanners) {
            // Check to see if the last selected scanner is in the list
            for (ScannerInfo scanner : scanners) {
                if (scanner.getId() == mSelectedScanner) {
                    openScanner(scanner);
                }
            }
            // Select, remember and open the first scanner in the list
            for (ScannerInfo scanner : scanners) {
                mSelectedScanner = scanner.getId();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SCANNER_ID, String.valueOf(mSelectedScanner));
                editor.apply();
                openScanner(scanner);
                // The open failed and said so; there is no scanner to set up.
                if (mScanner == null) {
                    break;
                }
                // If the beep or receiver setup throws a ScanException, it is ignored and the
                // opened scanner stays in use.
                try {
                    mEasyScanner.setSuccessBeepEnabled(true);
                    mEasyScanner.setFailureBeepEnabled(true);

                    for (ScanReceiver s : mEasyScanner.getScanReceivers()) {
                        mEasyScanner.setScanReceiverEnabled(s, false);
                    }
                } catch (ScanException e) {
                }
                break;
            }
        }

        @Override
        public void onScannersAvailable(List<ScannerInfo> scanners) {
            debug(TAG, "onScannersAvailable(" + scanners + ")");
            // The three cases are: two or more scanners show a chooser on the UI thread, but only
            // if an activity is currently started or resumed; null or an empty list shows a toast;
            // exactly one scanner is opened only when nothing usable is open. For example, a
            // single scanner with mScanner null is chosen, opened and announced by name.
            if (scanners != null && scanners.size() >= 2) {
                // Several scanners available, let the user pick one
                if (mLastResumedActivity != null) {
                    mLastResumedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Put up selector
                            selectScanner(mLastResumedActivity, false);
                        }
                    });
                }
            } else if (scanners == null || scanners.size() == 0) {
                Toast.makeText(application, R.string.no_scanners_avail, Toast.LENGTH_LONG).show();
            } else if (mScanner == null || !mScanner.isScannerReady()) {
                // Choose scanner and open it
                chooseScanner(scanners);
                if (mScanner != null && mLastResumedActivity != null) {
                    mLastResumedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mLastResumedActivity, "Scanner: " + mScanner.getScannerInfo().getName(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            // The real callback receives the list in every case, including null and empty lists.
            if (mRealApiCallback != null) {
                mRealApiCallback.onScannersAvailable(scanners);
            }
        }
    };
    /**
     * Opened in the constructor under the name "ScanNow". It stores the selected scanner id and
     * the notification and rotation flags.
     */
    SharedPreferences prefs;

    /*package*/ long mSelectedScanner;

    /**
     * Initializes the common data.
     *
     * @param application
     */
    public Common(Application application) {
        this.application = application;
        this.mMyActivityLifecycleCallbacks = new MyActivityLifecycleCallbacks();
        // Registering here means every activity created after this point goes through addActivity
        // and removeActivity.
        application.registerActivityLifecycleCallbacks(mMyActivityLifecycleCallbacks);
        prefs = this.application.getSharedPreferences("ScanNow", Context.MODE_PRIVATE);
        // prefChangeListener is an instance-field initializer, so it is already set when the
        // constructor body runs. Keeping it in a field also keeps it reachable, since
        // SharedPreferences holds listeners weakly.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        mBarcodeList = new BarcodeList(application);
        // The id is stored with String.valueOf(long) in this class, so parsing it back gives the
        // same long.
        mSelectedScanner = Long.parseLong(this.prefs.getString(SCANNER_ID, "-1"));
    }

    /**
     * Returns the singleton, creating it on first use.
     *
     * @return single Common instance
     */
    public synchronized static Common initCommon(Application application, Context context) {
        // Synchronized on the class, so concurrent first calls create only one instance. On later
        // calls the application argument is ignored.
        Log.d(TAG, "initCommon(" + application + ", " + context +
                ") commonSingleton is " + commonSingleton);
        if (commonSingleton == null) {
            commonSingleton = new Common(application);
        }
        // Each call made with a ScanNow context points mScanNow at that instance, and
        // removeActivity clears it again.
        if (context instanceof ScanNow)
        {
            commonSingleton.mScanNow = (ScanNow) context;
        }
        return commonSingleton;
    }

    private String getName(Activity act) {
        return act.getLocalClassName();
    }


    /**
     * Stores the first requested orientation seen for this activity class before setOrientation
     * may change it, so the value can be restored later.
     */
    public void addActivity(Activity actv) {
        activities.add(actv);
        int orig = actv.getRequestedOrientation();
        if (!origOrientation.containsKey(getName(actv))) {
            debug(TAG, "Setting orig orientation " + orig + " for " + getName(actv));
            origOrientation.put(getName(actv), orig);
        }
        setOrientation(actv);

        // Post-increment compares the old count: going from 0 to 1 calls connect, and higher
        // counts only increment.
        if (numActivitiesAndServices++ == 0) {
            connect(application);
        }
        Log.d(TAG, "addActivity: numActivitiesAndServices " + numActivitiesAndServices);
    }

    public void addService(Service service) {

        if (numActivitiesAndServices++ == 0) {
            connect(application);
        }
        Log.d(TAG, "addService: numActivitiesAndServices " + numActivitiesAndServices);
    }


    /**
     * The count is not guarded against dropping below zero, so the check uses <= 0 rather than ==
     * 0.
     */
    public void removeService(Service service) {
        numActivitiesAndServices--;
        Log.d(TAG, "removeService: numActivitiesAndServices " + numActivitiesAndServices);

        if (numActivitiesAndServices <= 0) {
            disconnect();
        }
    }

    public void removeActivity(Activity activity) {
        // Clears the reference that addBarcode uses, so no further barcode insertions are shown on
        // a destroyed screen.
        if (activity instanceof ScanNow) {
            mScanNow = null;
        }
        activities.remove(activity);
        numActivitiesAndServices--;
        Log.d(TAG, "removeActivity: numActivitiesAndServices " + numActivitiesAndServices);

        if (numActivitiesAndServices <= 0) {
            disconnect();
        }
    }

    private void connect(Context applicationContext) {
        Log.d(TAG, "connect()");
        // If we are already connected, leave immediately
        if (mScanManager != null) {
            return;
        }

        try {
            mScanManager = new ScanManager(applicationContext);
            mScanManager.setCallback(mStubApiCallback);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to initialize EPX-B");
            Toast.makeText(applicationContext, applicationContext.getString(R.string.init_failed, ex), Toast.LENGTH_LONG).show();
        }
    }

    public void setApiCallback(ScanManager.ApiCallback callback) {
        this.mRealApiCallback = callback;
    }

    public void setScannerCallback(ScanManager.ScannerCallback callback) {
        mScannerCallback.setScannerCallback(callback);
    }

    /**
     * Whether one of the ScanNow activities is currently resumed.
     */
    public boolean isScanNowVisible() {
        // A class that has never reported a state yields null, which is not RESUMED, so it counts
        // as not visible.
        return getActivityState(HandleBarcodeActivity.class) == ActivityState.RESUMED ||
                getActivityState(ScanNow.class) == ActivityState.RESUMED;
    }

    public boolean isCameraScanRunning() {
        return mUsingCamera && isScanRunning();
    }

    public boolean isScanRunning() {
        // Reads the START_SCAN setting with a default of false and casts it to Boolean. With no
        // open scanner the result is false.
        return mScanner != null &&
                (Boolean) mScanner.getValue(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN, false);
    }

    public int addBarcode(String barcode, Symbology type) {
        debug(TAG, "addBarcode(" + barcode + ", " + type);
        // Returns whatever index or id BarcodeList.add gives for the new entry, and refreshes the
        // ScanNow screen if one is registered.
        int item = mBarcodeList.add(barcode, type);
        if (mScanNow != null) {
            mScanNow.showBarcodeInsertion();
        }
        return item;
    }


    void openScanner(ScannerInfo scannerInfo) {
        debug(TAG, "openScanner(" + scannerInfo + ")");
        // Any open chooser is dismissed first. An exception from dismiss, for example when its
        // window is already gone, is ignored.
        if (selectScannerDialog != null) {
            try {
                selectScannerDialog.dismiss();
            } catch (Exception ex) {
            }
            selectScannerDialog = null;
        }
        if (mScanner != null && mScanner.getScannerInfo() != null) {
            // Compares against mSelectedScanner rather than scannerInfo. Both callers set
            // mSelectedScanner to the requested id beforehand, so a request for the scanner
            // already open returns without reopening it.
            if (mScanner.getScannerInfo().getId() == mSelectedScanner) {
                debug(TAG, "Scanner " + scannerInfo + " already open");
                return;
            }
            // The old scanner is closed before the new one is opened, so at most one scanner is
            // held at a time.
            mScanner.close();
            mScanner = null;
            mUsingCamera = false;
        }
        try {
            // Only ScanException is caught. The callback and EasyScanner wrapper are attached only
            // after a successful open.
            mScanner = mScanManager.openScanner(scannerInfo);
            mScanner.setCallback(mScannerCallback);
            mEasyScanner = new ScanManager.EasyScanner(mScanner);

            // Example: flags that contain the FLAG_USES_CAMERA bit give a non-zero AND, so
            // mUsingCamera becomes true.
            mUsingCamera = (scannerInfo.getFlags() & ScannerInfo.FLAG_USES_CAMERA) != 0;
        } catch (ScanException e) {
            String msg = "Could not connect to " + scannerInfo + ": " + e;
            Log.e(TAG, msg);
            Toast.makeText(application, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any failure, including a manager that is not connected, counts as having no scanners.
     */
    boolean scannersAvailable() {
        try {
            return getAvailableScanners().size() > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    List<ScannerInfo> getAvailableScanners() {
        // When mScanManager is null, the NullPointerException is caught and an empty list is
        // returned instead.
        try {
            return mScanManager.getAvailableScanners();
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }

    // The scanner selection dialog currently shown, if any.
    AlertDialog selectScannerDialog;

    /**
     * Builds parallel arrays so that position i of the dialog maps to scanners[i]. The stored
     * selection is pre-checked; if it is not present, -1 leaves nothing checked.
     */
    private void selectScanner(final ContextWrapper context, boolean startItOnSelect) {
        if (!scannersAvailable()) {
            Toast.makeText(application, R.string.no_scanners_avail, Toast.LENGTH_LONG).show();
            return;
        }
        int res = R.string.select_scanner;
        if (selectScannerDialog != null) {
            selectScannerDialog.dismiss();
            selectScannerDialog = null;
        }
        int selected = -1;
        final CharSequence[] options = new CharSequence[mScanManager.getAvailableScanners().size()];
        final ScannerInfo[] scanners = new ScannerInfo[mScanManager.getAvailableScanners().size()];
        // A final copy of the flag lets the anonymous click listener read it.
        final boolean startScanAfter = startItOnSelect;
        int i = 0;

        for (ScannerInfo scanner : mScanManager.getAvailableScanners()) {
            scanners[i] = scanner;
            options[i] = scanner.getName();
            if (scanner.getId() == mSelectedScanner) {
                selected = i;
            }
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(res);
        builder.setSingleChoiceItems(options, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        debug(TAG, "Scanner " + scanners[item].getName() + " was chosen");

                        // The id is set before openScanner, so openScanner's same-scanner check
                        // compares against the choice the user just made.
                        mSelectedScanner = scanners[item].getId();

                        openScanner(scanners[item]);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(SCANNER_ID, String.valueOf(scanners[item].getId()));
                        editor.apply();


                        dialog.dismiss();

                        // Only the chooser that passes true starts a scan right after the
                        // selection.
                        if (startScanAfter) {
                            startScan(context);
                        }
                    }
                });
        // The shown dialog is kept so openScanner or a later chooser can dismiss it.
        selectScannerDialog = builder.show();
    }

    private void disconnect() {
        debug(TAG, "disconnect()");
        // Nothing happens when no manager exists. If mScanManager.disconnect() throws, the
        // exception is ignored and the fields after it keep their values.
        try {
            if (mScanManager != null) {
                mScanManager.disconnect();
                mScanManager = null;
                mScanner = null;
                mEasyScanner = null;
                mUsingCamera = false;
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Clears the hide flag first and then starts ScanNowService.
     */
    public void enableNotification() {
        // Enable the notification
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HIDE_NOTIFICATION, false);
        editor.apply();
        Intent myStarterIntent = new Intent(application, ScanNowService.class);
        application.startService(myStarterIntent);
    }

    /**
     * Cancels the notification by NOTIFICATION_ID, stops the service and persists the hide flag,
     * which together undo enableNotification.
     */
    public void closeNotification() {

        Log.d(TAG, "Common.closeNotification()");
        NotificationManager mNotificationMgr =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.cancel(NOTIFICATION_ID);
        Intent myStarterIntent = new Intent(application, ScanNowService.class);
        application.stopService(myStarterIntent);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HIDE_NOTIFICATION, true);
        editor.apply();
    }

    public ActivityState getActivityState(Class clazz) {
        debug(TAG, "getActivityState: activity class " + clazz + " -> " + clazz.getCanonicalName());
        // Returns null for a class that has no recorded state.
        return activityState.get(clazz.getCanonicalName());
    }

    private void setActivityState(Activity a, ActivityState state) {
        debug(TAG, "setActivityState: activity " + a + " -> " + a.getClass().getCanonicalName());
        // Overwrites the entry for the class, so with two instances of one class the most recent
        // event from either one wins.
        activityState.put(a.getClass().getCanonicalName(), state);
    }

    enum ActivityState {
        STARTED, STOPPED, PAUSED, RESUMED, DESTROYED, CREATED
    }

    /**
     * null means "not read": restoreBatchModes skips any value that is still null.
     */
    Boolean savedBatchMode = null;
    Boolean savedShowBatchMode = null;

    void saveBatchModes() {
        // Both values are cleared first so that a failed read leaves null, and a stale value from
        // an earlier scan is never restored.
        savedBatchMode = null;
        savedShowBatchMode = null;
        // SHOW_BATCH_MODE
        SettingImpl setting = Utilities.getSetting(2765267345768002821L);
        if (setting != null) {
            try {
                savedShowBatchMode = (Boolean) mScanner.getValue(Constants.SettingGroups.SCANNER, setting);
            } catch (Exception e) {
                // ignored setting this if the correct one couldn't be found
            }
        }
        // BATCH_MODE
        setting = Utilities.getSetting(-4305017130845818611L);
        if (setting != null) {
            try {
                savedBatchMode = (Boolean) mScanner.getValue(Constants.SettingGroups.SCANNER, setting);
            } catch (Exception e) {
                // ignored setting this if the correct one couldn't be found
            }
        }
        debug(TAG, "Saved BATCH_MODE " + savedBatchMode);
        debug(TAG, "Saved saved SHOW_BATCH_MODE " + savedShowBatchMode);
    }

    /**
     * A null argument leaves that setting unchanged. For example, (null, true) only sets
     * SHOW_BATCH_MODE, and (false, false) sets both.
     */
    void setBatchModes(Boolean batchMode, Boolean showMode) {
        SettingImpl setting = Utilities.getSetting(-4305017130845818611L);
        SettingImpl showBatchModeSetting = Utilities.getSetting(2765267345768002821L);
        if (showBatchModeSetting != null && showMode != null) {
            try {
                mScanner.setValue(Constants.SettingGroups.SCANNER, showBatchModeSetting, showMode);
                debug(TAG, "Set SHOW_BATCH_MODE " + showMode);
            } catch (Exception e) {
                // ignored setting this if the correct one couldn't be found
            }
        }
        if (setting != null && batchMode != null) {
            try {
                mScanner.setValue(Constants.SettingGroups.SCANNER, setting, batchMode);
                debug(TAG, "Set BATCH_MODE " + batchMode);
            } catch (Exception e) {
                // ignored setting this if the correct one couldn't be found
            }
        }
    }

    /**
     * Writes back the values captured by saveBatchModes. Settings that could not be read or found
     * are left as they are.
     */
    void restoreBatchModes() {
        SettingImpl setting = Utilities.getSetting(-4305017130845818611L);
        SettingImpl showBatchModeSetting = Utilities.getSetting(2765267345768002821L);
        if (showBatchModeSetting != null && savedShowBatchMode != null) {
            try {
                mScanner.setValue(Constants.SettingGroups.SCANNER, showBatchModeSetting, savedShowBatchMode);
                debug(TAG, "Restored SHOW_BATCH_MODE " + savedShowBatchMode);
            } catch (Exception e) {
                // ignored setting this if the correct one couldn't be found
            }
        }
        if (setting != null && savedBatchMode != null) {
            try {
                mScanner.setValue(Constants.SettingGroups.SCANNER, setting, savedBatchMode);
                debug(TAG, "Restored BATCH_MODE " + savedBatchMode);
            } catch (Exception e) {
                // ignored setting this if the correct one couldn't be found
            }
        }
    }

    /**
     * Starts a scan on the open scanner, after saving and adjusting the batch mode settings.
     */
    void startScan(ContextWrapper context) {
        debug(TAG, "startScan()");
        // The guards run in order: scan already running, manager not connected, no scanners, no
        // scanner open. The first that applies returns with a log entry or a toast.
        if (isScanRunning()) {
            Log.e(TAG, "startScan(): scan already started!");
            return;
        }
        if (mScanManager == null || !mScanManager.isConnected()) {
            Toast.makeText(application, R.string.not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        if (mScanManager.getAvailableScanners().size() == 0) {
            Toast.makeText(application, R.string.no_scanners_avail, Toast.LENGTH_LONG).show();
            return;
        }
        if (mEasyScanner == null) {
            Toast.makeText(application, R.string.no_scanner_open, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Saving happens before setBatchModes, so the values read are those in place before
            // this method changes them.
            saveBatchModes();
            if (context instanceof ScanNowService) {
                // Started from the service: batch mode off and not shown
                setBatchModes(false, false);
            } else {
                // Started from an activity: show batch mode
                setBatchModes(null, true);
            }
            debug(TAG, "common.mEasyScanner.startScan()");
            mEasyScanner.startScan();
            debug(TAG, "isCameraScanRunning " + isCameraScanRunning() + ", mUsingCamera " + mUsingCamera);
        } catch (ScanException e) {
            // Shows the ScanError description when the exception carries one, and the exception
            // text otherwise.
            ScanError scanError = e.getScanError();
            String errorDesc = scanError != null ? scanError.getDescription() : e.toString();
            Toast.makeText(application, errorDesc, Toast.LENGTH_LONG).show();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * doToast is unboxed, so it must not be null.
     */
    void copyToClipboard(String barcode, Boolean doToast) {
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("barcode", barcode);
        clipboard.setPrimaryClip(clip);
        debug(TAG, "Copying content to clipboard: " + barcode);
        if (doToast) {
            Toast.makeText(application, "Clipboard: " + barcode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when DISABLE_ROTATION changes. It reapplies orientation to every activity that has
     * been created and not yet destroyed.
     */
    void setAllActivityOrientations() {
        for (Activity actv : activities) {
            setOrientation(actv);
        }
    }

    /**
     * Sets the requested orientation of the given activity. When rotation is disabled,
     * the orientation is locked to the display rotation seen first; otherwise the
     * activity's original requested orientation is restored.
     */

    void setOrientation(Activity act) {
        int nOrientation;
        debug(TAG, "setOrientation(" + getName(act) + ")");

        if (prefs.getBoolean(DISABLE_ROTATION, false)) {
            // getOrientation returns a Surface.ROTATION_* value. The first call while rotation is
            // disabled locks that value, and later calls reuse it even if the device has turned.
            // For example, a lock taken at ROTATION_90 keeps every activity in LANDSCAPE.
            int nRealOrientation = act.getWindowManager().getDefaultDisplay().getOrientation();
            if (mLockedOrientation == -1) {
                debug(TAG, "Locking current display orientation");
                mLockedOrientation = nRealOrientation;
            } else {
                debug(TAG, "Using locked orientation");
                nRealOrientation = mLockedOrientation;
            }
            debug(TAG, "display orient " + nRealOrientation);
            if (nRealOrientation == Surface.ROTATION_0) {
                debug(TAG, "SCREEN_ORIENTATION_PORTRAIT");
                nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (nRealOrientation == Surface.ROTATION_90) {
                debug(TAG, "SCREEN_ORIENTATION_LANDSCAPE");
                nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (nRealOrientation == Surface.ROTATION_180) {
                debug(TAG, "SCREEN_ORIENTATION_REVERSE_PORTRAIT");
                nOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (nRealOrientation == Surface.ROTATION_270) {
                nOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                debug(TAG, "SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
            } else {
                // Any rotation value other than the four Surface constants falls back to
                // landscape.
                nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            // Unboxing is safe here because addActivity records the entry before calling
            // setOrientation. Resetting mLockedOrientation means the next disable captures the
            // rotation at that moment.
            nOrientation = origOrientation.get(getName(act));
            debug(TAG, "Restoring original orientation " + nOrientation + " for " + getName(act));
            mLockedOrientation = -1;
        }
        debug(TAG, "set act " + getName(act) + " orient to " + nOrientation);
        act.setRequestedOrientation(nOrientation);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only DISABLE_ROTATION triggers work; every other key is ignored.
            if (key.equals(DISABLE_ROTATION)) {
                setAllActivityOrientations();
            }
        }
    };

    class StubScannerCallback extends ScanManager.ScannerCallback {
        ScanManager.ScannerCallback callback;

        /**
         * Logs the status and forwards it only when a delegate has been set, so status events
         * arriving before that are dropped.
         */
        @Override
        public void onScanStatus(ScanStatus status) {
            debug(TAG, "onScanStatus(" + status.getStatus() + ")");
            debug(TAG, "mUsingCamera " + mUsingCamera + ", isCameraScanRunning " + isCameraScanRunning());
            if (callback != null) {
                callback.onScanStatus(status);
            }
        }

        public void setScannerCallback(ScanManager.ScannerCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Ties the registry to activity lifecycle: creation registers the activity and destruction
     * unregisters it. Started and resumed mark it as the activity that can host dialogs and
     * toasts, and paused clears that.
     */
    class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStopped(Activity activity) {
            debug(TAG, "onActivityStopped: " + activity);
            setActivityState(activity, ActivityState.STOPPED);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            debug(TAG, "onActivityStarted: " + activity);
            setActivityState(activity, ActivityState.STARTED);
            // Set on start as well as resume, so a chooser can be shown even before the activity
            // has been resumed.
            mLastResumedActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            debug(TAG, "onActivityResumed: " + activity);
            setActivityState(activity, ActivityState.RESUMED);
            mLastResumedActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            debug(TAG, "onActivityPaused: " + activity);
            setActivityState(activity, ActivityState.PAUSED);
            mLastResumedActivity = null;
        }

        /**
         * Synchronized on this callbacks object, not on Common, so it does not exclude other
         * Common methods.
         */
        @Override
        public synchronized void onActivityDestroyed(Activity activity) {
            debug(TAG, "onActivityDestroyed: " + activity);
            setActivityState(activity, ActivityState.DESTROYED);
            removeActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            debug(TAG, "onActivityCreated: " + activity);
            setActivityState(activity, ActivityState.CREATED);
            addActivity(activity);
        }
    }

    /**
     * Handles only onError: it shows the error and finishes the given activity when one is set.
     * Other API events use the ScanManager.ApiCallback defaults.
     */
    class FinishOnErrorApiCallback extends ScanManager.ApiCallback {
        Activity activity;

        FinishOnErrorApiCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(ScanError err) {
            Toast.makeText(application, err.toString(), Toast.LENGTH_LONG).show();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
