package com.fenrozo.epx.scanning.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.net.Uri;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants.ScanErrors;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.Constants.Symbologies;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.internal.StickyBinder;
import com.fenrozo.epx.scanning.scanservice.ScanService;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J10: the client library against the real ScanService and CameraDriver. */
@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {

    /**
     * Records each callback in order; the lists are safe to read from the test thread while
     * callbacks add to them from others.
     */
    static class Api extends ScanManager.ApiCallback {
        final List<Boolean> connected = new CopyOnWriteArrayList<>();
        final List<List<ScannerInfo>> lists = new CopyOnWriteArrayList<>();
        final List<ScanError> errors = new CopyOnWriteArrayList<>();
        @Override public void onConnected(boolean c) { connected.add(c); }
        @Override public void onScannersAvailable(List<ScannerInfo> s) { lists.add(s); }
        @Override public void onError(ScanError e) { errors.add(e); }
    }

    static class Cb extends ScanManager.ScannerCallback {
        final List<Boolean> ready = new CopyOnWriteArrayList<>();
        final List<SettingInfo> changed = new CopyOnWriteArrayList<>();
        @Override public void onScannerReady(boolean r) { ready.add(r); }
        /**
         * Flattens every batch of changes into one list.
         */
        @Override public void onSettingsChanged(List<SettingInfo> c) { changed.addAll(c); }
    }

    interface Call { void run() throws ScanException; }

    private ScanManager sm;
    private Api api;
    private ScannerInfo zxing;

    private ScanManager.Scanner connectAndOpen() throws ScanException {
        Host.bindServices();
        sm = new ScanManager(Host.app());
        api = new Api();
        sm.setCallback(api);
        // Waits for the first scanner list and takes its first entry as the camera scanner.
        Host.waitFor(() -> !api.lists.isEmpty());
        zxing = api.lists.get(0).get(0);
        return sm.openScanner(zxing);
    }

    private static void assertError(ScanError expected, Call call) {
        try {
            call.run();
            // An exception other than ScanException propagates and fails the test by itself.
            fail("no " + expected);
        } catch (ScanException e) {
            assertEquals(expected, e.getScanError());
        }
    }

    /** A group or setting the registry does not know. */
    @SuppressWarnings("unchecked")
    private static <T> T unknown(Class<T> cls) {
        // Every method except getId and hashCode answers the string "unknown", so calling one with
        // another return type, such as equals, fails with a ClassCastException.
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls },
                (p, m, a) -> m.getName().equals("getId") ? 42L : m.getName().equals("hashCode") ? 42 : "unknown");
    }

    @Test
    public void connectsListsOpensGetsAndSets() throws Exception {
        ScanManager.Scanner s = connectAndOpen();
        // Connected once, with no disconnect before it.
        assertEquals(Arrays.asList(true), api.connected);
        assertEquals("Camera (ZXing)", zxing.getName());
        // A second manager shares the connection.
        ScanManager sm2 = new ScanManager(Host.app());
        // A second manager is connected already, and setting its callback reports the state and
        // list at once, without waiting.
        assertTrue(sm2.isConnected());
        Api api2 = new Api();
        sm2.setCallback(api2);
        assertEquals(Arrays.asList(true), api2.connected);
        assertEquals(zxing.getId(), api2.lists.get(0).get(0).getId());

        assertTrue(s.getSettingGroups().containsAll(Arrays.asList(SettingGroups.SCANNER,
                SettingGroups.BEEP_SUCCESS, SettingGroups.RECEIVERS, Symbologies.SYMBOLOGY_QR)));
        assertTrue(s.getSettings(SettingGroups.SCANNER).contains(CameraDriver.BATCH_MODE));
        assertEquals("ZXing", s.getValue(SettingGroups.SCANNER, Settings.MODEL_NUMBER));
        SettingInfo uri = s.getSettingInfo(SettingGroups.BEEP_SUCCESS, Settings.URI);
        assertEquals("android.resource://com.fenrozo.epx.scanning.core/raw/beep_success", uri.getValue());
        assertTrue(uri.hasFlag(SettingInfo.FLAG_SUPPORTED));

        // The driver takes the value and announces it; it is announced once only.
        Cb cb = new Cb();
        s.setCallback(cb);
        s.setValue(SettingGroups.SCANNER, CameraDriver.BATCH_MODE, true);
        Host.settle(200);
        // Exactly one change announcement for the value true.
        assertEquals(1, cb.changed.stream().filter(i -> i.getSetting().equals(CameraDriver.BATCH_MODE)
                && Boolean.TRUE.equals(i.getValue())).count());
        // The value set through one manager is read back through the other.
        assertEquals(true, sm2.openScanner(zxing).getValue(SettingGroups.SCANNER, CameraDriver.BATCH_MODE));
    }

    @Test
    public void errorsArriveAsScanExceptions() throws Exception {
        ScanManager.Scanner s = connectAndOpen();
        assertError(ScanErrors.ERROR_UNKNOWN_GROUP, () -> s.setValue(unknown(SettingGroup.class), Settings.ENABLE, true));
        assertError(ScanErrors.ERROR_UNKNOWN_SETTING, () -> s.setValue(SettingGroups.SCANNER, unknown(Setting.class), true));
        assertError(ScanErrors.ERROR_ILLEGAL_VALUE_TYPE, () -> s.setValue(SettingGroups.SCANNER, CameraDriver.BATCH_MODE, 1));
        assertError(ScanErrors.ERROR_NOT_SUPPORTED, () -> s.setValue(SettingGroups.SCANNER, Settings.MODEL_NUMBER, "X"));
        assertError(ScanErrors.ERROR_NO_SCANNER, () -> sm.openScanner(new ScannerInfoImpl("Gone", 1L)));

        // No scan service installed.
        Host.reset();
        shadowOf(Host.app().getPackageManager()).removeService(new ComponentName(Host.app(), ScanService.class));
        ScanManager none = new ScanManager(Host.app());
        Api api2 = new Api();
        none.setCallback(api2);
        // The error arrives as the callback is set, with no waiting.
        assertEquals(Arrays.asList(ScanErrors.ERROR_NO_SERVICE), api2.errors);
        // The scanner info comes from the earlier connection and is refused without one.
        assertError(ScanErrors.ERROR_NOT_CONNECTED, () -> none.openScanner(zxing));
        assertError(ScanErrors.ERROR_NOT_CONNECTED, () -> none.registerScanReceiver("R", 0, st -> { }));
    }

    @Test
    public void easyScannerHelpersAndDefaultScanner() throws Exception {
        // Prefix and suffix are settable once a keyboard wedge receiver is installed.
        ComponentName wedge = new ComponentName(Host.app(), "test.Wedge");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        // A receiver with the keyboard-wedge flag and the scan action, set up before connecting.
        ActivityInfo info = pm.addReceiverIfNotPresent(wedge);
        info.metaData = new Bundle();
        info.metaData.putBoolean("scan_receiver.keyboard_wedge", true);
        pm.addIntentFilterForReceiver(wedge, new IntentFilter("com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED"));
        ScanManager.EasyScanner e = new ScanManager.EasyScanner(connectAndOpen());
        assertTrue(e.getSupportedSymbologies().contains(Symbologies.SYMBOLOGY_QR));
        e.setSymbologyEnabled(Symbologies.SYMBOLOGY_QR, false);
        e.setSuccessBeepEnabled(false);
        e.setFailureBeepSound(Uri.parse("content://beeps/fail"));
        e.setKeyboardWedgePrefix("<");
        e.setKeyboardWedgeSuffix(">");
        ScanReceiver broadcast = e.getScanReceivers().stream().filter(r -> r.getName().equals("Broadcast"))
                .findFirst().get();
        e.setScanReceiverEnabled(broadcast, true);
        // No default scanner until one is set.
        assertNull(sm.getDefaultScanner());
        sm.setDefaultScanner(zxing);

        // A fresh Scanner reads it all back from the service.
        ScanManager.EasyScanner e2 = new ScanManager.EasyScanner(sm.openScanner(zxing));
        assertFalse(e2.isSymbologyEnabled(Symbologies.SYMBOLOGY_QR));
        assertTrue(e2.isSymbologyEnabled(Symbologies.SYMBOLOGY_EAN13));
        assertFalse(e2.isSuccessBeepEnabled());
        // The failure beep stays enabled when only its sound is set.
        assertTrue(e2.isFailureBeepEnabled());
        assertEquals(Uri.parse("content://beeps/fail"), e2.getFailureBeepSound());
        assertEquals("<", e2.getKeyboardWedgePrefix());
        assertEquals(">", e2.getKeyboardWedgeSuffix());
        assertEquals(true, e2.getScanner().getValue(SettingGroups.RECEIVERS, broadcast));
        assertEquals(zxing.getId(), sm.getDefaultScanner().getId());
    }

    @Test
    public void registeredScanReceiverGetsStatusesOnceEnabled() throws Exception {
        ScanManager.Scanner s = connectAndOpen();
        List<ScanStatus> got = new CopyOnWriteArrayList<>();
        sm.registerScanReceiver("Mine", 0, got::add);
        ScanReceiver[] mine = new ScanReceiver[1];
        // Registering is asynchronous, so the receiver is polled for in the receivers group; the
        // array holds the result because a lambda cannot assign a local.
        Host.waitFor(() -> (mine[0] = s.getSettings(SettingGroups.RECEIVERS).stream()
                .filter(r -> r.getName().equals("Mine")).map(r -> (ScanReceiver) r).findFirst().orElse(null)) != null);
        // A newly registered receiver starts disabled.
        assertEquals(false, s.getValue(SettingGroups.RECEIVERS, mine[0]));
        s.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
        Host.cameraResult("A");
        // Scan "A" reaches no one while the receiver is disabled.
        assertTrue(got.isEmpty());

        s.setValue(SettingGroups.RECEIVERS, mine[0], true);
        Host.cameraResult("B");
        // The end of the scan gives a stopped status after barcode B.
        Host.cameraResult(null);
        Host.waitFor(() -> got.size() == 2);
        assertEquals("B", got.get(0).getBarcode());
        assertEquals(ScanStatus.STATUS_STOPPED, got.get(1).getStatus());
    }

    /** A client may close its scanners when told they are gone: each one is still told. */
    @Test
    public void scannersClosedInTheirReadyCallbackAreAllTold() throws Exception {
        ScanManager.Scanner s = connectAndOpen();
        List<Boolean> told = new CopyOnWriteArrayList<>();
        // Two Scanners on the same scanner, each closing itself when told it is gone.
        for (ScanManager.Scanner each : Arrays.asList(s, sm.openScanner(zxing))) {
            each.setCallback(new ScanManager.ScannerCallback() {
                @Override public void onScannerReady(boolean ready) {
                    told.add(ready);
                    if (!ready) each.close();
                }
            });
        }
        StickyBinder binder = ReflectionHelpers.getStaticField(ScanManager.class, "stickyBinder");
        // Calls the connection's disconnect directly, which runs synchronously, so the results are
        // checked without waiting.
        ReflectionHelpers.<ServiceConnection>getField(binder, "scanServiceConnection")
                .onServiceDisconnected(new ComponentName(Host.app(), ScanService.class));
        // Both trues come from setting the callbacks and both falses from the disconnect.
        assertEquals(Arrays.asList(true, true, false, false), told);
        assertEquals(Arrays.asList(true, false), api.connected);
    }

    @Test
    public void duplicateListsAreSkippedAndALostServiceIsReconnected() throws Exception {
        ScanService service = Host.bindServices();
        sm = new ScanManager(Host.app());
        api = new Api();
        sm.setCallback(api);
        Host.waitFor(() -> !api.lists.isEmpty());
        ScanManager.Scanner s = sm.openScanner(api.lists.get(0).get(0));
        Cb cb = new Cb();
        s.setCallback(cb);
        // The service announces the same list again: the client hears it once.
        service.onStartCommand(null, 0, 2);
        Host.settle(200);
        assertEquals(1, api.lists.size());

        StickyBinder binder = ReflectionHelpers.getStaticField(ScanManager.class, "stickyBinder");
        ServiceConnection connection = ReflectionHelpers.getField(binder, "scanServiceConnection");
        connection.onServiceDisconnected(new ComponentName(Host.app(), ScanService.class));
        assertFalse(sm.isConnected());
        // The sticky binder binds again after five seconds.
        Host.waitFor(() -> api.connected.size() == 3);
        assertEquals(Arrays.asList(true, false, true), api.connected);
        Host.waitFor(() -> cb.ready.size() == 3);
        // The same Scanner is ready again and answers after the reconnection.
        assertEquals(Arrays.asList(true, false, true), cb.ready);
        assertEquals("ZXing", s.getValue(SettingGroups.SCANNER, Settings.MODEL_NUMBER));
    }
}
