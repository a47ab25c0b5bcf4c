/*
 * Runs as a bound Android service that offers one or two camera scanners to a client through an
 * IScanDriver binder. onCreate always builds a Scanner with useMobileVision false, adds a Mobile
 * Vision one when Google Play Services reports success, stores both in scannerMap by id, and
 * registers a private broadcast receiver. Client set and get calls are routed by scanner id to a
 * Scanner, whose ParameterMap holds its settings. Setting START_SCAN to true makes that scanner
 * currentScanner and launches ScannerActivity. The activity's broadcasts then come back through
 * the receiver, which forwards each barcode through the client callback and, once scanning ends,
 * resets START_SCAN and clears currentScanner.
 */
package com.fenrozo.epx.scanning.zxing_driver2;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.Customizable;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.SettingInfo;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.CustomizableImpl;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.IScanDriver;
import com.fenrozo.epx.scanning.internal.IScanDriverCallback;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.SettingImpl;
import com.fenrozo.epx.scanning.internal.SettingParcel;
import com.fenrozo.epx.scanning.service.internal.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import me.dm7.barcodescanner.core.ScannerActivity;

/**
 * Scan driver service that offers camera based scanners (ZXing and, when
 * Google Play Services is available, Mobile Vision).
 */
@SuppressLint("DefaultLocale")
public class CameraDriver extends Service {
    /**
     * Intent extra keys that setScannerParameter fills in when it launches ScannerActivity: the
     * scanner id, the Mobile Vision choice and the list of enabled symbologies.
     */
    public static final String SCANNER_ID = "SCANNER_ID";
    public static final String USE_MOBILE_VISION = "USE_MOBILE_VISION";
    public static final String SYMBOLOGIES = "SYMBOLOGIES";
    @SuppressWarnings("unused")
    private static final boolean WAIT_DEBUG = false;
    /**
     * Tag for use in the Android Log class
     */
    public static final String TAG = CameraDriver.class.getSimpleName();
    /**
     * Fixed ids for the two scanner kinds. A Scanner picks one in its constructor, and it is then
     * used as the scannerMap key and passed with every callback.
     */
    private static final long GMV_SCANNER_ID = -4937730491838730375L;
    private static final long ZXING_SCANNER_ID = 1186557804434159789L;
    private IScanDriverCallback callback;
    /**
     * Static and shared by every Scanner. It is set when START_SCAN is accepted and cleared by the
     * receiver once a scan stops, so the receiver knows which scanner gets the results.
     */
    public static Scanner currentScanner;
    /**
     * Filled only in onCreate and looked up by the ids that arrive in binder calls.
     */
    private HashMap<Long, Scanner> scannerMap = new HashMap<>();
    /*
     * Flag to control whether or not the activity is running. It can be
     * controlled by scanning or by cancel activity.
     */
    private boolean scanActivityRunning = false;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static Setting BATCH_MODE = new SettingImpl(-4305017130845818611L, "BATCH_MODE", "Batch Mode", null, Constants.Types.BOOLEAN);
    public static Setting AUTO_FOCUS = new SettingImpl(-8370332661113962866L, "AUTO_FOCUS", "Auto Focus", null, Constants.Types.BOOLEAN);
    public static Setting SHOW_BATCH_MODE = new SettingImpl(2765267345768002821L, "SHOW_BATCH_MODE", "Show Batch Mode", null, Constants.Types.BOOLEAN);
    public static Setting SHOW_AUTO_FOCUS = new SettingImpl(4611621235722254669L, "SHOW_AUTO_FOCUS", "Show Auto Focus", null, Constants.Types.BOOLEAN);
    public static Setting SHOW_FORMATS = new SettingImpl(3787115465110324766L, "SHOW_FORMATS", "Show Formats", null, Constants.Types.BOOLEAN);
    public static Setting HIDE_ALL = new SettingImpl(5657239701341005536L, "HIDE_ALL", "Hide All", null, Constants.Types.BOOLEAN);
    /**
     * Each choice pairs a label with a value, and initParameters stores 3 as the default. The
     * values themselves are handed on as stored, unchanged.
     */
    public static Setting DUP_TIMEOUT = new SettingImpl.ChoiceImpl(1280113760774138307L, "DUP_TIMEOUT", "Duplicate Barcodes", "Duplicates", "Discard for 1 second", 1, "Discard for 3 seconds", 3, "Discard for 6 seconds", 6, "Discard", 100000);
    /**
     * The values 0, 1 and 2 follow the same order as FlashManager's FlashState constants (OFF,
     * AUTO, ON), which FlashManager.setFlashMode indexes by position.
     */
    public static Setting FLASH_MODE = new SettingImpl.ChoiceImpl(-7659041692558979345L, "FLASH_MODE", "Flash", "Flash", "Off", 0, "Auto", 1, "On", 2);

    /**
     * Receives the private action registered in onCreate. A broadcast that has a symbology and is
     * not marked exiting is one scanned barcode. Any other broadcast, either without a symbology
     * or with exiting set, means the scan session has ended.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive(" + intent +")");
            String text;
            Symbology symbology = (Symbology) intent.getSerializableExtra("Symbology");
            boolean exiting = intent.getBooleanExtra("exiting", false);
            // Null when no scan is active, for example after an earlier stop broadcast was already
            // handled, so a late or repeated broadcast is dropped here.
            if (currentScanner == null) {
                Log.e(TAG, "currentScanner is null!");
                return;
            }
            if (symbology != null && !exiting) {
                text = intent.getStringExtra("Text");
                Debug.debug(TAG, String.format("sendScanStatus(%s, %s)", text, symbology));
                // Wraps the text and symbology in a BARCODE_SCANNED status intent. currentScanner
                // is left in place, so later barcodes from the same session keep arriving.
                Intent scanStatusIntent = Utilities.createScanStatusIntent("com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED", text, symbology);
                currentScanner.sendScanStatus(scanStatusIntent);
            } else {
                currentScanner.sendScanStatus(new Intent("com.fenrozo.epx.scanning.intent.action.SCAN_STOPPED"));
                scanActivityRunning = false;
                // START_SCAN is always inserted by initParameters, so the stored entry exists. It
                // is reset to false and pushed to clients so they can see the scan is over.
                SettingAndValue value = currentScanner.paramInfo.get(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN);
                value.setValue(false);
                currentScanner.updateValueInClients(value);
                // Cleared last because the two calls above are made on this scanner.
                currentScanner = null;
            }
        }
    };

    public CameraDriver() {
        Debug.debug(TAG, "CameraDriver()");
    }

    /**
     * Any Exception or Error raised by the Play Services check counts as unavailable. This way a
     * failing check only skips the Mobile Vision scanner instead of aborting onCreate.
     */
    private boolean isGoogleVisionAvailable() {
        boolean visionAvailable = false;
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode == ConnectionResult.SUCCESS) {
                visionAvailable = true;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Google Play Services not available: " + ex);
        } catch (Error err) {
            Log.w(TAG, "Google Play Services not available: " + err);
        }
        return visionAvailable;
    }

    /**
     * One scanner exposed to clients. It is an inner class so it can use the service's callback,
     * resources and startActivity.
     */
    public class Scanner {
        private ParameterMap paramInfo = new ParameterMap();
        private final boolean mUseMobileVision;
        private String scannerName;
        private String scannerModelName;
        private long scannerId;

        /**
         * Picks the id, fills the settings, then announces readiness. When it is built from
         * onCreate no client has bound yet, so callback is still null and the ready message is not
         * sent.
         */
        public Scanner(boolean useMobileVision) {
            mUseMobileVision = useMobileVision;
            if (mUseMobileVision) {
                scannerId = GMV_SCANNER_ID;
            } else {
                scannerId = ZXING_SCANNER_ID;
            }
            initParameters(useMobileVision);
            sendScannerReady(true);
        }

        @Override
        public String toString() {
            return getScannerInfo().toString();
        }

        /**
         * Reads the ENABLE entry of a group and is called with each symbology when a scan starts.
         * A missing entry unboxes null, and a non-boolean value fails the cast; both throw, are
         * caught, and give false, so symbologies this scanner does not support are never enabled.
         */
        private boolean isEnabled(SettingGroup group) {
            try {
                return (boolean) paramInfo.getValue(group, Constants.Settings.ENABLE);
            } catch(Exception ex) {
                return false;
            }
        }

        /**
         * Reads a boolean setting from the SCANNER group; a missing or non-boolean value gives
         * false in the same way.
         */
        private boolean isEnabled(Setting setting) {
            try {
                return (boolean) paramInfo.getValue(Constants.SettingGroups.SCANNER, setting);
            } catch(Exception ex) {
                return false;
            }
        }

        /**
         * Returns a status object instead of throwing. Unknown settings and FLAG_READONLY settings
         * are refused with ERROR_NOT_SUPPORTED, any exception becomes ERROR_GENERIC, and SUCCESS
         * comes back only after the value is stored and sent to clients.
         */
        public Customizable setScannerParameter(SettingGroup group, Setting setting, Object value) {
            Debug.verbose(TAG, String.format("setScannerParameter(%s, %s, %s)", group, setting, value));
            try {
                SettingAndValue param = paramInfo.get(group, setting);
                if (param == null) {
                    return Constants.ScanErrors.ERROR_NOT_SUPPORTED;
                }
                // FLAG_READONLY marks settings that can't be changed
                if (param.hasFlag(SettingInfo.FLAG_READONLY)) {
                    return Constants.ScanErrors.ERROR_NOT_SUPPORTED;
                }
                // START_SCAN only accepts true, which starts a scan. A false is refused, so the
                // stored value goes back to false only when the receiver sees the scan end.
                if (group.equals(Constants.SettingGroups.SCANNER) && setting.equals(Constants.Settings.START_SCAN)) {
                    if (!com.fenrozo.epx.scanning.internal.Utilities.eq(value, true)) {
                        return Constants.ScanErrors.ERROR_NOT_SUPPORTED;
                    }
                    // Set before the activity starts so that its first broadcast already finds the
                    // scanner to report to.
                    currentScanner = this;
                    Intent intent = new Intent();
                    intent.setClassName(CameraDriver.this.getPackageName(), ScannerActivity.class.getName());
                    // A Service is not an Activity context, so Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(USE_MOBILE_VISION, mUseMobileVision);
                    intent.putExtra(SCANNER_ID, scannerId);
                    ArrayList<Symbology> symbologies = new ArrayList<>();
                    // Only symbologies whose ENABLE entry is true go to the activity. Entries
                    // exist only for symbologies this scanner supports, so the list is always a
                    // subset of those.
                    for (Symbology symbology : com.fenrozo.epx.scanning.internal.Utilities.getAllSymbologies()) {
                        if (isEnabled(symbology)) {
                            symbologies.add(symbology);
                        }
                    }
                    intent.putExtra(SYMBOLOGIES, symbologies);
                    CameraDriver.this.startActivity(intent);
                    // Read back by getScannerParameter for START_SCAN and cleared by the receiver.
                    scanActivityRunning = true;
                }
                // Runs for every accepted setting, including START_SCAN after the launch above, so
                // the stored value and the clients stay in step.
                param.setValue(value);
                updateValueInClients(param);
                return com.fenrozo.epx.scanning.internal.Constants.SUCCESS;
            } catch (Exception e) {
                Log.e(TAG, "setScannerParameter", e);
                return Constants.ScanErrors.ERROR_GENERIC;
            }
        }

        /**
         * Sends a single changed setting; a RemoteException from a dead client is only printed,
         * and with no client bound there is no one to tell.
         */
        void updateValueInClients(SettingAndValue param) {
            if (callback == null) {
                return;
            }
            ArrayList<SettingParcel> params = new ArrayList<>();
            // A single change is still wrapped in a list, because onSettingsChanged delivers
            // changes as a list of parcels.
            params.add(new SettingParcel(param));
            try {
                callback.onSettingsChanged(scannerId, new ParcelableObject(params));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        private void insertParam(SettingGroup group, Setting setting) {
            // Default for symbology ENABLE entries: enabled and supported.
            paramInfo.put(group, setting, true, SettingInfo.FLAG_SUPPORTED);
        }

        /**
         * Replaces any existing entry with the same group and setting.
         */
        private void insertParam(SettingGroup group, Setting setting, Serializable value, int flags) {
            paramInfo.put(group, setting, value, flags);
        }

        /**
         * Settings must exist before setScannerParameter or getScannerParameter can find them, and
         * the name must be set before the constructor's sendScannerReady calls getScannerInfo.
         */
        private void initParameters(boolean useMobileVision) {
            insertParam(Constants.SettingGroups.SCANNER, BATCH_MODE, false, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, AUTO_FOCUS, true, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, SHOW_BATCH_MODE, true, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, SHOW_AUTO_FOCUS, true, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, SHOW_FORMATS, true, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, HIDE_ALL, false, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, DUP_TIMEOUT, 3, SettingInfo.FLAG_SUPPORTED);
            insertParam(Constants.SettingGroups.SCANNER, FLASH_MODE, 0, SettingInfo.FLAG_SUPPORTED);
            // Stored false, but a direct read of START_SCAN returns scanActivityRunning instead.
            // This stored copy is what ALL_SETTINGS lists and what the receiver resets.
            insertParam(Constants.SettingGroups.SCANNER, Constants.Settings.START_SCAN, false, SettingInfo.FLAG_SUPPORTED);
            if (useMobileVision) {
                scannerName = getString(R.string.name_mobile_vision);
                scannerModelName = getString(R.string.model_mobile_vision);
            } else {
                scannerName = getString(R.string.name_zxing);
                scannerModelName = getString(R.string.model_zxing);
            }
            // Each symbology the activity reports as supported gets an ENABLE entry that defaults
            // to true. Setting ENABLE on any other symbology finds no entry and returns
            // ERROR_NOT_SUPPORTED.
            for (Symbology symbology : ScannerActivity.getSupportedSymbologies(CameraDriver.this, useMobileVision)) {
                insertParam(symbology, Constants.Settings.ENABLE);
            }
            // FLAG_READONLY means model and manufacturer cannot be changed through
            // setScannerParameter.
            insertParam(Constants.SettingGroups.SCANNER, Constants.Settings.MODEL_NUMBER, scannerModelName,
                    SettingInfo.FLAG_SUPPORTED | SettingInfo.FLAG_READONLY);
            insertParam(Constants.SettingGroups.SCANNER, Constants.Settings.MANUFACTURER, "Example Scanning Co.",
                    SettingInfo.FLAG_SUPPORTED | SettingInfo.FLAG_READONLY);
        }

        /**
         * Builds a new info object on each call from the name and id chosen at construction,
         * always flagged as camera based.
         */
        public ScannerInfoImpl getScannerInfo() {
            return new ScannerInfoImpl(scannerName, scannerId, ScannerInfo.FLAG_USES_CAMERA);
        }

        /**
         * Failures are logged and not thrown, so the receiver still finishes its stop cleanup even
         * when the client is gone.
         */
        private void sendScanStatus(Intent intent) {
            Debug.debug(TAG, String.format("sendScanStatus(%s)", intent));
            if (callback != null) {
                try {
                    callback.onScanStatus(scannerId, intent);
                    Log.d(TAG, "callback.ScanStatus finished");
                } catch (Exception e) {
                    Log.e(TAG, "callback.ScanStatus failed", e);
                }
            } else {
                Log.e(TAG, "Callback is null");
            }
        }

        /**
         * Called with true from the constructor and with false for each scanner in onDestroy.
         */
        void sendScannerReady(boolean ready) {
            Debug.debug(TAG, "sendScannerReady(" + ready + "), callback is " + callback);
            if (callback != null) {
                try {
                    Debug.debug(TAG, "onServiceReady(" + ready + ")");
                    ScannerInfoImpl scannerInfo = getScannerInfo();
                    callback.onScannerReady(new ParcelableObject(scannerInfo), ready);
                } catch (Exception ex) {
                    Log.e(TAG, "callback failed", ex);
                }
            }
        }

        /**
         * Requests in the SCANNER group for START_SCAN, CUSTOM_OBJECTS and ALL_SETTINGS are
         * answered specially. Everything else is a plain lookup that returns the stored value, or
         * ERROR_NOT_SUPPORTED in place of a value when there is no entry.
         */
        public Object getScannerParameter(SettingGroup group, Setting setting) {
            Debug.debug(TAG, String.format("get(%s, %s)", group, setting));
            if (group.equals(Constants.SettingGroups.SCANNER)) {
                if (setting.equals(Constants.Settings.START_SCAN)) {
                    return scanActivityRunning;
                } else if (setting.equals(com.fenrozo.epx.scanning.internal.Constants.CUSTOM_OBJECTS)) {
                    ArrayList<Customizable> list = new ArrayList<>();
                    for (Customizable customizable : CustomizableImpl.getAll()) {
                        Debug.verbose(TAG, "Returning customizable object " + customizable);
                        list.add(customizable);
                    }
                    return list;
                } else if (setting == com.fenrozo.epx.scanning.internal.Constants.ALL_SETTINGS) {
                    ArrayList<SettingParcel> params = new ArrayList<>();
                    // Tries every known group with every known setting and keeps only the pairs
                    // present in this scanner's map. For example, a symbology this scanner does
                    // not support yields no entries.
                    for (SettingGroup sg : com.fenrozo.epx.scanning.internal.Utilities.getAllSettingGroups()) {
                        for (Setting s : com.fenrozo.epx.scanning.internal.Utilities.getAllSettings()) {
                            // ALL_SETTINGS is the query itself, so it is not looked up as a
                            // setting.
                            if (s == com.fenrozo.epx.scanning.internal.Constants.ALL_SETTINGS) {
                                continue;
                            }
                            SettingAndValue param = paramInfo.get(sg, s);
                            if (param != null) {
                                Debug.verbose(TAG, sg + "/" + s + " has value " + param.getValue());
                                params.add(new SettingParcel(param));
                            }
                        }
                    }
                    Debug.debug(TAG, "ALL_SETTINGS done");
                    return params;
                }
            }
            SettingAndValue param = paramInfo.get(group, setting);
            Object value = param != null ? param.getValue() : Constants.ScanErrors.ERROR_NOT_SUPPORTED;
            Debug.debug(TAG, String.format("get(%s, %s) returns %s", group, setting, value));
            return value;
        }
    }

    /**
     * The binder interface handed to clients. Every call resolves numeric ids to objects and then
     * delegates to a Scanner.
     */
    private final IScanDriver.Stub mBinder = new IScanDriver.Stub() {
        @Override
        public void setCallback(IScanDriverCallback callback) throws RemoteException {
            // Only one callback is kept; a later call replaces the earlier one, and onUnbind
            // clears it.
            CameraDriver.this.callback = callback;
            Debug.debug(TAG, "got callback from ScanService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public long set(long gscannerId, long gsettingGroup, long gsettingId, ParcelableObject pval) throws RemoteException {
            if (pval == null || pval.getObject() == null) {
                return Constants.ScanErrors.ERROR_GENERIC.getId();
            }
            Scanner scanner = scannerMap.get(gscannerId);
            if (scanner == null) {
                return Constants.ScanErrors.ERROR_NO_SCANNER.getId();
            }
            SettingGroup sg = com.fenrozo.epx.scanning.internal.Utilities.getSettingGroup(gsettingGroup);
            Setting s = com.fenrozo.epx.scanning.internal.Utilities.getSetting(gsettingId);
            Object value = pval.getObject();
            Customizable result = scanner.setScannerParameter(sg, s, value);
            long id = result.getId();
            Debug.debug(TAG, String.format("API: set(%s, %s, %s) returns %s",
                sg, s, value, com.fenrozo.epx.scanning.internal.Utilities.getStatus(id)));
            return id;
        }

        @Override
        public ParcelableObject get(long gscannerId, long gsettingGroup, long gsettingId)
                throws RemoteException {
            SettingGroup sg = com.fenrozo.epx.scanning.internal.Utilities.getSettingGroup(gsettingGroup);
            Setting s = com.fenrozo.epx.scanning.internal.Utilities.getSetting(gsettingId);
            Scanner scanner = scannerMap.get(gscannerId);
            Object value = getScannerParameter(scanner, sg, s);
            return new ParcelableObject(value);
        }

        // SCANNERS returns info for every registered scanner whatever id was passed. Any other
        // query with an unknown scanner id returns ERROR_NO_SCANNER as the value.
        public Object getScannerParameter(Scanner scanner, SettingGroup group, Setting setting) {
            Debug.debug(TAG, String.format("get(%s, %s, %s)", scanner, group, setting));
            if (setting == com.fenrozo.epx.scanning.internal.Constants.SCANNERS) {
                ArrayList<ScannerInfoImpl> scanners = new ArrayList<>();
                for (Scanner knownScanner : scannerMap.values()) {
                    scanners.add(knownScanner.getScannerInfo());
                }
                return scanners;
            }
            if (scanner == null) {
                return Constants.ScanErrors.ERROR_NO_SCANNER;
            } else {
                return scanner.getScannerParameter(group, setting);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Debug.debug(TAG, "onBind");
        return  mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        callback = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.debug(TAG, "onCreate");
        Scanner scanner = new Scanner(false);
        scannerMap.put(scanner.scannerId, scanner);
        if (isGoogleVisionAvailable()) {
            scanner = new Scanner(true);
            scannerMap.put(scanner.scannerId, scanner);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.private_intent));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        Debug.debug(TAG, "onDestroy");
        for (Scanner scanner : scannerMap.values()) {
            scanner.sendScannerReady(false);
        }
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.debug(TAG, "onStartCommand " + intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
