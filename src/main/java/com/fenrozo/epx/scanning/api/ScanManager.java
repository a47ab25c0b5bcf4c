package com.fenrozo.epx.scanning.api;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Constants.ScanErrors;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.internal.CustomizableImpl;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.IScanReceiver;
import com.fenrozo.epx.scanning.internal.IScanService;
import com.fenrozo.epx.scanning.internal.IScanServiceCallback;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.SettingCache;
import com.fenrozo.epx.scanning.internal.SettingParcel;
import com.fenrozo.epx.scanning.internal.StickyBinder;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object that can be used to list and open available scanners
 */
@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public class ScanManager {

    private static final String TAG = ScanManager.class.getSimpleName();
    private static final boolean LOCAL_DEBUG = false;

    /**
     * A scanner - this is returned by ScanManager when the application decides to connect
     */
    public static class Scanner {
        private ScanManager scanManager;
        private long mScannerId;
        private ScannerInfo mScannerInfo;
        private SettingCache allSettings = new SettingCache();
        private ScannerCallback mScannerCallback = null;
        private boolean mLastScannerReadyState = false;
        private long lastUpdate;
        private Object getChangesMutex = new Object();

        /**
         * Constructor should only be called from a ScanManager object
         * @param sm The scan manager
         * @param info The scanner info
         */
        private Scanner(ScanManager sm, ScannerInfo info) {
            this.scanManager = sm;
            this.mScannerId = info.getId();
            this.mScannerInfo = info;
            this.lastUpdate = 0;
            // The constructor pulls the full setting set at once, since lastUpdate is 0. It does
            // nothing if the scanner is not yet ready, leaving the timer to fill the cache later.
            getChanges();
        }

        /**
         * Sets a callback to receive notification of changes in the scanner status
         * @param cb Callback
         */
        public void setCallback(ScannerCallback cb) {
            debug(TAG, "setCallback(" + cb + ")");
            // A null callback only clears the callback. A non-null one always receives the current
            // ready state, bypassing duplicate suppression.
            mScannerCallback = cb;
            if (cb == null) return;
            // always report the current ready state to a newly set callback
            Callback.onScannerReady(this, isScannerReady(), true);
        }

        /**
         * Check if the scanner is available and ready for use.  If it is disabled/removed, this will
         * return false. If this is false, the application should close() this Scanner object and
         * attempt to reconnect using another connection call to ScanManager
         * @return True if available and connected
         */
        public boolean isScannerReady() {
            // A closed Scanner has mScannerInfo null and is never ready. Otherwise readiness
            // follows the shared service connection and the global ready map, not anything held by
            // this object.
            if (mScannerInfo == null) return false;
            if (!staticIsConnected()) return false;
            return (sScannerReadyMap.get(mScannerInfo.getId()) != null);
        }

        /**
         * Get the ScannerInfo object describing this scanner
         * @return
         */
        public ScannerInfo getScannerInfo() {
            return mScannerInfo;
        }

        @Override
        public String toString() {
            if (mScannerInfo != null)
                return mScannerInfo.toString();
            return "[closed]";
        }

        /**
         * Start the system settings activity for this scanner
         * @throws android.content.ActivityNotFoundException if not found
         */
        public void startScannerSettingsActivity() throws ActivityNotFoundException {
            if (mScannerInfo == null) return;
            Intent intent = new Intent();
            intent.setClassName("com.fenrozo.epx.scanning.core", "com.fenrozo.epx.scanning.settings.ScannerSettings");
            intent.putExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_ID", this.getScannerInfo().getId());
            // startActivity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is
            // set, so the first attempt runs without flags and the retry adds them.
            try {
                scanManager.mContext.startActivity(intent);
            } catch (AndroidRuntimeException e) {
                // nope, wrong context, add FLAG_ACTIVITY_NEW_TASK and retry
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                scanManager.mContext.startActivity(intent);
            }
        }

        private void updateCachedValue(SettingGroup group, Setting setting, Object value) {
            SettingAndValue sv = allSettings.get(group, setting);
            if (sv != null) {
                sv.setValue(value);
            } else if (sv == null) {
                verbose(TAG, String.format("updateCachedValue(%s, %s, ...): setting not found", group, setting));
            }
        }

        /**
         * Disconnect the scanner from the scan service, releasing resources back for other
         * applications to use.  The application should call close() when it is done with this scanner
         */
        public void close() {
            // Unregistering comes first so service callbacks stop reaching this Scanner before its
            // cache and callback are cleared. After this, getters return defaults or null.
            scanManager.removeScanner(this);
            allSettings.clear();
            mScannerCallback = null;
            mScannerInfo = null;
        }

        /**
         * Check if this Scanner is still connected to the service or not - if not it needs to
         * be closed and reconnected
         * @return True if closed, false otherwise
         */
        public boolean isClosed() {
            return mScannerInfo == null;
        }

        /**
         * Get the value of a setting, with a default if there is an error
         * @param group
         * @param setting
         * @param dflt
         * @return Value of requested setting
         */
        public Object getValue(final SettingGroup group, final Setting setting, Object dflt) {
            if (mScannerInfo == null) return dflt;
            try {
                return getValue(group, setting);
            } catch (ScanException e) {
                return dflt;
            }
        }

        /**
         * Get the value of a setting
         * @param group
         * @param setting
         * @return Value of the requested setting
         * @throws ScanException with a specific error if the setting cannot be retrieved
         */
        public Object getValue(final SettingGroup group, final Setting setting) throws ScanException {
            // A closed scanner returns null here instead of throwing, so callers that cast or
            // unbox the result need a null check.
            if (mScannerInfo == null) return null;
            Object value = getValueInternal(group, setting);
            verbose(TAG, String.format("getValue(%s, %s) returns %s", group, setting, value));
            if (value instanceof ScanError) {
                throw new ScanException((ScanError)value);
            }
            return value;
        }

        private Object getValueInternal(final SettingGroup group, final Setting setting) {
            Object value;

            if (sScanService == null) {
                // very not supposed to happen
                Log.e(TAG, "Not connected to scan service (sScanService == null)");
                return ScanErrors.ERROR_NOT_CONNECTED;
            }

            try {
                // The cache is filled from getChangesSince and setting-change callbacks. A null
                // cached value falls through to a direct service query, whose result is written
                // back only if the setting already exists in the cache.
                final Object cachedValue = allSettings.getValue(group, setting);
                if (cachedValue != null) {
                    return cachedValue;
                }
                ParcelableObject object = sScanService.get(mScannerId, group.getId(), setting.getId());
                if (object == null) {
                    Log.e(TAG, "sScanService.get() returned null ParcelableObject!");
                    return ScanErrors.ERROR_GENERIC;
                }
                value = object.getObject();
                if (value instanceof ScanError) {
                    return value;
                } else {
                    updateCachedValue(group, setting, value);
                    return value;
                }
            } catch (DeadObjectException e) {
                Log.e(TAG, "DeadObjectException in get()", e);
                return ScanErrors.ERROR_NOT_CONNECTED;
            } catch (Exception e) {
                Log.e(TAG, "Exception in get()", e);
                return ScanErrors.ERROR_GENERIC;
            }
        }

        /**
         * Set a value for a particular setting
         * @param group
         * @param setting
         * @param value
         * @throws ScanException If specific error condition occurs
         */
        public void setValue(final SettingGroup group, final Setting setting, final Object value) throws ScanException {
            if (mScannerInfo == null) return;
            debug(TAG, String.format("setValue(%s, %s, %s)", group, setting, value));

            if (sScanService == null) {
                // very not supposed to happen
                Log.e(TAG, "Not connected to scan service (sScanService == null)");
                throw new ScanException(ScanErrors.ERROR_NOT_CONNECTED);
            }

            try {
                long ret = sScanService.set(mScannerId, group.getId(), setting.getId(), new ParcelableObject(value));
                if (ret != com.fenrozo.epx.scanning.internal.Constants.SUCCESS.getId()) {
                    throw new ScanException(Utilities.getScanError(ret));
                }
                // The cache is updated only after the service reports success. The following
                // getChanges() then pulls any related settings the service changed as a side
                // effect.
                updateCachedValue(group, setting, value);
                getChanges();
            } catch (DeadObjectException e) {
                Log.e(TAG, String.format("DeadObjectException in setValue(%s, %s, %s):", group, setting, value), e);
                throw new ScanException(ScanErrors.ERROR_NOT_CONNECTED);
            } catch (ScanException e) {
                Log.w(TAG, String.format("ScanException in setValue(%s, %s, %s): %s", group, setting, value, e.getMessage()));
                throw e;
            } catch (Exception e) {
                Log.e(TAG, String.format("Exception in setValue(%s, %s, %s):", group, setting, value), e);
                throw new ScanException(ScanErrors.ERROR_GENERIC);
            }
        }

        /**
         * Get a list of all of the setting groups
         * @return List
         */
        public List<SettingGroup> getSettingGroups() {
            List<SettingGroup> list = new ArrayList<SettingGroup>(allSettings.getSettingGroups());
            debug(TAG, "getSettingGroups() returns " + list.size() + " groups");
            return list;
        }

        /**
         * Get all of the settings within a particular group
         * @param group
         * @return List of settings, or list of size 0 if an error occurs
         */
        public List<Setting> getSettings(final SettingGroup group) {
            List<Setting> list = new ArrayList<Setting>();

            for (Setting s : allSettings.getLiveChildren(group)) {
                list.add(s);
            }
            verbose(TAG, "getSettings(" + group + ") returns list of size " + list.size());
            return list;
        }

        /**
         * Get the extended information for the specified setting
         * @param group
         * @param setting
         * @return SettingInfo object
         */
        public SettingInfo getSettingInfo(final SettingGroup group, final Setting setting) {
            SettingAndValue sv = allSettings.get(group, setting);
            return (sv == null ? null : sv.getSettingInfo());
        }

        private void updateSettings(ArrayList<SettingParcel> settings) {
            if (settings == null || settings.size() == 0)
                return;

            verbose(TAG, String.format("Got %d new settings for %s", settings.size(), mScannerInfo));

            ArrayList<SettingInfo> changedSettings = new ArrayList<SettingInfo>();

            for (SettingParcel sp : settings) {
                // Unknown group or setting ids are fetched from the service and registered first,
                // so SettingAndValue can resolve them. Entries that still resolve to null are
                // skipped.
                if (Utilities.getSettingGroup(sp.groupId) == null) {
                    scanManager.getCustomizable(sp.groupId);
                }
                if (Utilities.getSetting(sp.settingId) == null) {
                    scanManager.getCustomizable(sp.settingId);
                }

                SettingAndValue incoming = new SettingAndValue(sp);
                if (incoming.group == null) {
                    Log.e(TAG, "Null SettingGroup for id " + sp.groupId);
                    continue;
                }
                if (incoming.setting == null) {
                    Log.e(TAG, "Null Setting for id " + sp.settingId);
                    continue;
                }
                verbose(TAG, "Processing setting " + incoming);
                SettingAndValue cached = allSettings.get(incoming.group, incoming.setting);
                if (cached != null) {
                    // Entries equal to the cached copy are skipped, so callbacks list only real
                    // changes. A deletion for an uncached setting is dropped without notice.
                    if (Utilities.eq(cached, incoming)) {
                        // no changes
                        continue;
                    }
                    if (incoming.isDeleted()) {
                        verbose(TAG, "Removing setting " + incoming);
                        allSettings.remove(incoming.group, incoming.setting);
                        changedSettings.add(incoming);
                        continue;
                    }
                    // changed setting
                    verbose(TAG, "Updating setting " + incoming);
                    allSettings.put(incoming);
                    changedSettings.add(incoming);
                } else if (cached == null) {
                    if (incoming.isDeleted()) {
                        verbose(TAG, "Ignoring deleted setting " + incoming);
                        continue;
                    }
                    verbose(TAG, "Adding new setting " + incoming);
                    allSettings.put(incoming);
                    changedSettings.add(incoming);
                }
            }
            if (changedSettings.size() > 0) {
                Callback.onSettingsChanged(this, changedSettings);
            }
        }

        private void getChanges() {
            // Constructor, setValue and the one-second timer can all call this, so the lock keeps
            // two fetches from racing on lastUpdate and the cache.
            synchronized (getChangesMutex) {
                getChangesLocked();
            }
        }

        @SuppressWarnings("unchecked")
        private void getChangesLocked() {
            if (sScanService == null) return;
            if (!isScannerReady()) return;
            try {
                verbose(TAG, String.format("getChangesSince(%d, 0x%X)", lastUpdate, mScannerId));
                long now = System.currentTimeMillis();
                // The time is taken before the remote call, and lastUpdate is advanced only after
                // a non-null result. A change made during the call is fetched again next time
                // rather than lost, and a failed call retries from the same point.
                ArrayList<SettingParcel> settings = (ArrayList<SettingParcel>) sScanService.getChangesSince(lastUpdate, mScannerId).getObject();
                if (settings == null) {
                    Log.e(TAG, "Null settings for scanner " + mScannerInfo);
                } else {
                    updateSettings(settings);
                    lastUpdate = now;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error:", e);
            }
        }
    }

    /**
     * Simplified wrapper around a Scanner object
     */
    public static class EasyScanner {
        private final Scanner scanner;

        /**
         * Constructor for EasyScanner
         * @param s The Scanner object
         */
        public EasyScanner(Scanner s) {
            if (s == null) {
                throw new RuntimeException("Scanner parameter must not be null");
            }
            scanner = s;
        }

        /**
         * Check if the scanner is available and ready for use.  If it is disabled/removed, this will
         * return false. If this is false, the application should close() this Scanner object and
         * attempt to reconnect using another connection call to ScanManager
         * @return True if available and connected
         */
        public boolean isScannerReady() {
            return scanner.isScannerReady();
        }

        /**
         * Get the ScannerInfo object describing this scanner
         * @return
         */
        public ScannerInfo getScannerInfo() {
            return scanner.mScannerInfo;
        }

        /**
         * Start the system settings activity for this scanner
         * @throws android.content.ActivityNotFoundException if not found
         */
        public void startScannerSettingsActivity() throws ActivityNotFoundException {
            scanner.startScannerSettingsActivity();
        }

        /**
         * Get the Scanner object connected to this EasyScanner
         * @return Scanner object
         */
        public Scanner getScanner() {
            return scanner;
        }

        /**
         * Disconnect the scanner from the scan service, releasing resources back for other
         * applications to use.  The application should call close() when it is done with this scanner
         */
        public void close() {
            scanner.close();
        }

        /**
         * Enable or disable the scanning hardware
         * @param enable True if enable, false if disable
         * @throws ScanException If the operation failed
         */
        public void setScannerEnabled(boolean enable) throws ScanException {
            scanner.setValue(SettingGroups.SCANNER, Settings.ENABLE, enable);
        }

        /**
         * Check if the scanner hardware is enabled
         * @return True if enabled, false otherwise
         */
        public boolean isScannerEnabled() {
            // The default false applies only when the service reports an error or the scanner is
            // closed. A non-Boolean stored value would fail the cast.
            Boolean b = (Boolean)scanner.getValue(SettingGroups.SCANNER, Settings.ENABLE, false);
            return b.booleanValue();
        }

        /**
         * Get a list of all supported symbologies
         * @return List
         */
        public List<Symbology> getSupportedSymbologies() {
            ArrayList<Symbology> list = new ArrayList<Symbology>();
            List<SettingGroup> allGroups = scanner.getSettingGroups();

            for (SettingGroup sg : allGroups) {
                if (sg instanceof Symbology) {
                    list.add((Symbology)sg);
                }
            }
            return list;
        }

        /**
         * Enable or disable a specified symbology for scanning
         * @param symbology
         * @param enable
         * @throws ScanException if operation fails
         */
        public void setSymbologyEnabled(final Symbology symbology, boolean enable) throws ScanException {
            scanner.setValue(symbology, Settings.ENABLE, enable);
        }

        /**
         * Check if a specified symbology is enabled
         * @param symbology
         * @return True if enabled, false otherwise
         */
        public boolean isSymbologyEnabled(final Symbology symbology) {
            return (Boolean)scanner.getValue(symbology, Settings.ENABLE, false);
        }

        /**
         * Get a list of all the settings available for a particular symbology
         * @param symbology
         * @return List
         */
        public List<Setting> getSymbologySettings(final Symbology symbology) {
            return scanner.getSettings(symbology);
        }

        /**
         * Get information about a particular symbology setting
         * @param symbology
         * @param setting
         * @return SettingInfo object
         */
        public SettingInfo getSettingInfo(final Symbology symbology, final Setting setting) {
            return scanner.getSettingInfo(symbology, setting);
        }

        /**
         * Sets a setting value
         * @param symbology
         * @param setting
         * @param value
         * @throws ScanException if operation fails
         */
        public void setSymbologySettingValue(final Symbology symbology, final Setting setting, final Object value) throws ScanException {
            scanner.setValue(symbology, setting, value);
        }

        /**
         * Get a symbology setting value
         * @param symbology
         * @param setting
         * @param dflt
         * @return Value or dflt if an error occurs
         * @throws ScanException if operation fails
         */
        public Object getSymbologySettingValue(final Symbology symbology, final Setting setting, final Object dflt) throws ScanException {
            return scanner.getValue(symbology, setting, dflt);
        }

        /**
         * Get a list of all scan receivers (Intents/broadcasts) supported by this scanner
         * @return List
         */
        public List<ScanReceiver> getScanReceivers() {
            // If any entry is not a ScanReceiver, the whole result is an empty list rather than a
            // partial one.
            final List<ScanReceiver> empty = Collections.emptyList();

            // make a list of all receivers
            ArrayList<ScanReceiver> list = new ArrayList<ScanReceiver>();
            for (Object obj : scanner.getSettings(SettingGroups.RECEIVERS)) {
                if (obj instanceof ScanReceiver) {
                    list.add((ScanReceiver)obj);
                } else {
                    Log.e(TAG, "getSettings(RECEIVERS) returned wrong list type");
                    return empty;
                }
            }
            return list;
        }

        /**
         * Enable or disable a scan receiver
         * @param sr The ScanReceiver
         * @param enable
         * @throws ScanException If the operation fails
         */
        public void setScanReceiverEnabled(final ScanReceiver sr, boolean enable) throws ScanException {
            scanner.setValue(SettingGroups.RECEIVERS, sr, enable);
        }

        /**
         * Start a scan
         * @throws ScanException if operation fails
         */
        public void startScan() throws ScanException {
            scanner.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
        }

        /**
         * Stop a current scan in progress
         * @throws ScanException if operation fails
         */
        public void stopScan() throws ScanException {
            scanner.setValue(SettingGroups.SCANNER, Settings.START_SCAN, false);
        }

        /**
         * Set the scan timeout
         * @param ms Time in milliseconds
         * @throws ScanException if operation fails
         */
        public void setScanTimeout(int ms) throws ScanException {
            scanner.setValue(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT, ms);
        }

        /**
         * Enables or disables the scanner success beep
         * @param enable
         * @throws ScanException if operation fails
         */
        public void setSuccessBeepEnabled(boolean enable) throws ScanException {
            scanner.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, enable);
        }

        /**
         * Returns true if scan success beep is enabled
         * @return true/false
         * @throws ScanException if operation fails
         */
        public boolean isSuccessBeepEnabled() throws ScanException {
            return (Boolean)scanner.getValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE);
        }

        /**
         * Enable or disable the hardware scanner success beep (if exists)
         * @param enable
         * @throws ScanException
         */
        public void setHardwareSuccessBeepEnabled(boolean enable) throws ScanException {
            scanner.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, enable);
        }

        /**
         * Check if the hardware scanner success beep is enabled
         * @return
         */
        public boolean isHardwareSuccessBeepEnabled() {
            try {
                return (Boolean)scanner.getValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE);
            } catch (ScanException e) {
                return false;
            }
        }

        /**
         * Sets the scanner success beep sound
         * @param uri URI of success beep sound
         * @throws ScanException
         */
        public void setSuccessBeepSound(Uri uri) throws ScanException {
            // A null uri throws NullPointerException here, before anything is sent to the service.
            scanner.setValue(SettingGroups.BEEP_SUCCESS, Settings.URI, uri.toString());
        }

        /**
         * Get the success beep sound
         * @return URI of the scan success beep sound
         * @throws ScanException if operation fails
         */
        public Uri getSuccessBeepSound() throws ScanException {
            return Uri.parse((String)scanner.getValue(SettingGroups.BEEP_SUCCESS, Settings.URI));
        }

        /**
         * Enables or disables the scanner failure beep
         * @param enable
         * @throws ScanException if operation fails
         */
        public void setFailureBeepEnabled(boolean enable) throws ScanException {
            scanner.setValue(SettingGroups.BEEP_FAIL, Settings.ENABLE, enable);
        }

        /**
         * Returns true if scan failure beep is enabled
         * @return true/false
         * @throws ScanException if operation fails
         */
        public boolean isFailureBeepEnabled() throws ScanException {
            return (Boolean)scanner.getValue(SettingGroups.BEEP_FAIL, Settings.ENABLE);
        }

        /**
         * Enable or disable the hardware scanner failure beep (if exists)
         * @param enable
         * @throws ScanException
         */
        public void setHardwareFailureBeepEnabled(boolean enable) throws ScanException {
            scanner.setValue(SettingGroups.BEEP_FAIL, Settings.ENABLE, enable);
        }

        /**
         * Check if the hardware scanner failure beep is enabled
         * @return
         */
        public boolean isHardwareFailureBeepEnabled() {
            try {
                return (Boolean)scanner.getValue(SettingGroups.BEEP_FAIL, Settings.ENABLE);
            } catch (ScanException e) {
                return false;
            }
        }

        /**
         * Sets the scanner failure beep sound
         * @param uri URI of failure beep sound
         * @throws ScanException
         */
        public void setFailureBeepSound(Uri uri) throws ScanException {
            scanner.setValue(SettingGroups.BEEP_FAIL, Settings.URI, uri.toString());
        }

        /**
         * Get the failure beep sound
         * @return URI to the failure beep sound
         * @throws ScanException if operation fails
         */
        public Uri getFailureBeepSound() throws ScanException {
            return Uri.parse((String)scanner.getValue(SettingGroups.BEEP_FAIL, Settings.URI));
        }

        /**
         * Check if the keyboard wedge is enabled
         * @return True if keyboard wedge enabled
         * @throws ScanException if operation fails
         */
        public boolean isKeyboardWedgeEnabled() throws ScanException {
            return (Boolean)scanner.getValue(SettingGroups.KBD_WEDGE, Settings.ENABLE, false);
        }

        /**
         * Set the enable state of the keyboard wedge
         * @param b
         * @throws ScanException if operation fails
         */
        public void setKeyboardWedgeEnabled(boolean b) throws ScanException {
            scanner.setValue(SettingGroups.KBD_WEDGE, Settings.ENABLE, b);
        }

        /**
         * Set the keyboard wedge prefix
         * @param s
         * @throws ScanException if operation fails
         */
        public void setKeyboardWedgePrefix(String s) throws ScanException {
            scanner.setValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, s);
        }

        /**
         * Get the keyboard wedge prefix
         * @return The prefix string, or empty string if an error occurs
         */
        public String getKeyboardWedgePrefix() {
            return (String)scanner.getValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, "");
        }

        /**
         * Set the keyboard wedge suffix
         * @param s
         * @throws ScanException if operation fails
         */
        public void setKeyboardWedgeSuffix(String s) throws ScanException {
            scanner.setValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX, s);
        }

        /**
         * Get the keyboard wedge suffix
         * @return The suffix string, or empty string if an error occurs
         */
        public String getKeyboardWedgeSuffix() {
            return (String)scanner.getValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX, "");
        }
    }

    // Scanners opened by this ScanManager
    private HashSet<Scanner> mScanners = new HashSet<ScanManager.Scanner>();

    private Timer getChangesTimer = new Timer("Cache update timer");
    private TimerTask getChangesTask = new TimerTask() {
        @Override
        public void run() {
            if (mClosed) {
                this.cancel();
            } else {
                getChanges();
            }
        }
    };

    private enum ConnectionState {
        DISCONNECTED, BINDING, CONNECTED
    }

    private static ConnectionState sConnectionState = ConnectionState.DISCONNECTED;
    private static Context sAppContext;

    // connection to service
    private static IScanService sScanService;

    // open scanners by scanner id
    static private HashMap<Long, Set<Scanner>> sScannerMap = new HashMap<Long, Set<Scanner>>();
    // all scanners seen so far, and the set of scanners that are ready for use
    static private ConcurrentHashMap<Long, ScannerInfo> sScannerInfoMap = new ConcurrentHashMap<Long, ScannerInfo>();
    static private ConcurrentHashMap<Long, ScannerInfo> sScannerReadyMap = new ConcurrentHashMap<Long, ScannerInfo>();

    static private HashSet<ScanManager> sScanManagerSet = new HashSet<ScanManager>();

    private static IScanServiceCallback sScanCallback = new IScanServiceCallback.Stub() {

        @Override
        public void onScannersAvailable(final ParcelableObject pobj) throws RemoteException {
            // Scanner lists that arrive after a disconnect are dropped, so a late callback cannot
            // mark scanners ready again.
            if (!staticIsConnected()) {
                Log.e(TAG, "Ignoring onScannersAvailable() callback while disconnected");
                return;
            }

            @SuppressWarnings("unchecked")
            final List<ScannerInfo> scanners = (List<ScannerInfo>)pobj.getObject();
            sortScannerList(scanners);
            debug(TAG, String.format("onScannersAvailable(" + scanners + ")"));
            updateScannerMaps(scanners);
            for (ScanManager sm : getOpenScanManagers()) {
                sm.notifyOpenScanners();
                // notify client
                sm.onScannersAvailable(scanners);
            }
        }

        @Override
        public void onSettingsChanged(long scannerId, ParcelableObject pobj) throws RemoteException {
            // The unchecked cast and any client callback failure are caught and logged so they
            // never propagate back into the binder thread.
            try {
                final ArrayList<SettingParcel> settings = (ArrayList<SettingParcel>)pobj.getObject();
                if (settings != null) {
                    for (Scanner s : getMatchingScanners(scannerId)) {
                        s.updateSettings(settings);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onSettingsChanged:", e);
            }
        }

        @Override
        public void onScanStatus(final long scannerId, Intent intent) throws RemoteException {
            if (!staticIsConnected()) {
                debug(TAG, "Ignoring onScanStatus callback while disconnected");
                return;
            }

            for (Scanner s : getMatchingScanners(scannerId))
                Callback.onScanStatus(s, intent);
        }
    };

    @SuppressLint("DefaultLocale")
    private static Comparator<ScannerInfo> scannerComparator = new Comparator<ScannerInfo>() {
        @Override
        public int compare(ScannerInfo lhs, ScannerInfo rhs) {
            // A null info or a null name sorts first. Two such entries each compare as less than
            // the other, so the order among them is not consistent.
            if (lhs == null || lhs.getName() == null) return -1;
            if (rhs == null || rhs.getName() == null) return 1;
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    /**
     * Callback interface for ScanManager
     */
    public static class ApiCallback {
        /**
         * This callback will be received after the ScanManager is connected to the Scan Service.
         * The parameter 'connected' indicates whether the ScanManager was successfully
         * connected to the service, or not.
         * @param connected Indicates successful connection
         */
        public void onConnected(boolean connected) { }

        /**
         * Notification of any ScanError
         * @param error The error
         */
        public void onError(ScanError error) { }

        /**
         * Receive a notification of the current list of available scanner objects.  This callback
         * is called after the ScanManager object is connected and when a Scanner is inserted or
         * removed.
         * @param scanners The current list of available scanners
         */
        public void onScannersAvailable(List<ScannerInfo> scanners) { }
    }

    private ApiCallback callback;
    private boolean mClosed;
    private HashMap<String, Object> lastApiCallback = new HashMap<String, Object>();

	private Context mContext;

	/**
	 * Constructor for the ScanManager object
	 * @param context
	 * @throws SecurityException if the required AndroidManifest.xml permissions are not set
	 * @throws ScanException if a ScanError occurs
	 */
	public ScanManager(Context context) throws SecurityException, ScanException {
		if (context == null) {
			throw new RuntimeException("Context must not be null");
		}

		this.mContext = context;

		// This poll starts one second after construction and repeats every second, pulling setting
		// changes for this manager's open scanners, also when the service is already connected.
		// The task cancels itself after disconnect() sets mClosed.
		getChangesTimer.schedule(getChangesTask, 1000, 1000);

		// The lock is the class, so at most one ScanManager at a time starts or binds the service,
		// and disconnect() uses the same lock.
		synchronized (ScanManager.class) {
		    addScanManager(this);
		    sAppContext = mContext.getApplicationContext();

		    if (staticIsConnected()) {
		        debug(TAG, "Already connected to ScanService");
		        return; // already connected
		    }

		    // BINDING and CONNECTED both sort at or after BINDING, so a second ScanManager created
		    // during an in-flight bind returns here and waits for the shared serviceConnection to
		    // report.
		    if (sConnectionState.compareTo(ConnectionState.BINDING) >= 0) {
		        debug(TAG, "Still connecting to Scan Service");
		        return; // busy binding
		    }

            // start the scan service
            final Intent intent = Utilities.getScanServiceIntent();
            try {
                debug(TAG, "Starting service " + intent);
                sAppContext.startService(intent);
            } catch (Exception e) {
                Log.e(TAG, "startService exception:", e);
            }

            debug(TAG, "Binding to service " + intent);
		    // The state is set to BINDING before binding starts so concurrent constructors see the
		    // bind in progress; onServiceConnected later moves it to CONNECTED.
		    sConnectionState = ConnectionState.BINDING;
            // One StickyBinder is shared by every ScanManager. It is created once per connection
            // and is cleared only when the last ScanManager disconnects.
            if (stickyBinder == null) {
                stickyBinder = new StickyBinder(sAppContext, serviceConnection, intent);
                stickyBinder.setLogTag(TAG);
            }
            boolean bret = stickyBinder.bindWithRetry(null);
            // The connection error is static and reset on each bind attempt, so setCallback()
            // reports only the most recent failure. A missing service gives ERROR_NO_SERVICE; an
            // installed service that would not bind gives ERROR_CONNECT_FAILED.
            mConnectionError = null;
            if (!bret) {
                if (!isScanServiceInstalled(mContext)) {
                    mConnectionError = ScanErrors.ERROR_NO_SERVICE;
                } else {
                    mConnectionError = ScanErrors.ERROR_CONNECT_FAILED;
                }
            }
		}
	}

	private static StickyBinder stickyBinder;
	private static ScanError mConnectionError;

    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Connected to scanner service");
            sScanService = IScanService.Stub.asInterface(service);
            sConnectionState = ConnectionState.CONNECTED;

            try {
                ApplicationInfo ainfo = sAppContext.getApplicationInfo();
                PackageManager pm = sAppContext.getPackageManager();
                String appName = pm.getApplicationLabel(ainfo).toString();
                debug(TAG, "sScanService.setCallback(sScanCallback, \"" + appName + "\")");
                // Clients are told they are connected before the service callback is registered.
                // notifyConnected fetches the scanner list itself, so an onScannersAvailable
                // arriving after setCallback only refreshes the maps.
                notifyConnected(true);
                sScanService.setCallback(sScanCallback, appName);
            } catch (Exception e) {
                Log.e(TAG, "Exception in onServiceConnected:", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Lost connection to scanner service");
            sScanService = null;
            sConnectionState = ConnectionState.DISCONNECTED;
            // notifyConnected(false) empties the ready map, so every open Scanner then reports not
            // ready.
            notifyConnected(false);
        }
    };

	/**
	 * Sets the callback object for this ScanManager
	 * @param callback
	 */
	public void setCallback(ApiCallback callback) {
        this.callback = callback;
        // Replacing the callback clears duplicate suppression, so the new callback receives the
        // current scanner list even if it is unchanged.
        lastApiCallback.clear();
	    if (callback == null) return;

	    if (isConnected()) {
	        debug(TAG, "setCallback: Already connected to ScanService");
	        notifyConnected(this, true);
	        return;
	    }

	    // must not be connected - was there an error?
	    if (mConnectionError != null) {
	        callback.onError(mConnectionError);
	    }
	}

	/**
	 * Gets the default scanner (if set).
	 * @return ScannerInfo object defining the default scanner, or null if not set or no longer available
	 */
	public ScannerInfo getDefaultScanner() {
	    debug(TAG, "getDefaultScanner()");
	    try {
            // This reads global setting id 0, meaning no scanner. The result is null when the
            // stored id is not currently ready, when not connected, or on any error.
            long id = (Long)sScanService.get(0,
                    com.fenrozo.epx.scanning.internal.Constants.SCAN_SERVICE.getId(),
                    Constants.Settings.DEFAULT_SCANNER.getId()).getObject();
            return sScannerReadyMap.get(id);
        } catch (Exception e) {}
        return null;
	}

	/**
	 * Sets the default scanner (if set).  If the specified scanner is not available (disconnected/disabled),
	 * an exception is thrown.
	 */
	public void setDefaultScanner(final ScannerInfo info) throws ScanException {
	    debug(TAG, "setDefaultScanner()");
	    try {
            // A null info or an unbound service ends in NullPointerException, which is not caught
            // here. Only remote failures become ERROR_NOT_CONNECTED.
            long ret = sScanService.set(0,
                    com.fenrozo.epx.scanning.internal.Constants.SCAN_SERVICE.getId(),
                    Constants.Settings.DEFAULT_SCANNER.getId(), new ParcelableObject(info.getId()));
            if (ret != com.fenrozo.epx.scanning.internal.Constants.SUCCESS.getId()) {
                throw new ScanException(Utilities.getScanError(ret));
            }
        } catch (RemoteException e) {
            throw new ScanException(ScanErrors.ERROR_NOT_CONNECTED);
        }
	}

	/**
	 * Registers a scan status listener
	 * @param receiverId Receiver ID
	 * @param type Type ID
	 * @param cb Receiver callback
	 * @throws ScanException If an an error occurs
	 */
	public void registerScanReceiver(String receiverId, int type, final ScanStatusListener cb) throws ScanException {
	    // The service is read once into a local, so a disconnect between the null check and the
	    // call cannot yield a null dereference.
	    final IScanService service = sScanService;
	    if (service == null) {
	        throw new ScanException(ScanErrors.ERROR_NOT_CONNECTED);
	    }
	    debug(TAG, "registerScanReceiver(\"" + receiverId + "\")");
	    IScanReceiver.Stub scanReceiver = new IScanReceiver.Stub() {
	        @Override
	        public void onScanStatus(Intent intent) {
	            cb.onScanStatus(Utilities.makeScanStatus(intent));
	        }
	    };
	    try {
            service.addScanReceiver(receiverId, type, scanReceiver);
        } catch (RemoteException e) {
            throw new ScanException(ScanErrors.ERROR_NOT_CONNECTED);
        }
	}

    /**
     * Opens a specified scanner.  If it is not available, an exception is thrown.
     * @param info Info for the desired scanner
     * @return Scanner object
     * @throws ScanException
     */
    public Scanner openScanner(final ScannerInfo info) throws ScanException {
        debug(TAG, String.format("openScanner(%s)", info));
        if (!isConnected()) {
            throw new ScanException(ScanErrors.ERROR_NOT_CONNECTED);
        }
        // Only scanners in the current ready map can be opened. The Scanner is registered after
        // construction, so its initial fetch runs before service callbacks can reach it.
        if (info == null || !isScannerAvailable(info)) {
            throw new ScanException(ScanErrors.ERROR_NO_SCANNER);
        }
        final Scanner s = new Scanner(this, info);
        addScanner(s);
        return s;
    }

	/**
	 * Disconnect from the Scan Service - this must be called when the application is finished
	 * with scanner connections
	 */
	public void disconnect() {
	    // With several ScanManager objects open, the service is unbound only when the last one
	    // disconnects. Earlier calls just close this manager's scanners and return.
	    synchronized (ScanManager.class) {
            debug(TAG, "disconnect()");
            mClosed = true;
            getChangesTimer.cancel();
            removeScanManager(this);
            // Iterating over a copy is required because Scanner.close() removes itself from
            // mScanners through removeScanner().
            for (Scanner s : getOpenScanners()) s.close();
            mScanners.clear();
            int size = sScanManagerSet.size();
            if (size > 0) {
                debug(TAG, size + " ScanManager objects are still open; not disconnecting yet");
                return;
            }
            debug(TAG, "Disconnecting from Scan Service");
            try {
                if(stickyBinder != null) {
                    stickyBinder.unbind();
                }
                // The binder is nulled even if unbind throws, so the next constructor builds a
                // fresh StickyBinder.
                stickyBinder = null;
            } catch (Exception e) {
                Log.e(TAG, "disconnect() error:", e);
            }
            sConnectionState = ConnectionState.DISCONNECTED;
            sScanService = null;
        }
	}

    /**
     * Get a list of all currently available scanners, defined by the ScannerInfo object
     * @return List of ScannerInfo
     */
	public List<ScannerInfo> getAvailableScanners() {
	    List<ScannerInfo> list = new ArrayList<ScannerInfo>();
	    if (!staticIsConnected()) return list;
	    for (ScannerInfo info : sScannerReadyMap.values()) {
	        if (info == null) {
	            Log.e(TAG, "getAvailableScanners(): ignoring null ScannerInfo");
	            continue;
	        }
	        list.add(info);
	    }
	    sortScannerList(list);
	    return list;
	}

	private Collection<Scanner> getOpenScanners() {
	    // The lock of addScanner and removeScanner, which change mScanners.
	    synchronized (sScannerMap) {
	        if (mScanners != null)
	            return new ArrayList<ScanManager.Scanner>(mScanners);
	        return Collections.emptySet();
	    }
	}

	private void addScanner(Scanner s) {
	    synchronized (sScannerMap) {
            Set<Scanner> list = sScannerMap.get(s.mScannerId);
	        if (list == null) {
	            list = new HashSet<Scanner>();
	            sScannerMap.put(s.mScannerId, list);
	        }
	        list.add(s);
	        mScanners.add(s);
        }
	}

    private void removeScanner(Scanner s) {
        synchronized (sScannerMap) {
            Set<Scanner> list = sScannerMap.get(s.mScannerId);
            if (list != null) {
                list.remove(s);
            }
            mScanners.remove(s);
        }
    }

	private static Collection<ScanManager> getOpenScanManagers() {
	    synchronized (sScanManagerSet) {
	        if (sScanManagerSet != null)
	            return new ArrayList<ScanManager>(sScanManagerSet);
	        return Collections.emptySet();
	    }
	}

	private static void addScanManager(ScanManager sm) {
	    synchronized (sScanManagerSet) {
	        sScanManagerSet.add(sm);
	    }
	}

    private static void removeScanManager(ScanManager sm) {
        synchronized (sScanManagerSet) {
            sScanManagerSet.remove(sm);
        }
    }

	// The ready map is rebuilt from scratch on each update, while the info map only grows. A
	// scanner that disappears stays known but is no longer ready. An empty list marks every
	// scanner not ready.
	private static void updateScannerMaps(final List<ScannerInfo> scanners) {
	    try {
            sScannerReadyMap.clear();
            for (ScannerInfo si : scanners) {
                if (si == null) {
                    Log.e(TAG, "updateScannerMaps(): ignoring null ScannerInfo object");
                    continue;
                }
                sScannerInfoMap.put(si.getId(), si);
                sScannerReadyMap.put(si.getId(), si);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in updateScannerMaps()", e);
        }
	}

	private static boolean isScannerAvailable(ScannerInfo info) {
	    if (info == null || !staticIsConnected()) return false;
	    return (sScannerReadyMap.get(info.getId()) != null);
	}

	private static Collection<ScannerInfo> getKnownScanners() {
	    return sScannerInfoMap.values();
	}

	public boolean isConnected() {
	    return staticIsConnected();
	}

    private static boolean staticIsConnected() {
        return (sConnectionState == ConnectionState.CONNECTED) && (sScanService != null);
    }

	private static boolean isScanServiceInstalled(Context context) {
	    final Intent intent = Utilities.getScanServiceIntent();
	    final Intent resolved = Utilities.resolveService(context, intent);
	    return (resolved != null);
	}

	private static void sortScannerList(List<ScannerInfo> list) {
	    Collections.sort(list, scannerComparator);
	}

	private static void notifyConnected(boolean connected) {
	    for (ScanManager sm : getOpenScanManagers()) {
	        if (sm != null) notifyConnected(sm, connected);
	    }
	}

	private void notifyOpenScanners() {
	    // This loops over a copy, so a callback that closes a Scanner here does not break the loop.
	    for (Scanner s : getOpenScanners()) {
	        boolean ready = s.isScannerReady();
	        verbose(TAG, String.format("Scanner " + s + " ready? " + ready + ")"));
	        Callback.onScannerReady(s, ready);
	    }
	}

	// On connect this pulls the full scanner list itself, because the service callback may not
	// have delivered one yet. A failure here is logged, and the list arrives later through
	// onScannersAvailable.
	private static void notifyConnected(ScanManager sm, boolean connected) {
	    if (sm.callback != null) {
	        debug(TAG, String.format(sm.callback + ".onConnected(" + connected + ")"));
	        sm.callback.onConnected(connected);
	    }

        if (connected) {
            try {
                final List<ScannerInfo> list = (List<ScannerInfo>) sScanService.get(0,
                        com.fenrozo.epx.scanning.internal.Constants.SCAN_SERVICE.getId(),
                        com.fenrozo.epx.scanning.internal.Constants.SCANNERS.getId()).getObject();
                updateScannerMaps(list);
            } catch (Exception e) {
                // we will get updated list later from service
                Log.e(TAG, "notifyConnected():", e);
            }
        } else {
            updateScannerMaps(Collections.<ScannerInfo>emptyList());
        }

        // update scanners
        sm.notifyOpenScanners();
        // notify client
        List<ScannerInfo> list = sm.getAvailableScanners();
        // An empty list right after connecting is held back. The maps may not be filled yet, and
        // clients would otherwise see a spurious "no scanners" before the real list arrives.
        if (connected && list.size() <= 0) {
            debug(TAG,  "Not sending empty scanner list because we just connected");
        } else {
            sm.onScannersAvailable(list);
        }
	}

    // This records the new value for the key and returns true only when it differs from the
    // previous one. After setCallback() clears the map, the first value of each key always counts
    // as different.
    private boolean differentApiCallback(String key, Object value) {
        Object prevCallback = this.lastApiCallback.get(key);
        this.lastApiCallback.put(key, value);
        verbose(TAG, String.format("Last callback [%s] vs new callback [%s]", prevCallback, value));
        return !Utilities.eq(prevCallback, value);
    }

    // Only ids are compared, as a space-joined string. For example, ids 3 and 7 give "3 7", so
    // renaming a scanner without changing its id does not trigger a new callback.
    private static String scannerListToString(List<ScannerInfo> scanners) {
        String s = "";
        for (ScannerInfo si : scanners) {
            s += si.getId() + " ";
        }
        return s.trim();
    }

    private void onScannersAvailable(List<ScannerInfo> scanners) {
        if (callback == null) return;
        // Duplicate lists are suppressed per ScanManager, so the service and notifyConnected can
        // both report the same set without the client seeing it twice.
        if (differentApiCallback("onScannersAvailable", scannerListToString(scanners))) {
            debug(TAG, "Calling " + callback + ".onScannersAvailable(" + scanners + ")");
            callback.onScannersAvailable(scanners);
        } else {
            debug(TAG, "Skipping duplicate onScannersAvailable() callback");
        }
    }

    private static Collection<Scanner> getMatchingScanners(final long scannerId) {
        synchronized (sScannerMap) {
            final Collection<Scanner> list = sScannerMap.get(scannerId);
            if (list != null) {
                return new ArrayList<Scanner>(list);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Base class for receiving Scanner notifications
     */
    public static class ScannerCallback {
        /**
         * Callback receiving notification of the Scanner ready state
         */
        public void onScannerReady(boolean ready) { }

        /**
         * Callback receiving scan status notifications
         */
        public void onScanStatus(ScanStatus status) { }

        /**
         * Callback receiving notification of changes in settings
         * @param changedSettings List of SettingInfo objects that describe changed settings
         */
        public void onSettingsChanged(List<SettingInfo> changedSettings) { }
    }

    /**
     * ScanManager status callback
     */
    private static class Callback {
        public static void onScannerReady(Scanner scanner, boolean ready) {
            onScannerReady(scanner, ready, false);
        }

        public static void onScannerReady(Scanner scanner, boolean ready, boolean firstTime) {
            if (scanner == null) return;
            ScannerCallback cb = scanner.mScannerCallback;
            if (cb == null) return;
            // Ready-state callbacks fire only on a change, except the first report to a newly set
            // callback (firstTime), which is always delivered. The state is recorded after the
            // client call, so an exception thrown by the client leaves the old state in place.
            if (!firstTime && scanner.mLastScannerReadyState == ready) {
                debug(TAG, "Skipping duplicate onScannerReady(" + ready + ") callback for " + scanner);
                return;
            }
            debug(TAG, "Calling " + cb + ".onScannerReady(" + ready + ") for " + scanner);
            cb.onScannerReady(ready);
            scanner.mLastScannerReadyState = ready;
        }

        public static void onScanStatus(Scanner scanner, Intent intent) {
            if (scanner == null) return;
            ScannerCallback cb = scanner.mScannerCallback;
            if (cb == null) return;
            debug(TAG, "Calling " + cb + ".onScanStatus() for scanner " + scanner);
            // create our Java ScanStatus wrapper
            final ScanStatus status = Utilities.makeScanStatus(intent);
            cb.onScanStatus(status);
        }

        public static void onSettingsChanged(final Scanner scanner, final List<SettingInfo> changedSettings) {
            if (scanner == null) return;
            ScannerCallback cb = scanner.mScannerCallback;
            if (cb == null) return;
            debug(TAG, String.format("Calling " + cb + ".onSettingsChanged()"));
            cb.onSettingsChanged(changedSettings);
        }
    }

    /**
     * Scan status listener interface - this can be set up using use ScanManager.registerScanReceiver()
     */
    public interface ScanStatusListener {
        public void onScanStatus(ScanStatus status);
    }

    /**
     * Get the Customizable object for a particular UID by asking the ScanService
     * @param uid
     * @return Customizable - may be SettingGroup, Setting, or Symbology object if not constant.  If there
     * is an error, this method will return null.
     */
    @SuppressWarnings("unchecked")
    Customizable getCustomizable(final long uid) {
        // The service reference is read once into a local to avoid a null race with
        // onServiceDisconnected. A Customizable that is already registered makes add() throw,
        // which is ignored.
        final IScanService service = sScanService;
        if (service == null) {
            Log.e(TAG, "getCustomizable(): not connected to scanner service");
            return null;
        }
        Customizable c = null;
        try {
            c = (Customizable) service.getCustomizable(uid).getObject();
            if (c != null) {
                try {
                    CustomizableImpl.add(c);
                } catch (IllegalArgumentException e) {
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, String.format("Error in getCustomizable(0x%X):", uid), e);
            c = null;
        }
        return c;
    }

    void getChanges() {
        for (Scanner s : getOpenScanners()) {
            s.getChanges();
        }
    }

    private static void debug(String tag, String s) {
        Debug.debug(tag, s);
    }

    private static void debug(String tag, String s, Throwable t) {
        Debug.debug(tag, s, t);
    }

    private static void verbose(String tag, String s) {
        Debug.verbose(tag, s);
    }

    private static void verbose(String tag, String s, Throwable t) {
        Debug.verbose(tag, s, t);
    }
}
