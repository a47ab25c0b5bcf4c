/*
 * Robolectric tests that scan through a ScanManager client: a camera scanner is opened by name,
 * its values are set, and ScannerActivity is started from the intent the driver asks for. Frames
 * are fed to the activity's camera through Host.showBarcode. The scanner callback appends every
 * status report to statuses in arrival order, and the tests wait on the size of that list. open()
 * must come before set() and start(), and start() must come before any barcode or menu call, since
 * start() fills in controller and activity.
 */
package me.dm7.barcodescanner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.widget.ListView;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.Constants.Symbologies;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;
import com.google.zxing.BarcodeFormat;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J12: scans driven as a client does (ScanManager, real ScanService and CameraDriver), with
 * frames fed to the camera of ScannerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    private static final String QR = "https://example.com/q";
    private static final String EAN = "5901234123457";

    /**
     * The copy-on-write list lets the waits read its size while the callback appends to it.
     */
    private final List<ScanStatus> statuses = new CopyOnWriteArrayList<>();
    private ScanManager.Scanner scanner;
    private ActivityController<ScannerActivity> controller;
    private ScannerActivity activity;

    @Test
    public void zxingScansQrAndEan13InBatchModeUntilClosed() throws Exception {
        // ZXing is opened and batch mode set, so both barcodes are read without the screen
        // closing.
        open(false);
        set(CameraDriver.BATCH_MODE, true);
        start();
        scanBoth();
        // Leaving the screen ends the scan (Robolectric's back only marks it finishing; the
        // system then destroys it).
        activity.onBackPressed();
        // Robolectric's back press only marks the activity as finishing, so the lifecycle is
        // driven to destroy by hand.
        controller.pause().stop().destroy();
        // The third status, after the two scans, must be the stop, and START_SCAN must read false.
        Host.waitFor(() -> statuses.size() == 3);
        assertEquals(ScanStatus.STATUS_STOPPED, statuses.get(2).getStatus());
        assertEquals(false, scanner.getValue(SettingGroups.SCANNER, Settings.START_SCAN));
    }

    /** The scan service unbinds mid-scan (it stops); closing the screen still ends the scan. */
    @Test
    public void closingAfterTheClientHasGoneEndsTheScan() throws Exception {
        open(false);
        start();
        // Reads the enclosing CameraDriver from the outer-instance field of currentScanner.
        CameraDriver driver = ReflectionHelpers.getField(CameraDriver.currentScanner, "this$0");
        // Unbinds the service while the scan is running.
        driver.onUnbind(new Intent());
        activity.onBackPressed();
        controller.pause().stop().destroy();
        Host.idle();
        // Closing the screen still ends the scan: no current scanner is left.
        assertNull(CameraDriver.currentScanner);
    }

    @Test
    public void mobileVisionScansQrAndEan13() throws Exception {
        open(true);
        set(CameraDriver.BATCH_MODE, true);
        start();
        scanBoth();
    }

    @Test
    public void batchOffClosesAfterOneBarcode() throws Exception {
        open(false);
        start();
        assertEquals(true, scanner.getValue(SettingGroups.SCANNER, Settings.START_SCAN));
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        // Without batch mode, one barcode gives two statuses: the success, then the stop.
        Host.waitFor(() -> statuses.size() == 2);
        assertScanned(0, QR, Symbologies.SYMBOLOGY_QR);
        assertEquals(ScanStatus.STATUS_STOPPED, statuses.get(1).getStatus());
        assertTrue(activity.isFinishing());
        assertEquals(false, scanner.getValue(SettingGroups.SCANNER, Settings.START_SCAN));
    }

    @Test
    public void duplicateInsideTimeoutDropped() throws Exception {
        open(false);
        set(CameraDriver.BATCH_MODE, true);
        set(CameraDriver.DUP_TIMEOUT, 3);
        start();
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        Host.waitFor(() -> statuses.size() == 1);
        // At 2500 ms the same QR is inside the 3-second window and is dropped; the settle leaves
        // time for a report that must not come.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        Host.settle(300);
        assertEquals(1, statuses.size());
        // Another 1000 ms makes 3500 ms since the reported scan but only 1000 ms since the dropped
        // one. The report that follows shows the window runs from the reported scan.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        Host.waitFor(() -> statuses.size() == 2);
        assertScanned(1, QR, Symbologies.SYMBOLOGY_QR);
    }

    @Test
    public void disabledSymbologyNotReportedByZxing() throws Exception {
        assertQrDisabled(false);
    }

    @Test
    public void disabledSymbologyNotReportedByMobileVision() throws Exception {
        assertQrDisabled(true);
    }

    @Test
    public void flashAndFocusFollowTheirModes() throws Exception {
        open(false);
        SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The light sensor is added before the scan starts, so the screen can use it in auto flash
        // mode.
        shadowOf(sm).addSensor(light);
        set(CameraDriver.FLASH_MODE, 2);
        set(CameraDriver.AUTO_FOCUS, false);
        start();
        Camera cam = Host.camera(activity);
        // Flash mode 2 shows as the camera's on mode.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cam.getParameters().getFlashMode());
        assertFalse(shadowOf(cam).hasRequestedAutoFocus());

        Menu menu = menu();
        // The flash item's title names the current mode.
        assertEquals(activity.getString(com.fenrozo.epx.scanning.zxing_driver2.R.string.flash_on),
                menu.findItem(ScannerActivity.MENU_FLASH).getTitle().toString());
        // On -> off: stored back and applied.
        activity.onOptionsItemSelected(menu.findItem(ScannerActivity.MENU_FLASH));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        assertEquals(0, scanner.getValue(SettingGroups.SCANNER, CameraDriver.FLASH_MODE));
        // Off -> auto: follows the light sensor.
        activity.onOptionsItemSelected(menu().findItem(ScannerActivity.MENU_FLASH));
        assertEquals(1, scanner.getValue(SettingGroups.SCANNER, CameraDriver.FLASH_MODE));
        // In auto mode, a reading of 50 turns the flash on and a reading of 250 turns it off.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {50}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cam.getParameters().getFlashMode());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {250}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());

        // Auto focus toggled on screen: stored back and applied.
        activity.onOptionsItemSelected(menu().findItem(ScannerActivity.MENU_AUTO_FOCUS));
        assertEquals(true, scanner.getValue(SettingGroups.SCANNER, CameraDriver.AUTO_FOCUS));
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
    }

    @Test
    public void onScreenControlsFollowSettings() throws Exception {
        open(false);
        set(CameraDriver.SHOW_AUTO_FOCUS, false);
        start();
        Menu menu = menu();
        assertNotNull(menu.findItem(ScannerActivity.MENU_FLASH));
        // SHOW_AUTO_FOCUS false removes the focus item while the flash item stays.
        assertNull(menu.findItem(ScannerActivity.MENU_AUTO_FOCUS));
        // The batch toggle is stored as the scanner's setting: the screen then stays after a scan.
        activity.onOptionsItemSelected(menu.findItem(ScannerActivity.MENU_BATCH_MODE));
        assertEquals(true, scanner.getValue(SettingGroups.SCANNER, CameraDriver.BATCH_MODE));
        // Code 128 turned off in the formats chooser is stored and no longer decoded.
        activity.onOptionsItemSelected(menu().findItem(ScannerActivity.MENU_FORMATS));
        Host.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists the formats in ALL_FORMATS order, so Code 128's index there is its
        // position in the list.
        int c128 = ZXingScannerView.ALL_FORMATS.getSymbologyList().indexOf(Symbologies.SYMBOLOGY_CODE128);
        assertTrue(list.isItemChecked(c128));
        list.performItemClick(list.getChildAt(c128), c128, c128);
        assertEquals(false, scanner.getValue(Symbologies.SYMBOLOGY_CODE128, Settings.ENABLE));
        // The Code 128 frame is not reported, and the QR after it is, so exactly one status
        // arrives.
        Host.showBarcode(activity, BarcodeFormat.CODE_128, "C128", true);
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        Host.waitFor(() -> statuses.size() == 1);
        assertScanned(0, QR, Symbologies.SYMBOLOGY_QR);
        // Batch mode turned on above keeps the screen open after the scan.
        assertFalse(activity.isFinishing());

        set(CameraDriver.HIDE_ALL, true);
        // HIDE_ALL empties the whole menu.
        assertEquals(0, menu().size());
    }

    // --- helpers ---

    /** Connects a ScanManager to the bound services and opens the ZXing or Mobile Vision scanner. */
    private void open(boolean mobileVision) throws Exception {
        if (mobileVision) {
            Host.install("com.google.android.gms");
        }
        Host.bindServices();
        ScanManager manager = new ScanManager(Host.app());
        String name = mobileVision ? "Camera (Mobile Vision)" : "Camera (ZXing)";
        // A one-element array lets the wait lambda hand back the scanner it found, since a lambda
        // can only capture effectively final locals.
        ScannerInfo[] info = new ScannerInfo[1];
        // The services list the scanners asynchronously, so the test waits until the named one
        // appears.
        Host.waitFor(() -> {
            for (ScannerInfo i : manager.getAvailableScanners()) {
                if (name.equals(i.getName())) info[0] = i;
            }
            return info[0] != null;
        });
        scanner = manager.openScanner(info[0]);
        scanner.setCallback(new ScanManager.ScannerCallback() {
            @Override
            public void onScanStatus(ScanStatus status) {
                statuses.add(status);
            }
        });
    }

    /**
     * Every value set here goes to the SCANNER group.
     */
    private void set(com.fenrozo.epx.scanning.api.Setting setting, Object value) throws Exception {
        scanner.setValue(SettingGroups.SCANNER, setting, value);
    }

    /** Sets START_SCAN as a client does and starts the screen the driver asked for. */
    private void start() throws Exception {
        scanner.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
        // Lets the driver react to START_SCAN and start its screen; Robolectric only records the
        // intent, which the next line fetches.
        Host.idle();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull(intent);
        controller = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        activity = controller.get();
        // Drains the work queued by the activity setup before frames are fed.
        Host.idle();
    }

    /** QR turned off by the client is not decoded; EAN-13 still is. */
    private void assertQrDisabled(boolean mobileVision) throws Exception {
        open(mobileVision);
        // QR is disabled before the scan starts, so the screen opens with QR already off.
        new ScanManager.EasyScanner(scanner).setSymbologyEnabled(Symbologies.SYMBOLOGY_QR, false);
        start();
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        // Leaves time for a QR report that must not arrive.
        Host.settle(300);
        assertEquals(0, statuses.size());
        Host.showBarcode(activity, BarcodeFormat.EAN_13, EAN, true);
        Host.waitFor(() -> !statuses.isEmpty());
        assertScanned(0, EAN, Symbologies.SYMBOLOGY_EAN13);
    }

    /**
     * Needs batch mode on, since it checks that the screen is still open after two scans.
     */
    private void scanBoth() throws Exception {
        Host.showBarcode(activity, BarcodeFormat.QR_CODE, QR, false);
        Host.waitFor(() -> statuses.size() == 1);
        assertScanned(0, QR, Symbologies.SYMBOLOGY_QR);
        Host.showBarcode(activity, BarcodeFormat.EAN_13, EAN, true);
        Host.waitFor(() -> statuses.size() == 2);
        assertScanned(1, EAN, Symbologies.SYMBOLOGY_EAN13);
        assertFalse(activity.isFinishing());
    }

    /**
     * Checks that status i is a success with the given text and symbology.
     */
    private void assertScanned(int i, String text, Symbology symbology) {
        assertEquals(ScanStatus.STATUS_SUCCEEDED, statuses.get(i).getStatus());
        assertEquals(text, statuses.get(i).getBarcode());
        assertEquals(symbology, statuses.get(i).getSymbology());
    }

    private Menu menu() {
        // A new menu on each call picks up items and titles that changed since the last one.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
