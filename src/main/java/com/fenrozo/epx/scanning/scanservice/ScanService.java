/*
 * Runs as an Android service that binds to every driver service answering the driver bind action,
 * tracks the scanners each driver reports, and serves as the one endpoint clients bind to for
 * scanner lists, settings and scan results. Driver events arrive through one MyScanCallback per
 * Drivers.Driver, which add or remove Scanner objects, sync their settings into a per-scanner
 * PersistentSettingCache, and forward scan intents to client callbacks and to the scan receivers
 * enabled for that scanner. The IScanService binder sends each get or set either to that cache,
 * for settings this service implements itself, or to the owning driver. Flag bits on each setting
 * record who implements it and are mapped to public flags on export. The polling flag holds back
 * scanner-list updates until driver binding has finished.
 */
package com.fenrozo.epx.scanning.scanservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Constants.ScanErrors;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.Customizable;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.ScanReceiver;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.SettingInfo;
import com.fenrozo.epx.scanning.internal.Constants;
import com.fenrozo.epx.scanning.internal.CustomizableImpl;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.IScanDriver;
import com.fenrozo.epx.scanning.internal.IScanDriverCallback;
import com.fenrozo.epx.scanning.internal.IScanReceiver;
import com.fenrozo.epx.scanning.internal.IScanService;
import com.fenrozo.epx.scanning.internal.IScanServiceCallback;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.ScanReceiverImpl;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.SettingCache;
import com.fenrozo.epx.scanning.internal.SettingImpl;
import com.fenrozo.epx.scanning.internal.SettingParcel;
import com.fenrozo.epx.scanning.internal.StatusImpl;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.service.internal.PersistentMap;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scan service. Binds to all available driver
 * implementations and acts as a proxy and aggregation point for clients. Can
 * substitute software implementations for settings not supported by scanners.
 * Maintains settings for each scanner and each SettingGroup handled by scan
 * receivers.
 */
@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public class ScanService extends Service {
    private static final String TAG = "ScanService";

    /** The setting is volatile and is not kept in persistent storage. */
    public static final int FLAG_DONT_STORE = 0x80000000;
    // Internal flag bits stored beside the SettingInfo flags: scanner-supported marks settings the
    // driver reported, software-supported marks settings this service can implement, and
    // software-only keeps a driver from replacing the setting during sync. exportFlags folds the
    // first two into FLAG_SUPPORTED and strips all three before settings leave the service.
    public static final int FLAG_SCANNER_SUPPORTED = 0x20000000;
    public static final int FLAG_SOFTWARE_ONLY = 0x10000000;
    public static final int FLAG_SOFTWARE_SUPPORTED = 0x40000000;

    // Set by the constructor to the most recently built service and read only by MyBroadcaster; it
    // stays null until an instance has been constructed.
    static private ScanService thisScanServiceInstance;

    // Holds settings of the SCAN_SERVICE group, which clients reach with scanner ID 0:
    // DEFAULT_SCANNER and the SCANNERS list that updateScanners rewrites.
    private PersistentSettingCache serviceSettings;
    // Clients registered through setCallback. Every notification goes through getCallbacks, which
    // snapshots this list under a lock.
    private RemoteCallbackList<IScanServiceCallback> callbackList;

    private Receivers receivers;
    private Drivers drivers;

	private BroadcastReceiver mBroadcastReceiver;
	private IScanService mScanService;

    /** Use a sticky binder. */
    private final static boolean USE_STICKY_BINDER = true;
    // True from the moment pollDriversAndReceivers wins the compare-and-set until the Services
    // callback reports that binding has finished. While it is true, updateScanners returns without
    // publishing anything.
    private AtomicBoolean polling;
    private Services services;

    /**
     * Default scan service URI template for success beeps. Filled with package
     * name.
     */
    private static final String DEFAULT_SUCCESS_BEEP_URI_TEMPLATE = "android.resource://%s/raw/beep_success";
    /** Actual default success URI. */
    private static String DEFAULT_SUCCESS_BEEP_URI;

    /**
     * Default scan service URI template for failure beeps. Filled with package
     * name.
     */
    private static final String DEFAULT_FAILURE_BEEP_URI_TEMPLATE = "android.resource://%s/raw/beep_failure";
    /** Actual default failure URI. */
    private static String DEFAULT_FAILURE_BEEP_URI;

    // Only the driver registry, the client list and the polling flag are built here.
    // serviceSettings, receivers and services are created in onCreate, so onCreate must run before
    // any binder method or driver callback uses them.
    public ScanService() {
        super();
        drivers = new Drivers();
        callbackList = new RemoteCallbackList<IScanServiceCallback> ();
        polling = new AtomicBoolean(false);
        Debug.debug(TAG, "ScanService() constructor");

        thisScanServiceInstance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
    	Debug.debug(TAG, "onBind(" + intent + ")");
        
        // Only an intent naming exactly this class is accepted. An implicit intent has a null
        // component, so eq(null, name) is false and the bind fails with a RuntimeException.
        if (!eq(intent.getComponent(), new ComponentName(this, getClass()))) {
            throw new RuntimeException("unknown Intent " + intent);
        }
        
        return mBinder;
    }
    
    void pollDriversAndReceivers() {
        Debug.debug(TAG, "pollDriversAndReceivers()");
        // The compare-and-set lets only one caller at a time start a poll. Package broadcasts,
        // onStartCommand calls and setCallback calls that arrive while binding is in progress
        // return here and do not queue a second poll.
        if (!polling.compareAndSet(false, true)) {
            Debug.debug(TAG, "Already polling");
            return;
        }
        polling.set(true);
        
        // Connect to all driver services. This can take a long time, so we do it asynchronously.
        services.bindAllServices("com.fenrozo.epx.scanning.intent.action.BIND_DRIVER_SERVICE", driverServiceConnectionCreator);
        // Rebuilds the static receiver table from the package manager on every poll, so receivers
        // from newly installed packages appear.
        receivers.registerStaticReceivers(this);
    }

    /**
     * Initialize persistent settings for service-level parameters: DEFAULT_SCANNER and SCANNERS.
     */
    void initServiceSettings() {
        // The cache is tagged with TAG, so its stored values sit apart from the per-scanner
        // caches, which are tagged with the scanner ID in hex.
        serviceSettings = new PersistentSettingCache(this, TAG);
        // DEFAULT_SCANNER starts at 0L unless a stored value exists. It is software-only, so no
        // driver can override it.
        serviceSettings.initSetting(Constants.SCAN_SERVICE, Settings.DEFAULT_SCANNER, 0L, FLAG_SOFTWARE_SUPPORTED | FLAG_SOFTWARE_ONLY | SettingInfo.FLAG_SUPPORTED | SettingInfo.FLAG_PERSISTENT);
        // SCANNERS is marked FLAG_DONT_STORE, so initSetting drops any stored copy. It starts as
        // null, and get2 answers an empty list until updateScanners fills it.
        serviceSettings.initSetting(Constants.SCAN_SERVICE, Constants.SCANNERS, null, FLAG_DONT_STORE | FLAG_SOFTWARE_SUPPORTED | FLAG_SOFTWARE_ONLY | SettingInfo.FLAG_SUPPORTED | SettingInfo.FLAG_READONLY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        Debug.debug(TAG, "onCreate");

        // The default beep URIs need the package name, so they are filled here and not in static
        // initializers. Scanner.initSettings reads them, and scanners are only created after
        // binding, which starts further down in this method.
        DEFAULT_SUCCESS_BEEP_URI = String.format(DEFAULT_SUCCESS_BEEP_URI_TEMPLATE, getPackageName());
        DEFAULT_FAILURE_BEEP_URI = String.format(DEFAULT_FAILURE_BEEP_URI_TEMPLATE, getPackageName());
        
        // The stub wrapped as IScanService. syncScannerSettings calls set through it so that
        // pushed values go through the full set2 routing, including the beep and keyboard wedge
        // handling, rather than straight to the driver.
        mScanService = IScanService.Stub.asInterface(this.mBinder);
        
		// The order matters: the service settings and the receiver table must exist before
		// polling, and the Services callback must be set before bindAllServices runs, or
		// finished() would have no listener and polling would stay true.
		initServiceSettings();
		receivers = new Receivers();
		services = new Services(this, USE_STICKY_BINDER, TAG);
		services.setCallback(mServicesCallback);
        pollDriversAndReceivers();
        
		/** Start the service. */
        startService(new Intent(this, ScanService.class));

        // Watch for package changes, so we can see new drivers as they show up.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package: data URIs, and a filter with actions but no data
        // scheme does not match intents that carry data, so without this scheme the receiver would
        // never fire.
        filter.addDataScheme("package");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Debug.verbose(TAG, "onReceive(" + intent + ")");
                // Any added, changed or replaced package triggers a full re-poll of drivers and
                // static receivers, so a driver or receiver in that package is picked up.
                pollDriversAndReceivers();
            }
        };
        this.registerReceiver(mBroadcastReceiver, filter);
    }
    
    @Override
    public void onRebind(Intent intent){
    	Debug.debug(TAG, "onRebind " + intent);
    	super.onRebind(intent);
    }
    @Override
    public void onTaskRemoved(Intent intent){
    	Debug.debug(TAG, "onTaskRemoved " + intent);
    	super.onTaskRemoved(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Debug.debug(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.debug(TAG, "onStartCommand " + intent + " " + flags + " " + startId);
        // Each start command re-polls and then returns the base class result unchanged.
        pollDriversAndReceivers();
        return super.onStartCommand(intent, flags, startId);
    }

    /** Remove all listeners and unbind from all services. */
    private void unbind() {
        // Client callbacks are killed first, so no further notifications go out while the driver
        // connections are being torn down.
        callbackList.kill();
        services.unbindAllServices();
    }
    @Override
    public boolean onUnbind(Intent intent){
    	Debug.debug(TAG, "onUnbind " + intent);
    	return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Debug.debug(TAG, "onDestroy");
        // Unbinding runs before the package receiver is removed, and nothing here clears the
        // static instance that MyBroadcaster reads.
        unbind();
        this.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Callback class to handle callbacks from scan drivers. Since we have many
     * drivers, each with its own set of scanners, we use a MyScanCallback for
     * each driver. That keeps track of a Driver object, so we can find out which
     * driver is sending events. Each driver can manage one or more scanners.
     */
    private class MyScanCallback extends IScanDriverCallback.Stub {
        /**
         * The Driver that owns this callback. Each Driver creates exactly one in its constructor,
         * and scanner lookups below still go through the global scanner map by ID.
         */
        Drivers.Driver driver;

        public MyScanCallback(Drivers.Driver driver) {
            super();
            this.driver = driver;
        }

        @Override
        public void onScanStatus(long scannerId, Intent intent) {
            // The lookup uses the global map, so a status for a scanner ID that was never added,
            // or was already removed, is logged and dropped.
            Scanner scanner = drivers.getScanner(scannerId);
            
            Debug.debug(TAG, "received onScanStatus(" + scannerId + ", " + intent + ")");
           
            if (scanner == null) {
                Log.e(TAG, "Unknown scannerId " + scannerId);
                return;
            }

            // Any status from the driver cancels a pending software timeout. Without this, a scan
            // that ended with a barcode could later be reported as failed by DelayedStop.
            scanner.cancelDelayedStop();
            String action = intent.getAction();
            
            Debug.debug(TAG, "received onScanStatus(" + intent + ")");
            
            // A driver failure is not forwarded as is: cancelScan_internal(false, true) plays the
            // failure beep and sends its own new SCAN_FAILED intent without telling the driver to
            // stop.
            if ("com.fenrozo.epx.scanning.intent.action.SCAN_FAILED".equals(action)) {
                Debug.debug(TAG, "scan failed");
                scanner.cancelScan_internal(false, true);
                return;
            } else if ("com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED".equals(action)) {
            	scanner.playSoftwareBeepIfEnabled(SettingGroups.BEEP_SUCCESS);
            	if(scanner.allSettings.isTrue(SettingGroups.VIBRATE_SUCCESS, Settings.ENABLE)){
            		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            		// Vibrates for 88 milliseconds, and only when the VIBRATE_SUCCESS group's
            		// ENABLE setting is true. initSettings sets it to true by default.
            		if(v!= null)v.vibrate(88);
            	}
            }
            
            // Every forwarded status carries the keyboard wedge prefix and suffix, with "" as the
            // fallback for each. The cached defaults from updateKeyboardWedgeSettings are "" and
            // "\n" unless values were stored earlier.
            String prefix = (String) scanner.allSettings.getValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, "");
            String suffix = (String) scanner.allSettings.getValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX, "");
            intent.putExtra("com.fenrozo.epx.scanning.intent.extra.PREFIX", prefix);
            intent.putExtra("com.fenrozo.epx.scanning.intent.extra.SUFFIX", suffix);

            // The outer sendScanStatus adds the scanner ID and ScannerInfo extras before fanning
            // the intent out to clients and receivers.
            sendScanStatus(scannerId, intent);
        }

        /**
         * Called when a scanner becomes available or goes away.
         * 
         * @param pscannerInfo
         * @param available
         */
        @Override
        public void onScannerReady(ParcelableObject pscannerInfo, boolean available) throws RemoteException {
        	// The parcel must wrap a ScannerInfoImpl, or the cast throws back to the caller. This
        	// path is used by drivers and also by this service's own connect and disconnect
        	// handlers.
        	ScannerInfoImpl scannerInfo = (ScannerInfoImpl) pscannerInfo.getObject();
            Debug.debug(TAG, "Received onScannerReady(" + scannerInfo + ", " + available + ")");
            long scannerId = scannerInfo.getId();
            
            // A scanner that reports ready again keeps its existing Scanner object, but its
            // settings are fully resynced, because syncScannerSettings starts by clearing the
            // cache.
            if (available) {
            	
                // Add this scanner.
                Scanner scanner = drivers.getScanner(scannerId);
                
                if (scanner == null) {
                
                 // The scanner is registered before its settings are read. If the sync then fails,
                 // the available flag flips and the same scanner is removed again just below.
                 scanner = drivers.addScanner(driver, scannerInfo);
                    
                }
                // Read or initialize all settings for the scanner.
                if (available && !scanner.syncScannerSettings()) {
                    available = false;
                }

            }

          
            // Removal also covers a failed sync. updateScanners then republishes the full list
            // unless a poll is still binding.
            if (!available) {

            	drivers.removeScanner(scannerId);
            }

            updateScanners();
        }

        /**
         * Required for exposing settings to apps.
         * 
         * @param scannerId
         * @param pnewSettings
         * @throws RemoteException
         */
        @Override
        public void onSettingsChanged(long scannerId, ParcelableObject pnewSettings) throws RemoteException {
        	// The whole body is guarded so that a bad parcel or cast is logged and never thrown
        	// back to the driver. A null parcel gives a null list, which the catch below logs.
        	try{
        		Scanner scanner = drivers.getScanner(scannerId);
        		Object newSettings;

        		if(pnewSettings != null)
    				newSettings = pnewSettings.getObject();
        		
        		else newSettings = null;
                Debug.debug(TAG, "received onSettingsChanged(" + scannerId + ", " + newSettings + ")");

        		if (scanner == null) {
        			Log.e(TAG, "onSettingsChanged: Unknown scannerId " + scannerId);
        			return;
        		}


        		ArrayList<SettingParcel> settinglist = (ArrayList<SettingParcel>)newSettings;
        		for (SettingParcel p : settinglist) {
        			SettingAndValue v = new SettingAndValue(p);
        			SettingGroup group = v.group;

                    Setting setting = v.setting;

                    Debug.debug(TAG, "onSettingsChanged: " + v);
                    // setValue only updates settings the cache already holds and also writes them
                    // to persistent storage. A setting the scanner never reported during sync is
                    // logged and dropped.
                    scanner.allSettings.setValue(group, setting, v.getValue());
        		}


        		// Clients receive the driver's original parcel, so its flags are not passed
        		// through exportFlags.
        		for (IScanServiceCallback c : getCallbacks()) {
        			Debug.debug(TAG, "Calling " + c + ".onSettingsChanged(" + settinglist.size() + ")");
        			try {
        				c.onSettingsChanged(scannerId, pnewSettings);
        			} catch (Exception e) {
        				Log.e(TAG, "Exception in c.onSettingsChanged():", e);
        			}
        		}

        	}catch(Exception e){
        		Log.e(TAG, "Exception in onSettingsChanged:", e);
        	}
        }
    }

    /**
     * Keep track of each scanner and its associated driver.
     */
    class Scanner {
        /** Save the scannerInfo from the driver. */
        ScannerInfoImpl scannerInfo;
        /**
         * The driver's scanner ID, used as the key in both scanner maps and in every call to the
         * driver. addScanner assigns it again after construction.
         */
        long mScannerId;
        /** Driver associated with this Scanner. */
        Drivers.Driver driver;
        /**
         * The pending software timeout task, if any. setDelayedStop replaces it and
         * cancelDelayedStop clears it.
         */
        private DelayedStop mDelayedStop;

		/**
		 * Per-scanner settings whose persistent copy is keyed by the scanner ID in hex: for
		 * example, ID 255 gives the tag "ff" and ID -255 gives "-ff". Stored values therefore
		 * follow the scanner ID across reconnects.
		 */
		private PersistentSettingCache allSettings;


        public Scanner(ScannerInfoImpl scannerInfo) {
            super();
            this.scannerInfo = scannerInfo;
            mScannerId = scannerInfo.getId();
            allSettings = new ScanService.PersistentSettingCache(ScanService.this, Long.toString(mScannerId, 16));
        }

        /**
         * Send a barcode or scan status intent to our clients.
         * 
         * @param intent
         */
        public void sendScanStatus(Intent intent) {
            // Clients bound through setCallback get every status first. The loop over getCallbacks
            // catches errors per client, so one failing client does not block the others.
            for (IScanServiceCallback c : getCallbacks()) {
                Debug.debug(TAG, String.format("Calling %s.onScanStatus(0x%X, %s)", c, mScannerId, intent));
                try {
                    c.onScanStatus(mScannerId, intent);
                } catch (Exception e) {

                    Log.e(TAG, "Exception calling onScanStatus:", e);
                }
            }

            // Send a broadcast/start activity if indicated by our scan receiver
            // settings, which have been set by calls to set(RECEIVERS/whatever).
            for (Receivers.MyScanReceiver r : receivers.getMyScanReceivers()) {
                ScanReceiver receiver = r.scanReceiver;
                // Receiver enablement lives in this scanner's own RECEIVERS group, so a receiver
                // enabled for one scanner gets nothing from another scanner.
                boolean enabled = allSettings.isTrue(SettingGroups.RECEIVERS, receiver);
                Debug.verbose(TAG, "Is receiver " + r + " enabled? " + enabled);
                if (!enabled) {
                    continue;
                }
                // The same Intent object goes to every enabled receiver in name order.
                // MyScanReceiver.sendScanStatus sets its selector on it, so each call overwrites
                // the selector set by the previous one.
                r.sendScanStatus(mScannerId, intent);
            }
        }

        @Override
        public String toString() {
            return scannerInfo.toString();
        }

        /**
         * Get all the scanner's settings and store them in allSettings.
         * 
         * @return true on success
         */
        private synchronized boolean syncScannerSettings() {
            // Rebuilds the cache from defaults, registers the driver's custom objects, reads or
            // probes the driver's settings, merges them with the scanner-supported flag, pushes
            // stored values back, and adds the software fallbacks in finishSettings. It returns
            // false only on ERROR_NO_SCANNER during probing or on an unexpected exception.
            Debug.debug(TAG, String.format("Synchronizing %s settings", scannerInfo));
            // initSettings deletes all cached settings first, so each resync starts from the
            // software defaults plus any stored values.
            initSettings();
            try {
			    // Driver-defined customizable objects are registered with CustomizableImpl before
			    // the settings list is read. A failure to add one object is ignored, and a failure
			    // of the whole fetch is logged while the sync goes on.
			    ArrayList<Customizable> customObjects = (ArrayList<Customizable>)this.get(SettingGroups.SCANNER, Constants.CUSTOM_OBJECTS);
			    Debug.debug(TAG, "Get CUSTOM_OBJECTS from " + this + " returns list of size " + customObjects.size());

			    for (Customizable c : customObjects) {
                    Debug.verbose(TAG, "Got object " + c + " from " + this);
                    try {
                        CustomizableImpl.add(c);
                    } catch (Exception e) {
                        // Probably a duplicate.
                    }
                }
			}catch (Exception e) {
				Log.e(TAG, "Exception on SCANNER/CUSTOM_OBJECTS", e);
			}
            
            try {
                ArrayList<SettingParcel> settinglist;
				try {
					// If the driver answers with a ScanError or anything that is not a list, the
					// cast or size() call throws and control falls into the probing path below.
					settinglist = (ArrayList<SettingParcel>)this.get(SettingGroups.SCANNER, Constants.ALL_SETTINGS);
	                Debug.debug(TAG, "ALL_SETTINGS returns list of size " + settinglist.size());
				} catch (Exception e) {
					Debug.debug(TAG, "Get ALL_SETTINGS from driver failed; querying...");
					settinglist = new ArrayList<SettingParcel>();
					// Probing asks for every group and setting pair. With 10 groups and 40
					// settings, that is up to 400 get calls plus one set for each readable value,
					// all on the calling thread.
					for (SettingGroup group : Utilities.getAllSettingGroups()) {
						for (Setting setting : Utilities.getAllSettings()) {
							if (setting == Constants.ALL_SETTINGS) {
								continue;
							}
							if (isMeta(setting)) {
								continue;
							}

							Object value;
							try {
								value = this.get(group, setting);
								if (value instanceof ScanError) {
									// ERROR_NO_SCANNER, which Driver.get also returns on a
									// RemoteException, ends the whole sync with false. Any other
									// error just skips that pair.
									if (ScanErrors.ERROR_NO_SCANNER.equals(value)) {
										Log.e(TAG, "syncScannerSettings(): " + value);	
										return false;
									}
									continue;
								}
							} catch (Exception e2) {
								continue;
							}
							
							// Mark the setting read-only if the driver rejects its own value.
							int flags = SettingInfo.FLAG_SUPPORTED;
							// Besides testing whether the value can be written, this sends a real
							// set to the driver with the value just read.
							if(this.set(group.getId(), setting.getId(), new ParcelableObject(value)) != Constants.SUCCESS.getId()){
								flags |= SettingInfo.FLAG_READONLY;
							}
							
							SettingParcel p =new SettingParcel(group, setting, value, flags);
							Debug.verbose(TAG, "Adding setting " + p);
							settinglist.add(p);
						}
					}
					Debug.debug(TAG, "Built ALL_SETTINGS list of size " + settinglist.size());
				}

                // Create SettingAndValue for all the scanner's settings.
                for (SettingParcel p : settinglist) {
                    SettingAndValue v;
                    try {
                        // A parcel that cannot be turned into a SettingAndValue is logged and
                        // skipped, and the rest of the list is still merged.
                        v = new SettingAndValue(p);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in syncScannerSettings():", e);
                        continue;
                    }

                    Debug.verbose(TAG, "Got setting " + v + " from " + this);
                    if (isMeta(v)) {
                        Debug.verbose(TAG, "Skipping meta-setting " + v);
                        continue;
                    }

                    // A software-only setting can't be overridden by the scanner.
                    SettingAndValue oldValue = allSettings.get(v.group, v.setting);
                    // For example, the BEEP_SUCCESS and BEEP_FAIL URI settings from initSettings
                    // carry FLAG_SOFTWARE_ONLY, so a URI reported by the driver for either group
                    // is dropped here.
                    if (oldValue != null && oldValue.hasFlag(FLAG_SOFTWARE_ONLY)) {
                        Log.e(TAG, "Scanner cannot override software-only setting " + oldValue);
                        continue;
                    }

                    // Once this flag is set, isSoftwareImplemented is false for the setting, so
                    // later gets and sets go to the driver instead of the cache.
                    v.addFlags(FLAG_SCANNER_SUPPORTED);
                    allSettings.put(v);

                    // Stays true unless a stored value was pushed to the scanner successfully. In
                    // that case the stored value, not the scanner's, ends up in the cache.
                    boolean settingLocallyAgain = true;

                    // Push our stored value to the scanner unless it is persistent or read-only.
                    if (!v.hasAnyFlag(SettingInfo.FLAG_PERSISTENT | SettingInfo.FLAG_READONLY)) {
                    	// With no stored value, getPersistentValue returns the null default, so on
                    	// a first sync the scanner's own value is kept.
                    	Object persistentValue = allSettings.getPersistentValue(v.group, v.setting, null); 
                        if (persistentValue != null) {
                        	Debug.verbose(TAG, "Pushing our persistent value " + persistentValue + " to the scanner.");
                        	// Going through mScanService runs the full set2 routing, which stores
                        	// the value only if it succeeds; the success branch then stores it
                        	// again.
                        	long err = mScanService.set(mScannerId, v.group.getId(), v.setting.getId(), new ParcelableObject(persistentValue));
                        	if (err == Constants.SUCCESS.getId()) {
                                allSettings.setValue(v.group, v.setting, persistentValue);
                                settingLocallyAgain = false;
                            } else {
                                Log.e(TAG, String.format("Could not push our value for %s/%s to the scanner.", v.group, v.setting));
                            }
                        }
                    }
                    if (settingLocallyAgain) {
                        Debug.verbose(TAG, "Using the scanner's value.");
                        allSettings.setValue(v.group, v.setting, v.getValue());
                    }

                    if (oldValue != null && oldValue.hasFlag(FLAG_SOFTWARE_SUPPORTED)) {
                        Debug.debug(TAG, "Software setting " + oldValue + " replaced by scanner setting " + v);
                    }
                }
                // finishSettings must follow the merge, because it decides the beep and timeout
                // fallbacks from the scanner-supported flags set above.
                finishSettings();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception in syncScannerSettings()", e);
            	return false;
            }
        }

        /**
         * All settings requests are forwarded to corresponding driver.
         * 
         * @param group
         * @param setting
         * @return
         */
        private Object get(SettingGroup group, Setting setting) {
            // Driver.get turns a RemoteException into ERROR_NO_SCANNER. Any other exception from
            // the driver call propagates to the caller.
            return driver.get(mScannerId, group, setting);
        }

        /**
         * Calls a driver's set method.
         * 
         * @param groupId
         * @param settingId
         * @param value
         * @return
         */
        private long set(long groupId, long settingId, ParcelableObject value) {
            // Driver.set returns the driver's numeric status, or the ERROR_NO_SCANNER id on a
            // RemoteException.
            return driver.set(mScannerId, groupId, settingId, value);
        }

        /**
         * Stop the current scan in progress.
         * 
         * @param stop
         *            if true, explicitly stop via a call to the setting
         *            Settings.START_SCAN via a call to set()
         * @param failed
         *            if true, report a failed scan with a beep.
         * @return
         */
        private synchronized com.fenrozo.epx.scanning.internal.Status cancelScan_internal(boolean stop,
                boolean failed) {
            // Three callers use this. The software timeout passes (true, true): it sends a stop,
            // beeps failure and reports SCAN_FAILED even if the stop was rejected. A client stop
            // passes (true, false): SCAN_STOPPED is sent only when the driver accepted the stop. A
            // driver failure passes (false, true): no stop is sent.
            Debug.debug(TAG, String.format("cancelScan_internal(stop %s, failed %s)", stop, failed));
            cancelDelayedStop();

            com.fenrozo.epx.scanning.internal.Status result = Constants.SUCCESS;

            if (stop) {
                // The stop is a START_SCAN=false write straight to the driver, bypassing set2, and
                // its numeric result becomes the returned Status.
                result = Utilities.getStatus(this.set(SettingGroups.SCANNER.getId(), Settings.START_SCAN.getId(), new ParcelableObject(false)));
            }

            if (failed) {
                playSoftwareBeepIfEnabled(SettingGroups.BEEP_FAIL);
                final Intent intent = new Intent();
                intent.setAction("com.fenrozo.epx.scanning.intent.action.SCAN_FAILED");
                sendScanStatus(intent);
            } else if (stop && result == Constants.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction("com.fenrozo.epx.scanning.intent.action.SCAN_STOPPED");
                sendScanStatus(intent);
            }
            return result;
        }

        /**
         * Populate some persistent defaults.
         */
        private void initSettings() {
            Debug.debug(TAG, "initSettings()");

            // Start clean.
            allSettings.deleteAllSettings();

            // Use the default beeps. These can be overridden by the user
            // if they choose.
            allSettings.initSetting(SettingGroups.BEEP_SUCCESS, Settings.URI, DEFAULT_SUCCESS_BEEP_URI, FLAG_SOFTWARE_SUPPORTED | FLAG_SOFTWARE_ONLY | SettingInfo.FLAG_PERSISTENT | SettingInfo.FLAG_HIDDEN);
            // The beep URIs are software-only and hidden, so drivers cannot replace them and
            // clients see them only by asking directly. Stored values from earlier runs override
            // the defaults through initSetting.
            allSettings.initSetting(SettingGroups.BEEP_FAIL, Settings.URI, DEFAULT_FAILURE_BEEP_URI, FLAG_SOFTWARE_SUPPORTED | FLAG_SOFTWARE_ONLY | SettingInfo.FLAG_PERSISTENT | SettingInfo.FLAG_HIDDEN);

            // Vibration is enabled by default.
            allSettings.initSetting(SettingGroups.VIBRATE_SUCCESS, Settings.ENABLE, true, FLAG_SOFTWARE_SUPPORTED | FLAG_SOFTWARE_ONLY | SettingInfo.FLAG_PERSISTENT);

            // The keyboard wedge settings depend on the current receiver table, so they are built
            // from it after the beep and vibration defaults.
            updateKeyboardWedgeSettings();
        }

        /**
         * Rebuilt on every receiver change through Receivers.updateScanReceivers.
         * FLAG_SOFTWARE_SUPPORTED is added only while some receiver carries the keyboard wedge
         * flag; without it, isSoftwareImplemented is false for these settings, and get2 answers
         * from the cache or the driver instead.
         */
        void updateKeyboardWedgeSettings() {
            // Can't be set by the scanner. We use scan receiver settings
            // instead. To enable them, add a receiver and enable it in
            // the RECEIVERS group.
            int flags = FLAG_SOFTWARE_ONLY | 2;
            if (isKeyboardWedgeAvailable()) {
            	flags |= FLAG_SOFTWARE_SUPPORTED;
            }

            allSettings.initSetting(SettingGroups.KBD_WEDGE, Settings.PREFIX, "", flags);
            allSettings.initSetting(SettingGroups.KBD_WEDGE, Settings.SUFFIX, "\n", flags);
            // ENABLE is derived from the receivers on every rebuild and marked FLAG_DONT_STORE, so
            // initSetting deletes any stored copy instead of restoring it. The prefix and suffix
            // keep stored values over their "" and "\n" defaults.
            allSettings.initSetting(SettingGroups.KBD_WEDGE, Settings.ENABLE, isKeyboardWedgeEnabled(), flags | FLAG_DONT_STORE);
        }

    	/**
    	 * True when at least one receiver flagged as a keyboard wedge is enabled in this scanner's
    	 * RECEIVERS group. For example, with wedge receivers A (off) and B (on), the loop stops at
    	 * B and returns true.
    	 */
    	boolean isKeyboardWedgeEnabled() {
            boolean enabled = false;
            for (ScanReceiver receiver : receivers.getScanReceivers()) {
            	if ((receiver.getReceiverFlags() & ScanReceiver.FLAG_KEYBOARD_WEDGE) == 0) {
            		continue;
            	}
            	if (allSettings.getBooleanValue(SettingGroups.RECEIVERS, receiver, false)) {
            		enabled = true;
            		break;
            	}
            }
            return enabled;
    	}
        /**
         * When the driver reported ENABLE for this beep group, a software USE_HARDWARE_BEEP
         * defaulting to true is added, using ENABLE's flags with scanner-supported removed and
         * software bits added. For example, FLAG_SUPPORTED|FLAG_SCANNER_SUPPORTED becomes
         * FLAG_SUPPORTED|FLAG_SOFTWARE_SUPPORTED|FLAG_SOFTWARE_ONLY. Otherwise ENABLE itself
         * becomes a persistent software setting defaulting to true.
         */
        private void finishHardwareBeep(SettingGroup group) {
            SettingAndValue v = allSettings.get(group, Settings.ENABLE);
            if (v != null && v.hasFlag(FLAG_SCANNER_SUPPORTED)) {
                Debug.debug(TAG, "Scanner supports hardware " + group);
                int flags = v.getFlags();
                flags |= FLAG_SOFTWARE_SUPPORTED | FLAG_SOFTWARE_ONLY;
                flags &= ~FLAG_SCANNER_SUPPORTED;
                allSettings.initSetting(group, Settings.USE_HARDWARE_BEEP, true, flags);
            } else {
                Debug.debug(TAG, "Scanner does not support hardware " + group);
                allSettings.initSetting(group, Settings.ENABLE, true, FLAG_SOFTWARE_SUPPORTED | SettingInfo.FLAG_PERSISTENT);
            }
        }

        /**
         * Adjust all settings that aren't specified by the driver or user:
         * the beeps, the scan timeout and the scan receivers.
         */
        private void finishSettings() {
            Debug.debug(TAG, "finishSettings()");
            finishHardwareBeep(SettingGroups.BEEP_SUCCESS);
            finishHardwareBeep(SettingGroups.BEEP_FAIL);

            // A timeout reported by the driver, which carries the scanner-supported flag, leaves
            // the scanner to time out on its own. Only a missing or software-only timeout triggers
            // the fallback below.
            SettingAndValue oldValue = allSettings.get(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT);

            // Provide a software scan timeout if the scanner lacks one and accepts START_SCAN.
            if (oldValue == null || !oldValue.hasFlag(FLAG_SCANNER_SUPPORTED)) {
                // The probe is a real stop request sent to the driver. Only if the driver accepts
                // it does the service add a persistent software SCAN_TIMEOUT of 5000 ms, which
                // set2 later uses to arm DelayedStop.
                if (this.set(SettingGroups.SCANNER.getId(), Settings.START_SCAN.getId(), new ParcelableObject(false)) == Constants.SUCCESS.getId()) {
                    allSettings.initSetting(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT, 5000, FLAG_SOFTWARE_SUPPORTED | SettingInfo.FLAG_PERSISTENT);
                }
            }
            
            // The receiver settings are added last, after the scan timeout check.
            updateScanReceivers();
        }

        void updateScanReceivers() {
            // A set copy of the current receivers, used for the membership test when stale entries
            // are pruned.
            HashSet<ScanReceiver> newreceivers = new HashSet<ScanReceiver>(receivers.getScanReceivers());

            int flags = FLAG_SOFTWARE_SUPPORTED | SettingInfo.FLAG_PERSISTENT | SettingInfo.FLAG_HIDDEN;
            for (Setting r : newreceivers) {
                Debug.verbose(TAG, "Adding receiver " + r);
                // Each receiver becomes a hidden, persistent RECEIVERS child defaulting to false.
                // initSetting restores a stored value, so a receiver that keeps its ID gets back
                // its previous enabled state.
                allSettings.initSetting(SettingGroups.RECEIVERS, r, false, flags);
            }
            // Delete any receiver settings that are no longer present.
            for (Setting r : allSettings.getAllChildren(SettingGroups.RECEIVERS)) {
                if (!newreceivers.contains(r)) {
                    Debug.verbose(TAG, "Removing receiver " + r);
                    // PersistentSettingCache.delete also removes the stored value, so a receiver
                    // missing from the table at this moment loses its saved enabled state for this
                    // scanner.
                    allSettings.delete(SettingGroups.RECEIVERS, r);
                }
            }
        }

        /**
         * Cancel the pending delayed stop of the current scan, if any.
         */
        private void cancelDelayedStop() {
            Debug.verbose(TAG, "cancelDelayedStop");
            // The field is cleared before cancelling, so a second call finds nothing to cancel.
            // AsyncTask.cancel(true) interrupts the sleep, and a cancelled task runs onCancelled
            // instead of onPostExecute, so a cancelled stop never reaches cancelScan_internal.
            DelayedStop ds = this.mDelayedStop;
            this.mDelayedStop = null;
            Debug.verbose(TAG, "ds is " + ds);
            if (ds != null) {
                Debug.verbose(TAG, "ds.cancel(true)");
                ds.cancel(true);
            }
        }

        /**
         * Stop the scan after the given number of milliseconds, in the
         * background so we don't block the calling app.
         * 
         * @param timeout
         */
        void setDelayedStop(int timeout) {
            // This replaces the field without cancelling the old task. set2 calls
            // cancelDelayedStop just before calling this method. The timeout is in milliseconds
            // and is passed straight to Thread.sleep.
            mDelayedStop = new DelayedStop();
            mDelayedStop.execute(timeout);
            Debug.verbose(TAG, "new DelayedStop " + mDelayedStop);
        }

        /**
         * Background task that stops the scan when the scan
         * duration expires.
         */
        private class DelayedStop extends AsyncTask<Integer, Void, Void> {
            @Override
            protected Void doInBackground(Integer... params) {
                try {
                    // An interrupt only ends the sleep early. Whether the stop then runs depends
                    // on whether the task was cancelled, not on the interrupt.
                    Thread.sleep(params[0]);
                } catch (InterruptedException e) {
                    Debug.debug(TAG, "DelayedStop.doInBackground() interrupted");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Debug.debug(TAG, "DelayedStop.onPostExecute()");
                // Runs on the main thread after the full timeout. It reports the scan as failed,
                // with a stop request, the failure beep and SCAN_FAILED.
                cancelScan_internal(true, true);
            }
        }

        /**
         * Play the software beep of the group if it is enabled and not
         * handled by the scanner. Users can change the associated
         * sound via the group's URI setting.
         * 
         * @param group
         */
        private void playSoftwareBeepIfEnabled(SettingGroup group) {
            // The beep plays when the group's ENABLE is true and USE_HARDWARE_BEEP is false or
            // absent. With hardware beep support, USE_HARDWARE_BEEP defaults to true, so only the
            // scanner beeps. Without it, the service beeps whenever ENABLE is true.
            if (allSettings.isSoftwareBeepEnabled(group)) {
                String uri = (String) allSettings.getValue(group, Settings.URI, null);

                if (uri == null) {
                    Log.e(TAG, group + " URI is null");
                } else {
                    // Each beep gets its own player and thread, so overlapping scans can play
                    // overlapping beeps.
                    final BeepPlayer beepPlayer = new BeepPlayer(uri, getBaseContext());
                    Debug.debug(TAG, "Playing software beep " + uri);
                    beepPlayer.execute();
                }
            }
        }
    }

    private Services.Callback mServicesCallback = new Services.Callback() {
        @Override
        public void finished() {
            // This is the only place polling is cleared, so the scanner list published right after
            // it is the first one since the poll began.
            Debug.debug(TAG, "Finished connecting to drivers");
            polling.set(false);
            updateScanners();
        }
    };

    private Services.ServiceConnectionCreator driverServiceConnectionCreator = new Services.ServiceConnectionCreator() {
        @Override
        public ServiceConnection newConnection() {
            // A new connection object is made for each driver service bound, so each driver's
            // connect and disconnect events stay separate.
            return new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    Debug.debug(TAG, "onServiceConnected: " + name.flattenToShortString());
                    IScanDriver service = IScanDriver.Stub.asInterface(binder);
                    // The Driver constructor registers itself in both name and ID maps and creates
                    // its MyScanCallback.
                    Drivers.Driver driver = drivers.new Driver(name, service);

                    try {
                        Debug.debug(TAG, name + " setCallback " + driver.callback);
                        // The callback is installed before the scanner query, so events for
                        // scanners the driver reports are not lost while they are being added.
                        service.setCallback(driver.callback);

                        Debug.debug(TAG, "Getting SCANNERS from driver");
                        // Scanner ID 0 with the SCAN_SERVICE group asks the driver for its own
                        // scanner list.
                        Object scannerList = driver.get(0L, Constants.SCAN_SERVICE, Constants.SCANNERS);
                        
                        if (scannerList instanceof ScanError) {
                            Log.e(TAG, "ScanError in onServiceConnected: " + scannerList);
                            return;
                        }
                        for (ScannerInfoImpl scannerInfo : (List<ScannerInfoImpl>)scannerList) {
                            Debug.debug(TAG, "Got scanner " + scannerInfo + " from driver");
                            // Each scanner goes through the same onScannerReady path a driver
                            // would use, so its settings sync runs here, synchronously, on the
                            // connection callback.
                            driver.callback.onScannerReady(new ParcelableObject(scannerInfo), true);
                        }
                        // While the poll is still binding, this returns without publishing. The
                        // finished() callback then publishes the complete list.
                        updateScanners();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in onServiceConnected:", e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    String shortName = name.flattenToShortString();
                    Debug.debug(TAG, "onServiceDisconnected: " + shortName);
                    // getScanners returns a copy, because reporting each scanner as unavailable
                    // removes it from the driver's own map during the loop.
                    for (Scanner scanner : drivers.getScanners(name)) {
                        try {
                            scanner.driver.callback.onScannerReady(new ParcelableObject(scanner.scannerInfo), false);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Exception in onServiceDisconnected", e);
                        }
                    }

                    // The driver's name entry and any scanners still tied to its ID are dropped
                    // after the scanners have been reported gone.
                    drivers.removeDriver(name);

                    updateScanners();
                }
            };
        }
    };

    /**
     * Keep track of all the scan drivers. Each driver acts as a proxy for
     * settings, in addition to a set of scanners. Driver callbacks arrive on binder threads, so
     * the maps are used under this object's lock and callers get copies of the scanner lists.
     */
    class Drivers {
        /**
         * Internal driver IDs start at 100 and increase by one for each Driver built. They are
         * never reused, even after a driver disconnects.
         */
        int id = 100;
        /**
         * Drivers by component name, used for lookups on disconnect.
         */
        HashMap<ComponentName, Driver> nameToDriver;
        /**
         * Drivers by internal ID. No method shown removes entries from this map.
         */
        HashMap<Integer, Driver> intToDriver;
        /**
         * Every live scanner across all drivers by scanner ID. Every status and settings lookup
         * resolves its scanner here.
         */
        HashMap<Long, Scanner> longToScanner;

        List<Scanner> emptyScannerList;

        public Drivers() {
            nameToDriver = new HashMap<ComponentName, Driver>();
            intToDriver = new HashMap<Integer, Driver>();
            longToScanner = new HashMap<Long, Scanner>();
            emptyScannerList = Collections.unmodifiableList(new ArrayList<Scanner>());
        }

        /**
         * Keep track of scan drivers by ComponentName and by internal ID. We need
         * something to handle callbacks from the driver so we can distinguish them.
         * Each Driver class instance holds its scanners, a ComponentName that
         * identifies the driver, and a MyScanCallback object that handles callbacks.
         */
        class Driver {
            ComponentName name;
            IScanDriver driverInterface;
            /** We assign internal IDs to drivers. */
            int driverId;
            IScanDriverCallback callback;
            HashMap<Long, Scanner> longToScanner;

            /**
             * Rejects a null name or interface, then registers itself in both maps and takes the
             * next ID under the Drivers lock.
             */
            public Driver(ComponentName name, IScanDriver driverInterface) {
                super();
                if (name == null) {
                    throw new RuntimeException("name must not be null");
                }
                if (driverInterface == null) {
                    throw new RuntimeException("driverInterface must not be null");
                }
                longToScanner = new HashMap<Long, Scanner>();
                this.callback = new MyScanCallback(this);
                synchronized (Drivers.this) {
                    nameToDriver.put(name, this);
                    intToDriver.put(id, this);
                    this.name = name;
                    this.driverId = id;
                    this.driverInterface = driverInterface;
                    id++;
                }
            }

            public Object get(long scannerId, SettingGroup group, Setting setting) {
            	try {
					// A RemoteException becomes ERROR_NO_SCANNER, the one error that makes
					// syncScannerSettings give up on the scanner.
					return driverInterface.get(scannerId, group.getId(), setting.getId()).getObject();
				} catch (RemoteException e) {
					return ScanErrors.ERROR_NO_SCANNER;
				}
            }

            private long set(long scannerId, long groupId, long settingId, ParcelableObject value) {
            	try {
					return driverInterface.set(scannerId, groupId, settingId, value);
				} catch (RemoteException e) {
					return ScanErrors.ERROR_NO_SCANNER.getId();
				}
            }

        }

        /**
         * Remove a driver. This gets called by the onServiceDisconnected()
         * handler.
         * 
         * @param name
         */
        synchronized void removeDriver(ComponentName name) {
            // The name entry is removed first, and then any remaining scanners are matched by the
            // driver's internal ID.
            Driver driver = nameToDriver.get(name);
            nameToDriver.remove(name);
            removeScanners(driver.driverId);
        }

        synchronized IScanDriverCallback getCallback(int driverId) {
            Driver driver = intToDriver.get(driverId);
            return driver == null ? null : driver.callback;
        }

        synchronized Driver getDriver(int driverId) {
            return intToDriver.get(driverId);
        }

        /**
         * A scanner whose ID is already present is replaced in both maps. The Scanner's settings
         * cache is created in its constructor.
         */
        synchronized Scanner addScanner(Driver driver, ScannerInfoImpl scannerInfo) {
            long scannerId = scannerInfo.getId();
            Scanner scanner = new Scanner(scannerInfo);
            this.longToScanner.put(scannerId, scanner);
            scanner.mScannerId = scannerId;
            scanner.driver = driver;
            driver.longToScanner.put(scannerId, scanner);
            return scanner;
        }

        synchronized Scanner getScanner(long scannerId) {
            return longToScanner.get(scannerId);
        }

        public synchronized Collection<Scanner> getAllScanners() {
            return new ArrayList<Scanner>(longToScanner.values());
        }

        public synchronized Collection<Scanner> getScanners(ComponentName name) {
            Driver driver = nameToDriver.get(name);
            // A copy, since reporting each scanner unavailable removes it from the driver's map.
            if (driver != null)
                return new ArrayList<Scanner>(driver.longToScanner.values());
            return emptyScannerList;
        }

        synchronized void removeScanner(long scannerId) {
            Scanner scanner = getScanner(scannerId);
            if (scanner != null && scanner.driver != null) {
                scanner.driver.longToScanner.remove(scannerId);
            }

            this.longToScanner.remove(scannerId);
        }

        synchronized void removeScanners(int driverId) {
            ArrayList<Scanner> scannerList = new ArrayList<Scanner>();
            for (Scanner scanner : longToScanner.values()) {
                // Matches are collected first and removed afterwards, since removing from the map
                // while iterating its values would throw ConcurrentModificationException.
                if (scanner.driver.driverId == driverId) {
                    scannerList.add(scanner);
                }
            }
            for (Scanner scanner : scannerList) {
                this.longToScanner.remove(scanner.mScannerId);
            }
        }
    }

    private final IScanService.Stub mBinder = new IScanService.Stub() {
    	
            @Override
            public void setCallback(IScanServiceCallback callback, String key) throws RemoteException {
                Debug.debug(TAG, "setCallback(" + callback + ", \"" + key + "\")");
                // The key is only logged. Every new client also triggers a poll, so a client
                // binding after a driver was installed still sees it.
                callbackList.register(callback);
                pollDriversAndReceivers();
            }

            @Override
            public long set(long scannerId, long groupid, long settingid, ParcelableObject pvalue)  throws RemoteException{
                // This wrapper only logs the request and the resulting status around set2.
                Scanner scanner = drivers.getScanner(scannerId);
                SettingGroup group = Utilities.getSettingGroup(groupid);
                SettingImpl setting = Utilities.getSetting(settingid);
                Object value = pvalue.getObject();
                
                Debug.debug(TAG, String.format("set(%s, %s, %s, %s) begins", scanner, group, setting, value));
    			long r = set2(scannerId, groupid, settingid, pvalue);
                
                StatusImpl result = Utilities.getStatus(r);
    			Debug.debug(TAG, String.format("set(%s, %s, %s, %s) returns %s", scanner, group, setting, value, result));
    			return r;
            }

            // Checks run in a fixed order: unknown group or setting, value type, DEFAULT_SCANNER
            // (which needs no scanner), unknown scanner, beep combination, keyboard wedge,
            // receivers, software-implemented settings, START_SCAN, and finally a pass-through to
            // the driver.
            public long set2(long scannerId, long groupid, long settingid, ParcelableObject pvalue) throws RemoteException{
                Scanner scanner = drivers.getScanner(scannerId);
                SettingGroup group = Utilities.getSettingGroup(groupid);
                Setting setting = Utilities.getSetting(settingid);
                Object value = pvalue.getObject();
                if (group == null) {
                    return  ScanErrors.ERROR_UNKNOWN_GROUP.getId();
                }

                if (setting == null) {
                    return  ScanErrors.ERROR_UNKNOWN_SETTING.getId();
                }

                // Reject type mismatches, e.g. (Setting/Integer, Boolean)
                // START_SCAN also takes an Integer (see below).
                if (!valueMatchesSetting(setting, value)
                        && !(eq(setting, Settings.START_SCAN) && value instanceof Integer)) {
                    Log.e(TAG, setting + " value must be of type " + setting.getType().myClass() + " not " + value.getClass());
                    return  ScanErrors.ERROR_ILLEGAL_VALUE_TYPE.getId();
                }

                // DefaultScanner works whether scannerId is valid or not.
                if (eq(group, Constants.SCAN_SERVICE) && eq(setting, Settings.DEFAULT_SCANNER)) {
                    // Any Long is accepted and stored, whether or not a scanner with that ID
                    // exists.
                    serviceSettings.setValue(Constants.SCAN_SERVICE, Settings.DEFAULT_SCANNER, value);
                    return Constants.SUCCESS.getId();
                }

                if (scanner == null) {
                    Log.e(TAG, "Unknown scannerId " + scannerId);
                    return ScanErrors.ERROR_NO_SCANNER.getId();
                }

                // If either beep setting is a hardware thing, fix the parent
                // beep setting. We implement the combination.
                if (group.equals(SettingGroups.BEEP_SUCCESS) || group.equals(SettingGroups.BEEP_FAIL)) {
                    // This applies only when finishHardwareBeep created the software
                    // USE_HARDWARE_BEEP, that is, when the scanner has a hardware beep. For
                    // example, with ENABLE true, setting USE_HARDWARE_BEEP to false sends
                    // ENABLE=false to the driver and caches USE_HARDWARE_BEEP=false, so the
                    // software beep takes over.
                    if (scanner.allSettings.isSoftwareSupported(group, Settings.USE_HARDWARE_BEEP)) {
                    	boolean hardwareBeepSetting = setting.equals(Settings.USE_HARDWARE_BEEP);
                    	boolean enableSetting = setting.equals(Settings.ENABLE);
                    	if (hardwareBeepSetting || enableSetting) {
                    		boolean driverEnable;
                    		if (hardwareBeepSetting) {
                    			boolean parentEnable = (Boolean) scanner.allSettings.getValue(group, Settings.ENABLE, false /* default */);
                    			boolean subSetting = (Boolean) value;
                    			driverEnable = parentEnable && subSetting;
                    		} else {
                    			// parent setting; check down to child.
                    			boolean child = (Boolean)scanner.allSettings.getValue(group, Settings.USE_HARDWARE_BEEP, false);
                    			boolean parent = (Boolean)value;
                    			driverEnable = parent && child;
                    		}
                    		// The driver always receives ENABLE, whichever of the two settings the
                    		// client changed. Only the setting the client changed is cached, and
                    		// only when the driver accepts.
                    		long result = scanner.set(groupid, Settings.ENABLE.getId(), new ParcelableObject(driverEnable));
                            if (result == Constants.SUCCESS.getId()) {
                                scanner.allSettings.setValue(group, setting, value);
                            }
                    		return result;
                    	}
                    }
                }


                // Set keyboard wedge mode by enabling or disabling every keyboard wedge receiver.
                if (group.equals(SettingGroups.KBD_WEDGE) && 
                		setting.equals(Settings.ENABLE))
                {
                	// Boolean.TRUE equals true after autoboxing, so only a true Boolean enables
                	// the wedge. The type check above already rejects other types.
                	boolean wedgeEnable = eq(value, true);
                	for (ScanReceiver receiver : receivers.getScanReceivers()) {
                		if ((receiver.getReceiverFlags() & ScanReceiver.FLAG_KEYBOARD_WEDGE) == 0 ) {
                			continue;
                		}
                		// Only this scanner's RECEIVERS entries change. Wedge receivers on other
                		// scanners keep their state.
                		scanner.allSettings.setValue(SettingGroups.RECEIVERS, receiver, wedgeEnable);
                	}
                		scanner.allSettings.setValue(group, setting, value);
                    return Constants.SUCCESS.getId();
                } else if (group.equals(SettingGroups.RECEIVERS)) {
                	// Any RECEIVERS write reports success. A receiver the cache does not hold is
                	// logged and dropped inside setValue.
                	scanner.allSettings.setValue(group, setting, value);
                	
                	// Keep the keyboard wedge setting in sync: it is on if any
                	// enabled receiver is a keyboard wedge.
                	boolean enable = scanner.isKeyboardWedgeEnabled();
                    scanner.allSettings.setValue(SettingGroups.KBD_WEDGE, Settings.ENABLE, enable);
                    return Constants.SUCCESS.getId();
                }

                // Software-implemented settings, such as beep URIs, vibration and a software scan
                // timeout, are only cached and never sent to the driver.
                if (scanner.allSettings.isSoftwareImplemented(group, setting)) {
                	// Set it locally.
                    scanner.allSettings.setValue(group, setting, value);
                    return Constants.SUCCESS.getId();
                } else if (group.equals(SettingGroups.SCANNER) && setting.equals(Settings.START_SCAN)) {
                	boolean startscan;
                	if (value instanceof Integer) {
                		// An Integer greater than zero starts a scan. For example, 0 or -1 takes
                		// the stop branch below.
                		startscan = ((Integer)value) > 0L;
                	} else if (value instanceof Boolean) {
                		startscan = (Boolean)value;
                	} else {
                		return  ScanErrors.ERROR_ILLEGAL_VALUE_TYPE.getId();
                	}
                    if (startscan) {
                        // Any previous timeout is cancelled first, so a restarted scan gets a full
                        // new period.
                        scanner.cancelDelayedStop();
                        
                        // The timer is armed only when the timeout is the software one from
                        // finishSettings, using its cached value, or 5000 ms if none is set.
                        if (scanner.allSettings.isSoftwareImplemented(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT)) {
                            int scanPeriod = scanner.allSettings.getIntValue(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT, 5000);
                            scanner.setDelayedStop(scanPeriod);
                        }

                    	// The driver always receives a Boolean, even when the client passed an
                    	// Integer. If the driver rejects the start, the timer just armed is
                    	// cancelled.
                    	long result = scanner.set(groupid, settingid, new ParcelableObject(startscan));                        
                        if (result != Constants.SUCCESS.getId()) {
                            scanner.cancelDelayedStop();
                        }
                        return result;
                    } else {
                        // A stop goes through cancelScan_internal, which cancels the timer, tells
                        // the driver, and sends SCAN_STOPPED only on success.
                        return scanner.cancelScan_internal(true /* stop */, false /* failed */).getId();
                    }
                } else {
                	// The client's parcel is forwarded unchanged, and the cache is updated only
                	// after the driver accepts.
                	long result = scanner.set(groupid, settingid, pvalue);
                    if (result == Constants.SUCCESS.getId()) {
                        scanner.allSettings.setValue(group, setting, value);
                    }
                    return result;
                }
           }

            @Override
            public ParcelableObject get(long scannerId, long groupid, long settingid) throws RemoteException{
                SettingGroup group = Utilities.getSettingGroup(groupid);
                SettingImpl setting = Utilities.getSetting(settingid);
                // Errors are returned as ScanError values inside the parcel rather than thrown, so
                // the caller must check the type of what comes back.
                Object value = get2(scannerId, groupid, settingid);
                if (value instanceof java.util.List<?>) {
                	List<?> list = (List<?>) value;
                	Debug.debug(TAG, String.format("get(%s, %s) returns list of size %d", group, setting, list.size()));
                } else {
                	Debug.debug(TAG, String.format("get(%s, %s) returns %s", group, setting, value));
                }
                return new ParcelableObject(value);
            }

            public Object get2(long scannerId, long groupid, long settingid) throws RemoteException{
                SettingGroup group = Utilities.getSettingGroup(groupid);
                SettingImpl setting = Utilities.getSetting(settingid);

                if (group == null) {
                    return  ScanErrors.ERROR_UNKNOWN_GROUP;
                }

                if (setting == null) {
                    return  ScanErrors.ERROR_UNKNOWN_SETTING;
                }

                // Service-group reads need no scanner. SCANNERS answers an empty list when unset
                // or when the cast fails, and DEFAULT_SCANNER answers 0L when unset. Other
                // SCAN_SERVICE settings fall through to the scanner lookup below.
                if (eq(group, Constants.SCAN_SERVICE)) {
                    if (eq(setting, Constants.SCANNERS)) {
                    	try{
							List<ScannerInfoImpl> scannerList = (List<ScannerInfoImpl>) serviceSettings.getValue(Constants.SCAN_SERVICE, Constants.SCANNERS);
	                        if (scannerList == null) {
	                            return Collections.emptyList();
	                        }
	                        return scannerList;
                    	} catch (Exception e) {
                        	return Collections.emptyList();
                    	}
                    } else if (eq(setting, Settings.DEFAULT_SCANNER)) {
                        return ((Long) serviceSettings.getValue(Constants.SCAN_SERVICE, Settings.DEFAULT_SCANNER, 0L)).longValue();
                    }
                }
                // Custom objects come from the process-wide registry, so any scanner ID, even an
                // unknown one, gets the same list.
                if (group.equals(SettingGroups.SCANNER) && setting.equals(Constants.CUSTOM_OBJECTS)) {
                    return new ArrayList<Customizable>(CustomizableImpl.getAll());
                }
                
                Scanner scanner = drivers.getScanner(scannerId);

                if (scanner == null) {
                    return  ScanErrors.ERROR_NO_SCANNER;
                }

                // We implement this in software.
                if (scanner.allSettings.isSoftwareImplemented(group, setting)) {
                	return scanner.allSettings.getValue(group, setting, null);
                }

                // Use a cached value if we have one.
                Object value = scanner.allSettings.getValue(group, setting, null);
                if (value != null) {
                    return value;
                }

                // Otherwise ask the scanner and cache its answer.
                value = scanner.get(group, setting);
                // Only real values are cached, and only for settings the cache already holds. An
                // error or a null is returned without being stored.
                if (value != null && !(value instanceof ScanError)) {
                    scanner.allSettings.setValue(group, setting, value);
                }
                return value;

            }

            @Override
            public ParcelableObject getCustomizable(long id)  throws RemoteException{
            	return new ParcelableObject(CustomizableImpl.get(id));
            }

            @Override
            public void addScanReceiver(String name, int flags, IScanReceiver receiver) throws RemoteException {
                receivers.addDynamicScanReceiver(name, flags, receiver);
            }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags){
        	// Any exception thrown by the stub methods above, such as a failed cast, is logged and
        	// written into the reply as an IllegalStateException instead of propagating out of the
        	// binder thread.
        	try{    
        		return super.onTransact(code, data, reply, flags);
        	} catch (Exception e) {    
        		Log.e(TAG, "Exception during onTransact: " + e.toString(), e);
        		// The client reads the failure as an exception, not an empty reply of default values.
        		reply.setDataPosition(0);
        		reply.writeException(new IllegalStateException(e.toString()));
        		return true;
        	}
        }
        @Override
		public ParcelableObject getChangesSince(long time, long scannerId) throws RemoteException {
        	// Scanner ID 0 selects the service settings. An unknown scanner yields null, which is
        	// wrapped as is.
        	List<SettingParcel> changes = ScanService.this.getChangesSince(time, scannerId);
        	return new ParcelableObject(changes);
		}
    };
    List<SettingParcel> getChangesSince(SettingCache allSettings, long time){
    	// Each returned parcel has its internal flags rewritten in place to the exported form
    	// before it leaves the service.
    	List<SettingParcel> result = allSettings.getChangesSince(time);
    	for (SettingParcel s : result) {
    		s.flags = exportFlags(s.flags);
    	}
    	return result;
    }
    /**
     * Allow settings retrieval with a "fake" scanner ID of 0 for the
     * service's own settings.
     * 
     * @param time
     * @param scannerId
     * @return
     */
    public List<SettingParcel> getChangesSince(long time,long scannerId) {
        // ID 0 is reserved for the service settings, so a scanner whose driver ID is 0 could not
        // be queried this way.
        if (scannerId == 0L) {
            return getChangesSince(serviceSettings, time);
        } else {
            Scanner scanner = drivers.getScanner(scannerId);
            if (scanner == null) {
                return null;
            }
        	return getChangesSince(scanner.allSettings, time);
        }
    }

    SettingAndValue exportSetting(SettingAndValue v) {
        // The copy is what gets its flags rewritten, so the cached setting keeps its internal
        // flags.
        v = new SettingAndValue(v);
        v.setFlags(exportFlags(v.getFlags()));
        return v;
    }

    // For example, FLAG_SCANNER_SUPPORTED|FLAG_READONLY exports as FLAG_SUPPORTED|FLAG_READONLY. A
    // setting with only FLAG_SOFTWARE_ONLY among the internal bits loses it without gaining
    // FLAG_SUPPORTED.
    int  exportFlags(int flags){
        int flagGroup = FLAG_SCANNER_SUPPORTED | FLAG_SOFTWARE_SUPPORTED;
        if ((flags & flagGroup) != 0) {
            // Supported by the scanner or in software.
            flags |= SettingInfo.FLAG_SUPPORTED;
        }
        // Remove the flags indicating where a setting is implemented.
        flags &= ~(FLAG_SOFTWARE_ONLY | FLAG_SCANNER_SUPPORTED | FLAG_SOFTWARE_SUPPORTED);
        return  flags;

    }

    private static boolean eq(Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, and a null first argument never calls equals.
        if (o1 == o2) {
            return true;
        }
        if (o1 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    /** 
     * Check the validity of get/set method parameters.
     * @param setting
     * @param value
     * @return
     */
    static boolean valueMatchesSetting(Setting setting, Object value) {
        // isInstance is false for null, so a null value fails the type check.
        return setting.getType().myClass().isInstance(value);
    }

    private void sendScanStatus(long scannerId, Intent intent) {
        Debug.debug(TAG, "sendScanStatus(" + scannerId + ", " + intent + ")");
        // A status for a scanner ID that is no longer registered is logged and dropped, with
        // nothing delivered.
        Scanner scanner = drivers.getScanner(scannerId);
        if (scanner == null) {
            Log.e(TAG, "Unknown scannerId " + scannerId);
            return;
        }
        intent.putExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_ID", scannerId);
        intent.putExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_INFO", scanner.scannerInfo);

        scanner.sendScanStatus(intent);
    }

    /** Tell all clients the complete set of scanners currently available. */
    void updateScanners() {
        Debug.verbose(TAG, "updateScanners()");
        // During a poll this does nothing. mServicesCallback.finished() calls it again once
        // binding completes.
        if (polling.get()) {
            Debug.debug(TAG, "updateScanners(): waiting for connect attempts to finish");
            return;
        }

        ArrayList<ScannerInfoImpl> scannerInfos = new ArrayList<ScannerInfoImpl>();
        for (Scanner scanner : drivers.getAllScanners()) {
            Debug.verbose(TAG, "updateScanners() adding " + scanner);
            scannerInfos.add(scanner.scannerInfo);
        }
        // The stored list is what get2 answers for SCANNERS, so later client reads match the last
        // notification.
        serviceSettings.setValue(Constants.SCAN_SERVICE, Constants.SCANNERS, scannerInfos);

        for (IScanServiceCallback c : getCallbacks()) {
            Debug.debug(TAG, "Calling " + c + ".onScannersAvailable(" + scannerInfos.size() + ")");
            try {
                // Each client gets the complete current list, not a change, so an empty list means
                // that no scanners remain.
                c.onScannersAvailable(new ParcelableObject(scannerInfos));
            } catch (Exception e) {
                Log.e(TAG, "Exception in updateScanners():", e);
            }
        }
    }

    // RemoteCallbackList does not allow nested broadcasts, so the broadcast is guarded by this
    // lock and copied out. Callers then call clients outside the broadcast, and callbacks that
    // re-enter the service do not collide with it.
    synchronized List<IScanServiceCallback> getCallbacks() {
        ArrayList<IScanServiceCallback> result = new ArrayList<IScanServiceCallback>();
        int N = callbackList.beginBroadcast();
        for (int i = 0; i < N; i++) {
            result.add(callbackList.getBroadcastItem(i));
        }
        callbackList.finishBroadcast();
        return result;
    }

    /** Support for scan receiver settings, e.g. RECEIVERS/ENABLED. */
    class Receivers {
        /**
         * Receivers found in package manifests and receivers registered over the binder, each
         * keyed by name. The same name can exist in both tables, and getMyScanReceivers returns
         * both.
         */
        private HashMap<String, MyScanReceiver> staticReceivers;
        private HashMap<String, MyScanReceiver> dynamicReceivers;
        /** Notify when clients die. */
        private MyRemoteCallbackList callbackList;

        // Keep track of caller names and persistent IDs.
        private PersistentMap persistent;

        public Receivers() {
            super();
            staticReceivers = new HashMap<String, MyScanReceiver>();
            dynamicReceivers = new HashMap<String, MyScanReceiver>();
            callbackList = new MyRemoteCallbackList();
            persistent = new PersistentMap(ScanService.this, "receiverIds", TAG);
        }

        class MyScanReceiver implements Comparable<MyScanReceiver> {
            private ScanReceiver scanReceiver;

            public IInterface callback;
            public Intent intent;

            /**
             * The ID comes from getId, so a given name keeps one ID. makeScanReceiver reuses a
             * setting already registered under that ID.
             */
            public MyScanReceiver(long id, String name, int type, int receiverFlags) {
            	if (name==null){
            		throw new RuntimeException("Name must not be null");
            	}
                scanReceiver = makeScanReceiver(id, name, type, receiverFlags);
                Debug.verbose(TAG, String.format("new ScanReceiver(%s, 0x%X, 0x%X, 0x%X)", name, type, receiverFlags, id));
            }

            public void sendScanStatus(long scannerId, Intent intent) {
                // Broadcast and activity receivers get the status intent with their own component
                // intent as selector. Callback receivers are called directly. A receiver of any
                // other type is skipped silently.
                if (getReceiverType() == ScanReceiver.TYPE_BROADCAST_RECEIVER) {
                    if (this.intent != null) {
                        intent.setSelector(this.intent);
                        Debug.debug(TAG, "sendBroadcast(" + intent + ")");
                        sendBroadcast(intent);

                    } else {
                        Log.e(TAG, "Broadcast receiver's intent is null");
                    }
                } else if (getReceiverType() == ScanReceiver.TYPE_ACTIVITY) {
                    if (this.intent != null) {
                        intent.setSelector(this.intent);
                        // Starting an activity from a service context requires
                        // FLAG_ACTIVITY_NEW_TASK. setFlags replaces any flags already on the
                        // shared intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Debug.debug(TAG, "startActivity(" + intent + ")");
                        startActivity(intent);

                    } else {
                        Log.e(TAG, "Activity receiver's intent is null");
                    }
                } else if (getReceiverType() == ScanReceiver.TYPE_CALLBACK) {
                    if (callback != null) {
                        // An IScanReceiver gets only the intent, while an IScanServiceCallback
                        // also gets the scanner ID. A callback of any other interface type is
                        // skipped.
                        if (callback instanceof IScanReceiver) {
                        	IScanReceiver c = (IScanReceiver) callback;
                             try {
                                 c.onScanStatus(intent);
                             } catch (Exception e) {
                                 Log.e(TAG, "Exception:", e);
                             }
                        } else if (callback instanceof IScanServiceCallback) {
                            IScanServiceCallback c = (IScanServiceCallback) callback;
                            try {
                                c.onScanStatus(scannerId, intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception:", e);
                            }
                        }
                    } else {
                        Log.e(TAG, "Scan receiver's callback is null");
                    }
                }
            }
            @Override
            public int compareTo(MyScanReceiver another) {
                // Ordering by name is what makes getMyScanReceivers, and therefore dispatch,
                // alphabetical. The comparison is case-sensitive.
                return scanReceiver.getName().compareTo(another.scanReceiver.getName());
            }

            public int getReceiverFlags() {
                return scanReceiver.getReceiverFlags();
            }

            public int getReceiverType() {
                return scanReceiver.getReceiverType();
            }
        }

        /**
         * Remove a dynamic receiver when its client dies.
         */
        class MyRemoteCallbackList extends RemoteCallbackList<IInterface> {
            @Override
            public void onCallbackDied(IInterface callback, Object cookie) {
                Debug.debug(TAG, "Scan receiver \"" + cookie + "\" died");
                removeDynamicScanReceiver((String) cookie);
                updateScanReceivers();
            }
        }

        /**
         * Remove a dynamic receiver. We leave its settings in place in case 
         * it registers again.
         * 
         * @param name
         */
        public void removeDynamicScanReceiver(String name) {
            // The lookup happens outside the lock, while the table change is made under it.
            MyScanReceiver receiver = dynamicReceivers.get(name);

            // Unregister ScanService callbacks.
            if (receiver != null) {
                if (receiver.callback != null) {
                    callbackList.unregister(receiver.callback);
                }
            }
            synchronized (this) {
                dynamicReceivers.remove(name);
            }
            
        }

        /**
         * Only called from IScanService.Stub.
         * 
         * Warn listeners when this receiver vanishes.
         * 
         * 
         * @param name
         * @param receiverFlags
         * @param callback
         */
        public void addDynamicScanReceiver(String name, int receiverFlags, IInterface callback) {
            // Registering a name that is already present first removes the old entry and
            // unregisters its callback.
            removeDynamicScanReceiver(name);

            // The persistent ID keeps the receiver's settings key the same across registrations
            // and restarts.
            long id = getId(name);

            MyScanReceiver scanReceiver = new MyScanReceiver(id, name, ScanReceiver.TYPE_CALLBACK, receiverFlags);
            scanReceiver.callback = callback;

            // Associate the client name with the callback so the name will be
            // available when handling death.
            callbackList.register(callback, name);

            synchronized (this) {
                dynamicReceivers.put(name, scanReceiver);
            }
            updateScanReceivers();
        }

        synchronized List<MyScanReceiver> getMyScanReceivers() {
            // Each call builds a new sorted list, so callers can iterate it while the tables
            // change.
            ArrayList<MyScanReceiver> result = new ArrayList<MyScanReceiver>();
            result.addAll(staticReceivers.values());
            result.addAll(dynamicReceivers.values());
            Collections.sort(result);
            return result;
        }
        
        synchronized List<ScanReceiver> getScanReceivers() {
        	ArrayList<ScanReceiver> result = new ArrayList<ScanReceiver>();
        	for (MyScanReceiver r : getMyScanReceivers()) {
        		result.add(r.scanReceiver);
        	}
        	return result;
        }

        ScanReceiver makeScanReceiver(long id, String name, int type, int receiverFlags) {
            try {
                // If the ID already maps to a ScanReceiver setting, that object is reused. If it
                // maps to some other setting type, the cast fails, the error is logged, and a new
                // ScanReceiverImpl is built instead.
                ScanReceiver receiver = (ScanReceiver) Utilities.getSetting(id);
                if (receiver != null) {
                    return receiver;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error retrieving ScanReceiver " + id, e);
            }
        	return new ScanReceiverImpl(id, name, type, receiverFlags);
        }
        
        MyScanReceiver addStaticReceiver(String name, int type, int receiverFlags, ComponentName componentName) {
            // The explicit component intent becomes the selector set on outgoing statuses for this
            // receiver.
            Intent intent = new Intent();
            intent.setComponent(componentName);

            Debug.debug(TAG, "Registering scan receiver \"" + name + "\" : " + componentName.flattenToShortString());

            long id = getId(name);

            MyScanReceiver scanReceiver = new MyScanReceiver(id, name, type, receiverFlags);
            scanReceiver.intent = intent;

            synchronized (this) {
                staticReceivers.put(name, scanReceiver);
            }
            return scanReceiver;

        }

        public void registerStaticReceivers(Context context) {
            synchronized (this) {
                // The table is cleared first, so receivers whose packages have gone disappear on
                // the next poll.
                staticReceivers.clear();
            }
            PackageManager manager = context.getPackageManager();
            Intent intent = new Intent("com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED");

            // Finds every manifest receiver that declares the BARCODE_SCANNED action, with its
            // meta-data, which supplies the name and wedge flag.
            List<ResolveInfo> infolist = manager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);

            Debug.verbose(TAG, "Found " + infolist.size() + " static broadcast receivers");

            for (ResolveInfo info : infolist) {
                ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                String name = null;

                int flags = 0;
                Bundle metaData = info.activityInfo.metaData;
                if (metaData != null) {
                    if (metaData.getBoolean("scan_receiver.keyboard_wedge", false)) {
                        Debug.debug(TAG, "Found a keyboard wedge");
                        flags |= ScanReceiver.FLAG_KEYBOARD_WEDGE;
                    }
                    name = metaData.getString("scan_receiver.name");
                }
                // Without a scan_receiver.name meta-data entry, the component's label is used, so
                // two receivers with the same label share one table entry.
                if (name == null) {
                    name = info.activityInfo.loadLabel(manager).toString();
                }
                Debug.verbose(TAG, "Scan receiver name: " + name);
                try {
                    // Type 1: broadcast receiver.
                    addStaticReceiver(name, ScanReceiver.TYPE_BROADCAST_RECEIVER, flags, componentName);
                } catch (Exception e) {
                    Log.e(TAG, "Could not add scan receiver " + name);
                }

            }
            // Rebuilds every scanner's receiver and wedge settings from the new table.
            updateScanReceivers();
        }

        /**
         * Keep all receivers in the RECEIVERS group of every scanner. That
         * lets us store all the receiver settings alongside the rest.
         */
        void updateScanReceivers() {
            // Runs for each known scanner, so a receiver change reaches every scanner's RECEIVERS
            // group and keyboard wedge settings.
            for (Scanner scanner : drivers.getAllScanners()) {
                scanner.updateScanReceivers();
                scanner.updateKeyboardWedgeSettings();
            }

        }

        private long getId(String clientName) {
            // The first request for a name stores a new ID from getUUID. Later requests, including
            // after a restart, return that same stored ID.
            Long lid = (Long) persistent.get(clientName, null);
            if (lid == null) {
                lid = com.fenrozo.epx.scanning.service.internal.Utilities.getUUID();
                persistent.put(clientName, lid);
            }
            return lid.longValue();
        }
    }

    class BeepPlayer {
        private MediaPlayer player;
        private Context context;
        private Uri resource;

        public BeepPlayer(Uri resource, Context context) {
            this.context = context;
            this.resource = resource;
        }
        public BeepPlayer(String resource, Context context) {
            this.context = context;
            this.resource = Uri.parse(resource);
        }

        /**
         * Run this in a background thread so it doesn't block the calling
         * app's UI.
         */
        public void execute() {
            new Thread(new BackgroundPlayer()).start();
        }
        
        protected class BackgroundPlayer implements Runnable {
        	@Override
        	public void run() {
        	    Debug.debug(TAG, "Playing " + resource);
        	    // MediaPlayer.create prepares the player synchronously and returns null if the URI
        	    // cannot be loaded.
        	    player = MediaPlayer.create(context, resource);
        	    if (player == null) {
        	        Log.e(TAG, "Could not create media player for " + resource);
        	        return;
        	    }
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.e(TAG, "Media player error: " + what + " " + extra);
						// Reset, not released: the polling loop below still asks the player and
						// releases it once playback has stopped.
						player.reset();
						// Returning true marks the error as handled, so the media player does not
						// then call a completion listener.
						return true;
					}
                });
                player.seekTo(0);
                player.start();
                
                // Checks every 100 ms. After an error, the reset player reports that it is not
                // playing, so the loop ends.
                while (player.isPlaying()){
                	try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						// Keep waiting for playback to finish.
					}
                }
                
                player.reset();
                player.release();
        	}
        }
    }
    
    public boolean isKeyboardWedgeAvailable() {
        // Returns false until onCreate has created the receiver table.
        if (receivers == null) return false;
        boolean result = false;
        for (ScanReceiver receiver : receivers.getScanReceivers()) {
            if ((receiver.getReceiverFlags() & ScanReceiver.FLAG_KEYBOARD_WEDGE) != 0) {
                result = true;
                break;
            }
        }
        return result;
    }
    private static final boolean WAIT_DEBUG = false;
    /** Helper function to check for meta-settings. */
    static boolean isMeta(Setting setting) {
        // The comparison uses identity, matching the shared constant objects.
        return setting == Constants.ALL_SETTINGS || setting == Constants.CUSTOM_OBJECTS;
    }
    
    static boolean isMeta(SettingAndValue v) {
        return isMeta(v.setting);
    }

    /** Helper class for persistent settings. */
class PersistentSettingCache extends SettingCache {
        private PersistentMap persistent;

        public PersistentSettingCache(Context c, String tag) {
            // Each cache has its own PersistentMap named by the tag: TAG for the service settings,
            // the hex scanner ID for each scanner.
            persistent = new PersistentMap(c, tag);
        }

        public boolean putPersistentValue(SettingGroup group, Setting setting, Object value) {
            String key = stringKey(group, setting);
            Debug.verbose(TAG, String.format("putPersistentValue(%s, %s, %s)", group, setting, value));
            return persistent.put(key, value);
        }
        public Object getPersistentValue(SettingGroup group, Setting setting, Object defaultValue) {
            String key = stringKey(group, setting);
            Object result = persistent.get(key, defaultValue);

            if (result == null) {
                Debug.verbose(TAG, String.format("getPersistentValue(%s, %s) = default [%s]", group, setting, defaultValue));
                return defaultValue;
            }
            Debug.verbose(TAG, String.format("getPersistentValue(%s, %s) = [%s]", group, setting, result));
            return result;
        }

        private String stringKey(SettingGroup group, Setting setting) {
            // Keys are the group and setting IDs in hex, for example group 26 and setting 3 give
            // "1a/3".
            return String.format("%x/%x", group.getId(), setting.getId());
        }
        @Override
        public void remove(SettingGroup group, Setting setting) {
            super.remove(group, setting);
            String key = stringKey(group, setting);
            // Both remove and delete clear the stored value along with the cached entry.
            persistent.remove(key);
        }
        @Override
        public void delete(SettingGroup group, Setting setting) {
            super.delete(group, setting);
            String key = stringKey(group, setting);
            persistent.remove(key);
        }
        public void setValue(SettingGroup group, Setting setting, Object value) {
            // Only settings the cache already holds are updated. Each update is also written to
            // persistent storage, whatever the setting's FLAG_DONT_STORE bit.
            SettingAndValue v = super.get(group, setting); 
            if (v != null) {
            	v.setValue(value);
                putPersistentValue(group, setting, value);
                Debug.verbose(TAG, String.format("putValue(%s, %s, %s)", group, setting, value));
            } else {
                Debug.verbose(TAG, String.format("putValue(%s, %s, %s) failed: setting %s not found", group, setting, value, v));
            }
        }

        @Override
        public void put(SettingAndValue v) {
            // Every put, including those from initSetting, goes through fixSetting, so these flag
            // fixes survive a driver reporting different flags.
            super.put(v);
            fixSetting(v);
        }

        /**
         * Fixups applies to settings of two sorts.
         * 1) START_SCAN needs to have the hidden flag (8) set.
         * 2) Standard settings need to have the read-only flag (4) where metadata may have 
         * gotten lost.
         * 
         * @param v
         */
        private void fixSetting(SettingAndValue v) {
        	// Adds the hidden flag to START_SCAN and the read-only flag to the four
        	// identity settings. These bits are only added and never removed here.
        	Setting s = v.setting;
        	// START_SCAN stays reachable through get and set but is hidden from setting lists.
        	if (eq(s, Settings.START_SCAN) && !v.hasFlag(SettingInfo.FLAG_HIDDEN)) {
        		Debug.verbose(TAG, "Setting START_SCAN to hidden");
        		// This allows it to be directly set/get, but we'd like to hide it.
        		v.addFlags(SettingInfo.FLAG_HIDDEN);
        	}
        	
        	// Model number, serial number, manufacturer and product name are read-only.
        	if ((eq(s, Settings.MODEL_NUMBER) || eq(s, Settings.SERIAL_NUMBER)
        	        || eq(s, Settings.MANUFACTURER) || eq(s, Settings.PRODUCT_NAME))
        	        && !v.hasFlag(SettingInfo.FLAG_READONLY)) {
        		Debug.verbose(TAG, "Setting " + s + " to read-only");
        		// The model, serial, manufacturer and product name settings always get the
        		// read-only flag after a put.
        		v.addFlags(SettingInfo.FLAG_READONLY);
        	}
        }
        public SettingAndValue initSetting(SettingGroup group, Setting setting, Object defaultValue, int flags) {
        	// For a storable setting, a stored value replaces the default. For example,
        	// DEFAULT_SCANNER with default 0L and stored 5L starts at 5L. The flags passed in
        	// replace an existing entry's flags entirely.
        	boolean volatile_ = (flags & FLAG_DONT_STORE) != 0;
            if (!volatile_) {
            	// We can override this with our persistent value.
            	defaultValue = getPersistentValue(group, setting, defaultValue);
            }
            SettingAndValue v = super.get(group, setting);
            if (v == null) {
                v = new SettingAndValue(group, setting, defaultValue, flags);
            }
            // Flags and value are set even on an existing entry, so a second call with new flags
            // overrides whatever the driver reported.
            v.setFlags(flags);
            v.setValue(defaultValue);
            put(v);

            // A volatile setting's stored copy is deleted, while any other setting has its
            // resulting value written back to storage.
            if (volatile_) {
                // Remove any stale persistent value.
                persistent.remove(stringKey(group, setting));
            } else {
                // Keep a persistent copy in case the setting goes away while
                // the scanner is off.
                putPersistentValue(group, setting, v.getValue());
            }
            return v;
        }

        public boolean isTrue(SettingGroup group, Setting setting) {
            // An absent setting, or one without a true value, counts as false.
            return getBooleanValue(group, setting, false);
        }

        public boolean isSupported(SettingGroup group, Setting setting) {
        	SettingAndValue v = super.get(group, setting);
            if (v == null) {
                return false;
            }
            // Also counts plain FLAG_SUPPORTED, which is the exported "supported" bit as a driver may
            // report it.
            return v.hasAnyFlag(FLAG_SOFTWARE_SUPPORTED | FLAG_SCANNER_SUPPORTED | SettingInfo.FLAG_SUPPORTED);
        }
        public boolean isScannerSupported(SettingGroup group, Setting setting) {
        	SettingAndValue v = super.get(group, setting);
            if (v == null) {
                return false;
            }
            return v.hasFlag(FLAG_SCANNER_SUPPORTED);
        }

        public boolean isSoftwareSupported(SettingGroup group, Setting setting) {
        	SettingAndValue v = super.get(group, setting);
            if (v == null) {
                return false;
            }
            return v.hasFlag(FLAG_SOFTWARE_SUPPORTED);
        }

        /**
         * Return true if it's only supported in software.
         * 
         * @param group
         * @param setting
         * @return
         */
        public boolean isSoftwareImplemented(SettingGroup group, Setting setting) {
        	SettingAndValue v = super.get(group, setting);
            if (v == null) {
                return false;
            }
            // True only for settings this service implements alone. For example, flags with both
            // the software and scanner bits set give false, so get2 and set2 go to the driver.
            return v.hasFlag(FLAG_SOFTWARE_SUPPORTED)
                    && !v.hasFlag(FLAG_SCANNER_SUPPORTED);
        }
        public boolean isScannerImplemented(int flags) {
            // Works on a raw flags value rather than a cached setting: true when the scanner bit
            // is set and the software bit is not.
            return !hasFlag(flags, FLAG_SOFTWARE_SUPPORTED)
                    && hasFlag(flags, FLAG_SCANNER_SUPPORTED);
        }


        public boolean isSoftwareBeepEnabled(SettingGroup group) {
            // For example, with ENABLE true and USE_HARDWARE_BEEP absent, the software beep plays.
            return isTrue(group, Settings.ENABLE)
                    && !isTrue(group, Settings.USE_HARDWARE_BEEP);
        }

        boolean hasFlag(int value, int flag) {
            return (value & flag) != 0;
        }

        boolean isReadOnly(int flags) {
            return (flags & SettingInfo.FLAG_READONLY) != 0;
        }
    }
    
    /**
     * Dump the known setting groups, settings and service settings.
     * 
     * @param fd
     * @param writer
     * @param args
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {

        // This output appears when the system dumps the service's state. Groups and settings are
        // sorted by name before printing.
        writer.print("SettingGroups:\n");
        List<? extends SettingGroup> groups = Utilities.getAllSettingGroups();
        Collections.sort(groups, customizableComparator);
        for (SettingGroup group : groups) {
            writer.printf("    %s: \"%s\"\n", group.getName(), group.getDescription());
        }

        writer.print("Settings:\n");
        List<? extends Setting> settings = Utilities.getAllSettings();
        Collections.sort(settings, customizableComparator);
        for (Setting setting : settings) {
            writer.printf("    %s: \"%s\" [%s] [%s]\n", setting.getName(), setting.getDescription(), setting.getType(), setting.getType()
                    .myClass());
        }

        writer.print("SCAN_SERVICE settings:\n");
        for (SettingAndValue v : serviceSettings.getAllSettings()) {
            writer.printf("    %s\n", v);
        }
    }

    private Comparator<Customizable> customizableComparator = new Comparator<Customizable> () {
		@Override
		public int compare(Customizable lhs, Customizable rhs) {
			// Names are ordered with String.compareTo, so the ordering is case-sensitive.
			return lhs.getName().compareTo(rhs.getName());
		}
	};
    
    
    
    public static class MyBroadcaster extends BroadcastReceiver{
    	@Override
        public void onReceive(Context context, Intent intent) {
            Debug.verbose(TAG, "MyBroadcaster.onReceive(" + intent + ")");
            // A broadcast that carries a selector is sent again through the current service with
            // the selector cleared. It is ignored when it has no selector or when no service
            // instance exists.
            Intent selector = intent.getSelector();
            if(thisScanServiceInstance != null && selector != null){
                intent.setSelector(null);
                thisScanServiceInstance.sendBroadcast(intent);
            }
        }
    }
}
