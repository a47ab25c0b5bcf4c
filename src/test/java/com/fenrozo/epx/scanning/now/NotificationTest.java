/*
 * Drives the ScanNow notification end to end under Robolectric. setUp starts the list screen, runs
 * the next started ScanNowService and waits until the shared Common holds an opened camera
 * scanner, so every test starts with the notification posted. tap hands a notification's pending
 * service intent straight to that service. scan then opens the camera screen, shows it a QR code
 * and waits until the barcode heads Common's list and a result screen is queued. The tests check
 * which activity shows the result, the clipboard notice and its timing, the restored batch
 * settings, and the Close and List actions.
 */
package com.fenrozo.epx.scanning.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import me.dm7.barcodescanner.core.ScannerActivity;

/** J6: the ScanNow notification, its scan, its actions and where a scan is shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Kept so tests can pause and stop the list screen, which takes it out of the front and
     * changes which activity receives a scan.
     */
    private ActivityController<ScanNow> list;
    /**
     * Taken from the next started service, so it is the instance ScanNow itself started; tap
     * delivers intents to it.
     */
    private ScanNowService service;
    /**
     * Shared state every test reads: the opened scanner, the barcode list and the preferences.
     */
    private Common common;

    /** ScanNow started as the user would, its service run, and the camera scanner opened. */
    @Before
    public void setUp() {
        Host.bindServices();
        list = Robolectric.buildActivity(ScanNow.class).setup();
        service = Host.startNextService();
        // The tests read the scanner and the list through this return value, so they rely on
        // initCommon giving back the state ScanNow already set up.
        common = Common.initCommon(Host.app(), null);
        // The scanner opens asynchronously after the service starts; without this wait the first
        // tap could find no scanner.
        Host.waitFor(() -> common.mEasyScanner != null);
        Host.idle();
        // Drops dialogs recorded during start-up, so getLatestDialog later returns only a dialog
        // the test itself raised.
        ShadowDialog.reset();
    }

    @Test
    public void notificationTapScansAndShowsTheBarcode() throws Exception {
        Notification n = notification();
        assertEquals("ScanNow", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to scan a barcode", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.now_ic_notif, n.getSmallIcon().getResId());
        assertEquals("Close", n.actions[0].title.toString());
        assertEquals("List", n.actions[1].title.toString());

        // The user leaves ScanNow, then taps the notification.
        list.pause().stop();
        // The list screen was stopped first; while it is resumed the result goes to
        // HandleBarcodeActivity instead, as resumedScreenDecidesWhichActivityShowsTheScan shows.
        tap(n.contentIntent);
        // The notification's scan switches both batch settings off before the camera opens, so
        // both read false here, not null.
        assertEquals(false, batchMode());
        assertEquals(false, showBatchMode());
        scan("HELLO-1");

        HandleBarcodeActivity shown = Host.startNextActivity();
        assertEquals(HandleBarcodeFromNotification.class, shown.getClass());
        assertTrue(shown.getIntent().getBooleanExtra("from_notification", false));
        assertEquals("HELLO-1", common.mBarcodeList.get(0).barcode);
        assertEquals("HELLO-1", ((TextView) shown.findViewById(R.id.full_barcode)).getText().toString());
        // Its button goes back to the list.
        shown.findViewById(R.id.goto_barcode_list).performClick();
        // The list button finishes this screen and starts ScanNow.
        assertTrue(shown.isFinishing());
        assertEquals(ScanNow.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batchSettingsAreRestoredAfterTheScan() throws Exception {
        // Both batch settings are turned on before the tap, so that restoring them after the scan
        // can be observed.
        common.mScanner.setValue(Constants.SettingGroups.SCANNER, CameraDriver.BATCH_MODE, true);
        common.mScanner.setValue(Constants.SettingGroups.SCANNER, CameraDriver.SHOW_BATCH_MODE, true);
        tap(notification().contentIntent);
        assertEquals(false, batchMode());
        assertEquals(false, showBatchMode());
        scan("HELLO-2");
        // The restore may land after scan returns, so the test polls rather than asserting once;
        // Boolean.TRUE.equals keeps a null from passing.
        Host.waitFor(() -> Boolean.TRUE.equals(batchMode()) && Boolean.TRUE.equals(showBatchMode()));
    }

    @Test
    public void clipboardBehaviourCopiesAndShowsTheNotice() throws Exception {
        // commit writes synchronously, so the service already sees "clipboard" when the tap is
        // handled.
        common.prefs.edit().putString("notification_behavior", "clipboard").commit();
        tap(notification().contentIntent);
        scan("HELLO-3");

        // In clipboard mode the result goes to InvisibleActivity. The clip is already set before
        // that activity is built, so the copy happens at scan time.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(InvisibleActivity.class.getName(), intent.getComponent().getClassName());
        ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO-3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // OK closes the dialog and the activity.
        InvisibleActivity a = Robolectric.buildActivity(InvisibleActivity.class, intent).setup().get();
        // The notice is an AlertDialog that quotes the copied text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copied to the clipboard: HELLO-3", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(a.isFinishing());

        // A second barcode while the notice shows replaces it; the screen stays for the new one.
        ActivityController<InvisibleActivity> next = Robolectric.buildActivity(InvisibleActivity.class, intent).setup();
        // A new intent with another barcode reaches a live InvisibleActivity. Its notice switches
        // to HELLO-5 and the activity is not finishing.
        next.pause().newIntent(new Intent(intent).putExtra("barcode", "HELLO-5")).resume();
        Host.idle();
        assertFalse(next.get().isFinishing());
        assertEquals("Copied to the clipboard: HELLO-5",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Destroyed before the timing check, so only the next InvisibleActivity and its dialog are
        // alive.
        next.pause().stop().destroy();

        // Left alone, both close after four seconds.
        ActivityController<InvisibleActivity> c = Robolectric.buildActivity(InvisibleActivity.class, intent).setup();
        // This dialog is kept so it can be checked after the activity is destroyed.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 3900 ms leaves the activity open and 200 ms more, 4100 in all, finishes it, which
        // brackets a four-second close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(c.get().isFinishing());
        // The system then destroys the finished activity.
        c.pause().stop().destroy();
        // The dialog is checked only after destroy, the point at which the system would remove the
        // finished activity.
        assertFalse(dialog.isShowing());
    }

    /** The list screen or the barcode screen in front takes the result; any other, the notification's screen. */
    @Test
    public void resumedScreenDecidesWhichActivityShowsTheScan() throws Exception {
        // The list screen is still resumed from setUp, so the result goes to
        // HandleBarcodeActivity.
        tap(notification().contentIntent);
        scan("HELLO-4");
        assertEquals(HandleBarcodeActivity.class.getName(), nextStarted().getComponent().getClassName());

        list.pause().stop();
        // The list is now stopped and a resumed details screen takes its place. The result still
        // goes to HandleBarcodeActivity, and the intent then has no from_notification extra.
        ActivityController<HandleBarcodeActivity> details = Robolectric.buildActivity(HandleBarcodeActivity.class,
                new Intent(Host.app(), HandleBarcodeActivity.class).putExtra("barcode", "X")).setup();
        // showBarcode is called directly with the first list entry and position 0, which skips a
        // second camera scan.
        service.showBarcode(common.mBarcodeList.get(0), 0);
        Intent intent = nextStarted();
        assertEquals(HandleBarcodeActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("from_notification"));

        // Once the details screen is paused, no ScanNow screen is resumed, so the notification's
        // own screen is used.
        details.pause();
        service.showBarcode(common.mBarcodeList.get(0), 0);
        assertEquals(HandleBarcodeFromNotification.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void closeHidesTheNotificationAndListOpensScanNow() throws Exception {
        Notification n = notification();
        // List is an activity pending intent aimed at ScanNow, so it opens the list without going
        // through the service.
        Intent listIntent = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertTrue(shadowOf(n.actions[1].actionIntent).isActivityIntent());
        assertEquals(ScanNow.class.getName(), listIntent.getComponent().getClassName());

        // Close is a service intent, delivered just like a tap.
        tap(n.actions[0].actionIntent);
        // Close cancels every notification, stops ScanNowService and stores hide_notification as
        // true. With that preference set, ScanNowTest's chooser test expects ScanNow not to start
        // the service.
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        assertEquals(ScanNowService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(common.prefs.getBoolean("hide_notification", false));
    }

    /** Starts of a killed app's service: the system's restart with no intent, or a bare Close. */
    @Test
    public void aRestartedServiceShowsTheNotificationAndABareCloseEndsQuietly() {
        // The Close intent is copied from the live notification before the fresh service instances
        // are built.
        Intent close = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        ScanNowService restarted = Robolectric.buildService(ScanNowService.class).create().get();
        // A null intent with START_FLAG_REDELIVERY is the system restarting a killed service, and
        // it must still go to the foreground with a notification.
        restarted.onStartCommand(null, Service.START_FLAG_REDELIVERY, 1);
        assertNotNull(shadowOf(restarted).getLastForegroundNotification());
        // A fresh service given only Close goes through create, start and destroy; the test passes
        // if none of them throws.
        Robolectric.buildService(ScanNowService.class, close).create().startCommand(0, 1).destroy();
    }

    private static NotificationManager manager() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // Looked up by Common.NOTIFICATION_ID; the assert fails fast if the service has not posted
        // it.
        Notification n = shadowOf(manager()).getNotification(Common.NOTIFICATION_ID);
        assertNotNull(n);
        return n;
    }

    /** The system delivers a notification's service intent to the running service. */
    private void tap(android.app.PendingIntent pi) {
        // The notification's tap and its Close both use service intents, so anything else fails
        // here.
        assertTrue(shadowOf(pi).isServiceIntent());
        service.onStartCommand(shadowOf(pi).getSavedIntent(), 0, 2);
        // Runs queued main-looper work, so the scan request has been made before the caller goes
        // on.
        Host.idle();
    }

    private static Intent nextStarted() {
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Null is the default passed in, so an unset value reads as null; the tests compare with false
     * or Boolean.TRUE, so null never passes.
     */
    private Object batchMode() {
        return common.mScanner.getValue(Constants.SettingGroups.SCANNER, CameraDriver.BATCH_MODE, null);
    }

    private Object showBatchMode() {
        return common.mScanner.getValue(Constants.SettingGroups.SCANNER, CameraDriver.SHOW_BATCH_MODE, null);
    }

    /** Opens the camera screen the scan asked for, shows it a QR code and waits for the result. */
    private void scan(String text) throws Exception {
        // The camera screen is started asynchronously after the tap, so this waits until it is
        // queued.
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        ScannerActivity a = Host.startNextActivity();
        assertNotNull(a);
        Host.idle();
        Host.showBarcode(a, BarcodeFormat.QR_CODE, text, false);
        // Waits for both the barcode at index 0 and a queued result screen, so the caller can
        // check either one at once.
        Host.waitFor(() -> common.mBarcodeList.size() > 0 && text.equals(common.mBarcodeList.get(0).barcode)
                && shadowOf(Host.app()).peekNextStartedActivity() != null);
    }
}
