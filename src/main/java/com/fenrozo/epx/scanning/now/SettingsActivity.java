/*
 * Shows the app's preference screen, stored in the shared preferences file "ScanNow", and passes
 * edits on to the shared Common helper, which owns the open scanner and the notification. onCreate
 * gets Common, loads the XML screen, wires the listeners and fills the scanner list from
 * common.getAvailableScanners(). It also registers an API callback so that a later scanner list
 * update rebuilds the entries on the UI thread. onPreferenceChange handles the notification,
 * scanner, rotation and share format keys, then shows the chosen entry's label as the summary of
 * any list preference.
 */
package com.fenrozo.epx.scanning.now;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;

import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "ScanNow.Settings";

    private CheckBoxPreference mNotification;
    private ListPreference mScannerPreference;
    private ListPreference mShareFormatPreference;
    private ListPreference mNotificationBehavior;
    private Preference mAdvancedSettings;
    private List<ScannerInfo> mScanners;
    private ArrayList<String> mScannerIds;

    private Common common;

    @Override
    protected void onCreate(Bundle icicle) {
        Debug.debug(TAG, "onCreate()");
        // Common is assigned before anything else because updateScannerPreference and the
        // listeners below all go through it.
        common = Common.initCommon(getApplication(), this);

        super.onCreate(icicle);

        // Set the shared preferences filename to be the same as our application
        getPreferenceManager().setSharedPreferencesName("ScanNow");

        // Load the preference screen.
        addPreferencesFromResource(R.xml.settings);

        mNotification = (CheckBoxPreference) findPreference("hide_notification");
        mNotification.setOnPreferenceChangeListener(this);
        mScannerPreference = (ListPreference) findPreference("scanner_id");
        mScannerPreference.setOnPreferenceChangeListener(this);

        // This runs before the share format and notification behavior preferences are looked up,
        // so the scanner list is filled from whatever Common already knows; a later update arrives
        // through mApiCallback.
        updateScannerPreference();

        mShareFormatPreference = (ListPreference) findPreference("share_format");
        mShareFormatPreference.setSummary(mShareFormatPreference.getEntry());
        mShareFormatPreference.setOnPreferenceChangeListener(this);
        mAdvancedSettings = findPreference("advanced_settings");
        mAdvancedSettings.setOnPreferenceClickListener(this);
        mNotificationBehavior = (ListPreference) findPreference("notification_behavior");
        mNotificationBehavior.setOnPreferenceChangeListener(this);
        mNotificationBehavior.setSummary(mNotificationBehavior.getEntry());

        common.setApiCallback(mApiCallback);
        common.prefs.registerOnSharedPreferenceChangeListener(this);

        // The symbology and timestamp options only apply to the tab format: a value of "tab"
        // enables both, and any other value disables them.
        updateShareSettings(Utilities.eq(mShareFormatPreference.getValue(), "tab"));
    }

    /**
     * Rebuilds the list entries from Common's current scanners, with names as labels and ids as
     * decimal strings as values, added in the same loop so index i of each array refers to the
     * same scanner. For example, a scanner named "X" with id 7 becomes label "X" and value "7". A
     * null or empty list disables the preference and shows the no-scanners title, but leaves the
     * old entries in place.
     */
    private void updateScannerPreference() {
        mScannerIds = new ArrayList<String>();
        mScanners = common.getAvailableScanners();
        if ((mScanners != null) && (mScanners.size() > 0)) {
            mScannerPreference.setTitle(R.string.select_scanner);
            mScannerPreference.setEnabled(true);
            ArrayList<String> list = new ArrayList<String>();
            for (ScannerInfo it : mScanners) {
                list.add(it.getName());
                mScannerIds.add(Long.toString(it.getId()));
            }
            mScannerPreference.setEntries(list.toArray(new String[0]));
            mScannerPreference.setEntryValues(mScannerIds.toArray(new String[0]));

            setScannerName();
        } else {
            mScannerPreference.setTitle(R.string.no_scanners_avail);
            mScannerPreference.setEnabled(false);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        Debug.debug(TAG, "onNewIntent()");
    }

    @Override
    public void onPause() {
        Debug.debug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Debug.debug(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        Debug.debug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Debug.debug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Debug.debug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Debug.debug(TAG, "onDestroy()");
        super.onDestroy();
    }

    public void notificationClick(View v) {
        // The stored value defaults to true when the key is unset.
        boolean hide = common.prefs.getBoolean("hide_notification", true);

        if (hide) {
            common.enableNotification();
        } else {
            common.closeNotification();
        }
    }

    /**
     * The summary is cleared first, so it stays empty if no scanner is open and the lookup throws.
     * setValue persists scanner_id, so it can re-enter through onSharedPreferenceChanged.
     */
    private void setScannerName() {
        mScannerPreference.setSummary("");
        try {
            String name = common.mScanner.getScannerInfo().getName();
            mScannerPreference.setSummary(name);

            long id = common.mScanner.getScannerInfo().getId();
            mScannerPreference.setValue(Long.toString(id));

        } catch (Exception e) {
            Log.e(TAG, "Error getting scanner name:" + e);
        }
    }

    private void updateShareSettings(boolean state) {
        findPreference("share_symbology").setEnabled(state);
        findPreference("share_timestamp").setEnabled(state);
    }

    /**
     * Returning true lets every change be stored.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Debug.debug(TAG, "onPreferenceChange: " + preference.getKey() + " = " + newValue);
        if (preference.getKey().equals("hide_notification")) {
            boolean hide = (Boolean) newValue;
            if (!hide) {
                common.enableNotification();
            } else {
                common.closeNotification();
            }
        }

        if (preference.getKey().equals("scanner_id")) {
            // The list value is the id string built in updateScannerPreference, so "7" opens the
            // scanner whose id is 7.
            common.mSelectedScanner = Long.parseLong((String) newValue);

            for (ScannerInfo info : mScanners) {
                if (info.getId() == common.mSelectedScanner) {
                    common.openScanner(info);
                    setScannerName();
                }
            }
        }
        if (preference.getKey().equals("disable_rotation")) {
            common.setAllActivityOrientations();
        }

        if (preference.getKey().equals("share_format")) {
            updateShareSettings(Utilities.eq(newValue, "tab"));
        }

        // This covers every list preference, scanner_id included. findIndexOfValue returns -1 for
        // a value not among the entries, and the summary is then cleared to null.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue((String)newValue);
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
        }

        return true;
    }

    /**
     * Only the advanced settings entry is handled. It opens the scanner's own settings screen when
     * a scanner is open and does nothing otherwise. Other preferences return false and get their
     * default handling.
     */
    public boolean onPreferenceClick(Preference p) {
        if (p == mAdvancedSettings) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (common.mScanner != null) {
                        common.mScanner.startScannerSettingsActivity();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * onConnected is ignored. onScannersAvailable does not use its list argument:
     * updateScannerPreference re-reads the scanners from Common and touches the preference views
     * on the UI thread.
     */
    ScanManager.ApiCallback mApiCallback = new ScanManager.ApiCallback() {
        @Override
        public void onConnected(boolean state) { }

        @Override
        public void onScannersAvailable(List<ScannerInfo> list) {
            Debug.debug(TAG, "onScannersAvailable(" + list + ")");

            runOnUiThread(new Runnable() {
                public void run() {
                    updateScannerPreference();
                }
            });
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        Debug.debug(TAG, "onSharedPreferenceChanged: " + key);
        if (key.equals("scanner_id")) setScannerName();
    }
}
