/*
 * Tests of the scan service driven through ScanManager: merged scanner lists, settings kept across
 * a restart, beeps and vibration, receivers, the dump, the software scan timeout and hardware
 * beep. Driver is an in-process IScanDriver served to the service's bind by addDriver. It logs
 * each set as "GROUP/SETTING=value", answers gets from a SettingCache and pushes barcodes through
 * the callback the service gave it. open connects a ScanManager, records each reported scanner
 * list and opens the named scanner from the latest one. The @Before hook logs every DataSource
 * handed to MediaPlayer, so a beep is checked by its URI. Host.bindServices must run before open.
 */
package com.fenrozo.epx.scanning.scanservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanReceiver;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.internal.Constants;
import com.fenrozo.epx.scanning.internal.IScanDriver;
import com.fenrozo.epx.scanning.internal.IScanDriverCallback;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.SettingCache;
import com.fenrozo.epx.scanning.internal.SettingParcel;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** J11: the scan service, through ScanManager, the camera driver and a small driver of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    /**
     * Action of scan status intents; it is used by Driver, the wedge's filter and the plain
     * receiver alike.
     */
    static final String SCANNED = "com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED";
    /**
     * Base URI of the built-in raw beep sounds; a resource name such as beep_success is appended.
     */
    static final String BEEPS = "android.resource://com.fenrozo.epx.scanning.core/raw/";

    /** A driver with one scanner that takes every set, START_SCAN false included. */
    public static class Driver extends IScanDriver.Stub {
        /**
         * The scanner's id is 77, and every status Driver sends carries it.
         */
        public final ScannerInfoImpl info = new ScannerInfoImpl("Test scanner", 77L, 1);
        final SettingCache settings = new SettingCache();
        public final List<String> sets = new CopyOnWriteArrayList<>();
        public IScanDriverCallback cb;

        /**
         * Starting values: not scanning, enabled, model "T1", success beep on and success
         * vibration off. The last one is later shown not to override the service's own value.
         */
        Driver() {
            put(SettingGroups.SCANNER, Settings.START_SCAN, false);
            put(SettingGroups.SCANNER, Settings.ENABLE, true);
            put(SettingGroups.SCANNER, Settings.MODEL_NUMBER, "T1");
            put(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, true);
            put(SettingGroups.VIBRATE_SUCCESS, Settings.ENABLE, false);
        }

        private void put(SettingGroup g, Setting s, Object v) {
            settings.put(new SettingAndValue(g, s, v, 1));
        }

        @Override public void setCallback(IScanDriverCallback c) { cb = c; }

        /**
         * Every call is logged, even for settings not in the cache, and every call reports
         * SUCCESS. Only settings already cached change value.
         */
        @Override public long set(long id, long g, long s, ParcelableObject v) {
            sets.add(Utilities.getSettingGroup(g).getName() + "/" + Utilities.getSetting(s).getName() + "=" + v.getObject());
            SettingAndValue sv = settings.get(Utilities.getSettingGroup(g), Utilities.getSetting(s));
            if (sv != null) {
                sv.setValue(v.getObject());
            }
            return Constants.SUCCESS.getId();
        }

        /**
         * Dispatches on the setting id. SCANNERS gives a one-element list holding info, and
         * ALL_SETTINGS wraps each cached setting as a SettingParcel. CUSTOM_OBJECTS gives an empty
         * list, and anything else reads the cached value.
         */
        @Override public ParcelableObject get(long id, long g, long s) {
            if (s == Constants.SCANNERS.getId()) {
                return new ParcelableObject(new ArrayList<>(Arrays.asList(info)));
            } else if (s == Constants.ALL_SETTINGS.getId()) {
                return new ParcelableObject(settings.getAllSettings().stream().map(SettingParcel::new)
                        .collect(Collectors.toCollection(ArrayList::new)));
            } else if (s == Constants.CUSTOM_OBJECTS.getId()) {
                return new ParcelableObject(new ArrayList<>());
            }
            return new ParcelableObject(settings.getValue(Utilities.getSettingGroup(g), Utilities.getSetting(s)));
        }

        /**
         * Needs cb, so the service must have bound and called setCallback first. The idle lets the
         * service handle the status before the caller checks.
         */
        void barcode(String text) throws Exception {
            cb.onScanStatus(info.getId(), new Intent(SCANNED).putExtra("com.fenrozo.epx.scanning.intent.extra.BARCODE", text));
            Host.idle();
        }
    }

    static class Client extends ScanManager.ScannerCallback {
        /**
         * Statuses are kept in arrival order, and the list can be read while callbacks append to
         * it.
         */
        final List<ScanStatus> statuses = new CopyOnWriteArrayList<>();
        @Override public void onScanStatus(ScanStatus s) { statuses.add(s); }
    }

    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private final List<List<ScannerInfo>> lists = new CopyOnWriteArrayList<>();
    private ScanManager sm;

    @Before
    public void recordBeeps() {
        // Each prepared source is logged, with a 1 ms duration and no preparation delay, so a beep
        // ends almost at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
    }

    /**
     * Turns a URI into a DataSource so it can be compared with the entries in played.
     */
    private static DataSource beep(String uri) {
        return DataSource.toDataSource(Host.app(), Uri.parse(uri));
    }

    /** Connects a ScanManager and opens the scanner of this name. */
    private ScanManager.Scanner open(String name, Client client) throws Exception {
        // sm is replaced on every call, so later calls to sm reach the latest manager.
        sm = new ScanManager(Host.app());
        sm.setCallback(new ScanManager.ApiCallback() {
            @Override public void onScannersAvailable(List<ScannerInfo> s) { lists.add(s); }
        });
        // Earlier lists may come before a driver has joined, so only the latest list is searched
        // for the name.
        Host.waitFor(() -> !lists.isEmpty() && lists.get(lists.size() - 1).stream().anyMatch(i -> i.getName().equals(name)));
        ScanManager.Scanner s = sm.openScanner(lists.get(lists.size() - 1).stream()
                .filter(i -> i.getName().equals(name)).findFirst().get());
        s.setCallback(client);
        return s;
    }

    /** Serves the driver to the scan service's bind, as the system would for an installed driver. */
    public static Driver addDriver() {
        // Registers the component "test.TestDriver" with the bind action filter and maps binds to
        // it onto d. The service's lookup then finds and binds this driver like an installed one.
        Driver d = new Driver();
        ComponentName c = new ComponentName(Host.app(), "test.TestDriver");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        pm.addServiceIfNotPresent(c);
        pm.addIntentFilterForService(c, new IntentFilter("com.fenrozo.epx.scanning.intent.action.BIND_DRIVER_SERVICE"));
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(c), c, d);
        return d;
    }

    /** Installs a static keyboard wedge scan receiver. */
    private static void addWedge() {
        // The metadata marks the receiver as a keyboard wedge named "Wedge", and the SCANNED
        // filter makes it receive statuses.
        ComponentName wedge = new ComponentName(Host.app(), "test.Wedge");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        ActivityInfo info = pm.addReceiverIfNotPresent(wedge);
        info.metaData = new Bundle();
        info.metaData.putBoolean("scan_receiver.keyboard_wedge", true);
        info.metaData.putString("scan_receiver.name", "Wedge");
        pm.addIntentFilterForReceiver(wedge, new IntentFilter(SCANNED));
    }

    /**
     * Finds a receiver among the RECEIVERS group's settings by name; get throws when none has that
     * name.
     */
    private static ScanReceiver receiver(ScanManager.Scanner s, String name) {
        return (ScanReceiver) s.getSettings(SettingGroups.RECEIVERS).stream()
                .filter(r -> r.getName().equals(name)).findFirst().get();
    }

    /**
     * Length in ms of the last vibration the shadow Vibrator recorded.
     */
    private static long vibrated() {
        return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void mergesTheDriversScannersAndDropsThoseOfADriverThatGoes() throws Exception {
        Host.install("com.google.android.gms");
        ScanService service = Host.bindServices();
        addDriver();
        open("Test scanner", new Client());
        List<String> names = lists.get(lists.size() - 1).stream().map(ScannerInfo::getName).collect(Collectors.toList());
        // The order is camera scanners first, then the test driver's; the two camera scanners
        // exist only because gms is installed.
        assertEquals(Arrays.asList("Camera (Mobile Vision)", "Camera (ZXing)", "Test scanner"), names);

        // The driver's service goes away: its scanner goes, and the client is told.
        disconnect(service, new ComponentName(Host.app(), "test.TestDriver"));
        // Both the last reported list and the manager's own list drop to the two camera scanners.
        assertEquals(2, lists.get(lists.size() - 1).size());
        assertEquals(2, sm.getAvailableScanners().size());
        // A driver with two scanners loses both.
        disconnect(service, new ComponentName(Host.app(), CameraDriver.class));
        assertEquals(0, lists.get(lists.size() - 1).size());
    }

    /** The system reports that a bound driver's service has gone. */
    private static void disconnect(ScanService service, ComponentName c) {
        // Reaches the service's private services field, its map keyed by ComponentName and the
        // tracked entry's wrapper through reflection. It then calls onServiceDisconnected as the
        // system would, which depends on those field names.
        Services services = ReflectionHelpers.getField(service, "services");
        Object tracked = ReflectionHelpers.<Map<Object, Object>>getField(services, "map").get(c);
        ReflectionHelpers.<Services.ServiceConnectionWrapper>getField(tracked, "wrapper").onServiceDisconnected(c);
        Host.idle();
    }

    /** A beep the player fails to play ends without crashing the player's thread. */
    @Test
    public void aFailingBeepIsReleasedQuietly() throws Exception {
        // Crashes on any thread land in crashes instead of failing the run; the previous handler
        // is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // As on a device: a call on a released player throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // Each beep lasts 1000 ms and reports MEDIA_ERROR_UNKNOWN 10 ms after it starts.
            info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            played.add(ds);
            return info;
        });
        try {
            Host.bindServices();
            ScanManager.Scanner s = open("Camera (ZXing)", new Client());
            s.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
            Host.cameraResult("1");
            Host.waitFor(() -> !played.isEmpty());
            Host.settle(200);
            // Ten milliseconds into the beep, the player reports its error.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Host.settle(300);
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void settingsArePushedBackAfterARestart() throws Exception {
        ScanService service = Host.bindServices();
        ScanManager.Scanner s = open("Camera (ZXing)", new Client());
        // Three kinds of state are changed before the restart: a driver setting, a service beep
        // setting and the default scanner.
        s.setValue(SettingGroups.SCANNER, CameraDriver.BATCH_MODE, true);
        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.URI, "content://beeps/ok");
        sm.setDefaultScanner(s.getScannerInfo());

        // Destroying the service and resetting Host drops the old process state. The binds that
        // follow start a fresh CameraDriver and ScanService.
        service.onDestroy();
        Host.reset();
        CameraDriver driver = Host.bind(CameraDriver.class);
        Host.bind(ScanService.class);
        lists.clear();
        s = open("Camera (ZXing)", new Client());
        // The driver is asked directly through its binder, which proves the new service pushed
        // BATCH_MODE true back to it.
        IScanDriver camera = IScanDriver.Stub.asInterface(driver.onBind(new Intent()));
        assertEquals(true, camera.get(s.getScannerInfo().getId(), SettingGroups.SCANNER.getId(),
                CameraDriver.BATCH_MODE.getId()).getObject());
        assertEquals("content://beeps/ok", s.getValue(SettingGroups.BEEP_SUCCESS, Settings.URI));
        assertEquals(s.getScannerInfo().getId(), sm.getDefaultScanner().getId());
    }

    @Test
    public void beepsAndVibratesPerGroupSettings() throws Exception {
        Host.bindServices();
        ScanManager.Scanner s = open("Camera (ZXing)", new Client());
        s.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
        Host.cameraResult("1");
        Host.waitFor(() -> played.size() == 1);
        // The first scan plays the built-in beep_success and vibrates for 88 ms with no setting
        // changed.
        assertEquals(beep(BEEPS + "beep_success"), played.get(0));
        assertEquals(88, vibrated());

        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.URI, "content://beeps/ok");
        Host.cameraResult("2");
        Host.waitFor(() -> played.size() == 2);
        // A new BEEP_SUCCESS URI is used on the very next scan.
        assertEquals(beep("content://beeps/ok"), played.get(1));

        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, false);
        s.setValue(SettingGroups.VIBRATE_SUCCESS, Settings.ENABLE, false);
        ((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
        Host.cameraResult("3");
        Host.settle(300);
        assertEquals(2, played.size());
        assertEquals(1, vibrated());
    }

    @Test
    public void receiversGetStatusesOnceEnabledWithPrefixAndSuffix() throws Exception {
        addWedge();
        Host.bindServices();
        List<Intent> plain = new CopyOnWriteArrayList<>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                plain.add(intent);
            }
        }, new IntentFilter(SCANNED));
        Client client = new Client();
        ScanManager.Scanner s = open("Camera (ZXing)", client);
        ScanReceiver broadcast = receiver(s, "Broadcast");
        ScanReceiver wedge = receiver(s, "Wedge");
        // Receivers start disabled, so the first result reaches no plain receiver.
        assertEquals(false, s.getValue(SettingGroups.RECEIVERS, broadcast));
        assertEquals(false, s.getValue(SettingGroups.KBD_WEDGE, Settings.ENABLE));
        s.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
        Host.cameraResult("1");
        assertTrue(plain.isEmpty());

        s.setValue(SettingGroups.RECEIVERS, broadcast, true);
        s.setValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, "<");
        Host.cameraResult("2");
        Host.cameraResult(null);
        // The service sends it to MyBroadcaster (its selector), which sends it on without one.
        Host.waitFor(() -> !plain.isEmpty());
        Intent got = plain.get(plain.size() - 1);
        // The same Intent object is broadcast twice: once with the selector and once passed on
        // without it. The identity comparison counts exactly those two.
        assertEquals(2, shadowOf(Host.app()).getBroadcastIntents().stream().filter(i -> i == got).count());
        assertNull(got.getSelector());
        assertEquals("2", got.getStringExtra("com.fenrozo.epx.scanning.intent.extra.BARCODE"));
        assertEquals("<", got.getStringExtra("com.fenrozo.epx.scanning.intent.extra.PREFIX"));
        // Only PREFIX was set, so the "\n" suffix is the service's default.
        assertEquals("\n", got.getStringExtra("com.fenrozo.epx.scanning.intent.extra.SUFFIX"));
        // The prefix is also reported to the ScanManager client in its status.
        assertEquals("<", client.statuses.get(client.statuses.size() - 1).getPrefix());

        // KBD_WEDGE ENABLE follows the wedge receivers and switches them.
        s.setValue(SettingGroups.RECEIVERS, wedge, true);
        // Reopening reads current values. Enabling the Wedge receiver turns KBD_WEDGE ENABLE on,
        // and turning that off disables the wedge while Broadcast stays on.
        assertEquals(true, open("Camera (ZXing)", client).getValue(SettingGroups.KBD_WEDGE, Settings.ENABLE));
        s.setValue(SettingGroups.KBD_WEDGE, Settings.ENABLE, false);
        ScanManager.Scanner s2 = open("Camera (ZXing)", client);
        assertEquals(false, s2.getValue(SettingGroups.RECEIVERS, wedge));
        assertEquals(true, s2.getValue(SettingGroups.RECEIVERS, broadcast));
    }

    @Test
    public void dumpPrintsGroupsSettingsAndServiceSettings() {
        ScanService service = Host.bindServices();
        StringWriter out = new StringWriter();
        // Dumps with no file descriptor and no arguments into a string.
        service.dump(null, new PrintWriter(out), new String[0]);
        String dump = out.toString();
        assertTrue(dump, dump.startsWith("SettingGroups:\n"));
        assertTrue(dump, dump.contains("    SCANNER: \"Scanner\"\n"));
        assertTrue(dump, dump.contains("Settings:\n    "));
        assertTrue(dump, dump.contains("    SCAN_TIMEOUT: \"Scan Timeout (ms)\" [INTEGER] [class java.lang.Integer]\n"));
        assertTrue(dump, dump.contains("SCAN_SERVICE settings:\n    "));
        assertTrue(dump, dump.contains("DEFAULT_SCANNER"));
    }

    @Test
    public void softwareTimeoutEndsAScanTheScannerCanStop() throws Exception {
        Host.bindServices();
        Driver d = addDriver();
        Client client = new Client();
        ScanManager.Scanner s = open("Test scanner", client);
        ScanManager.EasyScanner e = new ScanManager.EasyScanner(s);
        // The service adds a 5000 ms SCAN_TIMEOUT with flags 3 to a scanner that accepts
        // START_SCAN false.
        assertEquals(5000, s.getValue(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT));
        assertEquals(3, s.getSettingInfo(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT).getFlags());
        e.setScanTimeout(300);
        // The log is cleared so it holds only the calls caused by startScan.
        d.sets.clear();
        e.startScan();
        Host.waitFor(() -> !client.statuses.isEmpty());
        assertEquals(ScanStatus.STATUS_FAILED, client.statuses.get(0).getStatus());
        // With no result within 300 ms the service sends START_SCAN false, reports FAILED and
        // plays beep_failure.
        assertEquals(Arrays.asList("SCANNER/START_SCAN=true", "SCANNER/START_SCAN=false"), d.sets);
        Host.waitFor(() -> played.contains(beep(BEEPS + "beep_failure")));

        // Any status from the scanner ends the timeout.
        e.startScan();
        d.barcode("1");
        // The barcode arrives before the 300 ms run out. Settling 600 ms shows no FAILED follows:
        // exactly two statuses, the second one SUCCEEDED.
        Host.settle(600);
        assertEquals(2, client.statuses.size());
        assertEquals(ScanStatus.STATUS_SUCCEEDED, client.statuses.get(1).getStatus());

        // START_SCAN also takes an Integer.
        d.sets.clear();
        // Integer 1 and 0 reach the driver as true and false. The stop shows up as a third status,
        // STOPPED.
        s.setValue(SettingGroups.SCANNER, Settings.START_SCAN, 1);
        s.setValue(SettingGroups.SCANNER, Settings.START_SCAN, 0);
        assertEquals(Arrays.asList("SCANNER/START_SCAN=true", "SCANNER/START_SCAN=false"), d.sets);
        Host.waitFor(() -> client.statuses.size() == 3);
        assertEquals(ScanStatus.STATUS_STOPPED, client.statuses.get(2).getStatus());

        // The camera driver refuses a stop, so it has no software timeout.
        assertNull(open("Camera (ZXing)", client).getSettingInfo(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT));
    }

    @Test
    public void hardwareBeepAndSoftwareOnlySettings() throws Exception {
        Host.bindServices();
        Driver d = addDriver();
        ScanManager.Scanner s = open("Test scanner", new Client());
        // The scanner's own VIBRATE_SUCCESS cannot override the service's; flags are exported.
        assertEquals(true, s.getValue(SettingGroups.VIBRATE_SUCCESS, Settings.ENABLE));
        assertEquals(3, s.getSettingInfo(SettingGroups.VIBRATE_SUCCESS, Settings.ENABLE).getFlags());
        assertEquals(5, s.getSettingInfo(SettingGroups.SCANNER, Settings.MODEL_NUMBER).getFlags());
        assertEquals(true, s.getValue(SettingGroups.BEEP_SUCCESS, Settings.USE_HARDWARE_BEEP));
        d.sets.clear();
        // Disabling the scanner sends exactly one set, SCANNER/ENABLE=false.
        new ScanManager.EasyScanner(s).setScannerEnabled(false);
        assertEquals(Arrays.asList("SCANNER/ENABLE=false"), d.sets);
        d.barcode("1");
        Host.settle(200);
        // With the hardware beep in use the service plays nothing, yet the service's vibration of
        // 88 ms still happens.
        assertTrue(played.isEmpty());
        assertEquals(88, vibrated());

        // The scanner's ENABLE gets ENABLE and USE_HARDWARE_BEEP; the service beeps otherwise.
        d.sets.clear();
        // The driver's BEEP_SUCCESS ENABLE equals ENABLE and USE_HARDWARE_BEEP. Hardware off sends
        // false and the service plays beep 2. ENABLE off sends false, and hardware back on while
        // disabled sends false again, so barcode 3 plays nothing. ENABLE on sends true. That gives
        // the four logged sets and one play.
        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.USE_HARDWARE_BEEP, false);
        d.barcode("2");
        Host.waitFor(() -> played.size() == 1);
        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, false);
        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.USE_HARDWARE_BEEP, true);
        d.barcode("3");
        s.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, true);
        Host.settle(200);
        assertEquals(1, played.size());
        assertEquals(Arrays.asList("BEEP_SUCCESS/ENABLE=false", "BEEP_SUCCESS/ENABLE=false",
                "BEEP_SUCCESS/ENABLE=false", "BEEP_SUCCESS/ENABLE=true"), d.sets);
    }
}
