/*
 * Runs ScanNow's user jobs end to end with the real scan service and camera driver bound. The jobs
 * are first start and scanner choice, scanning into the list, removing entries, sharing, and the
 * details screen. ScanNowRulesTest also uses the static helpers here. start marks the companion
 * prompt shown, binds the services, builds ScanNow and lets it settle, and startOpened also runs
 * the next started service and waits for the camera scanner. Tests seed the saved list through
 * BarcodeList before starting, then check the screen, the saved list and the intents started.
 */
package com.fenrozo.epx.scanning.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import me.dm7.barcodescanner.core.ScannerActivity;

/** ScanNow's jobs J1-J5 end to end, with the real scan service and camera driver bound. */
@RunWith(RobolectricTestRunner.class)
public class ScanNowTest {

    /**
     * Host part: Robolectric has no package-monitor service, which the menu's
     * ShareActionProvider registers with; the registration is dropped.
     */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        /**
         * The empty body makes registering a no-op, so the share menu can be built.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    static Application app() {
        return Host.app();
    }

    static SharedPreferences prefs() {
        // The "ScanNow" preferences file opened in private mode, 0.
        return app().getSharedPreferences("ScanNow", 0);
    }

    static Common common() {
        // Tests rely on this returning the shared state ScanNow already set up, not a new one.
        return Common.initCommon(app(), null);
    }

    /** Binds the services and starts ScanNow; the companion prompt is marked as shown. */
    static ActivityController<ScanNow> start() {
        // Set before building, so the companion prompt never becomes the latest dialog a test
        // inspects.
        prefs().edit().putBoolean("has_shown_update_dialog", true).commit();
        Host.bindServices();
        ActivityController<ScanNow> c = Robolectric.buildActivity(ScanNow.class).setup();
        // Lets the asynchronous binding and scanner listing run before the caller checks anything.
        Host.settle(200);
        return c;
    }

    static ScanNow startOpened() {
        ScanNow a = start().get();
        // Running the service ScanNow queued is what opens the scanner.
        Host.startNextService();
        Host.waitFor(() -> common().mEasyScanner != null);
        Host.idle();
        return a;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View row(ScanNow a, int position) {
        RecyclerView list = a.findViewById(R.id.barcode_list);
        // Idling first lets the RecyclerView lay out its rows; a row not laid out gives a null
        // holder, and reading itemView would then throw.
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The intent the menu's share item hands out, as its ShareActionProvider holds it. */
    static Intent sharedIntent(ScanNow a) throws Exception {
        // The share item is left out while the list is empty, so null means there is nothing to
        // share.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        if (m.findItem(R.id.share_list) == null) {
            return null;
        }
        // Reads back the intent the share item's ShareActionProvider set on the chooser model kept
        // under that history file name.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, a), ClassParameter.from(String.class, "scannow_share_history.xml"));
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    @Test
    public void j1StartShowsEmptyListStartsServiceAndOpensTheOnlyScanner() {
        ScanNow a = start().get();
        // An empty saved list shows the now_empty view.
        assertTrue(shown(a.findViewById(R.id.now_empty)));
        assertNotNull(Host.<ScanNowService>startNextService());
        Host.waitFor(() -> common().mScanner != null);
        Host.idle();
        // With one scanner there is no chooser: it opens, toasts its name and stores its id under
        // scanner_id.
        assertEquals("Scanner: Camera (ZXing)", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(common().mScanner.getScannerInfo().getId()), prefs().getString("scanner_id", null));
        // Activity states are stored and read under one key.
        assertTrue(common().isScanNowVisible());
    }

    @Test
    public void j1TwoScannersBringTheChooserAndTheChoiceIsRemembered() {
        Host.install("com.google.android.gms");
        // With hide_notification set, ScanNow does not start the service, so none is queued.
        prefs().edit().putBoolean("hide_notification", true).commit();
        ActivityController<ScanNow> c = start();
        assertNull(Host.startNextService());
        Host.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog d = latestDialog();
        // Two scanners are listed, and none is checked because no scanner_id is stored yet.
        assertEquals(2, d.getListView().getCount());
        assertEquals(-1, d.getListView().getCheckedItemPosition());
        String chosen = shadowOf(d).getItems()[1].toString();
        shadowOf(d).clickOnItem(1);
        Host.idle();
        assertFalse(d.isShowing());
        assertEquals(chosen, common().mScanner.getScannerInfo().getName());
        assertEquals(String.valueOf(common().mScanner.getScannerInfo().getId()), prefs().getString("scanner_id", null));

        // After destroy and a new start, the chooser shows again with item 1, the stored choice,
        // checked.
        c.pause().stop().destroy();
        Host.idle();
        ShadowDialog.reset();
        start();
        Host.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(1, latestDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void j2ScanPutsTheDecodedBarcodeAtTheTopOfTheSavedList() throws Exception {
        // Seeded before start, so the list loads it as its only entry.
        new BarcodeList(app()).add("4006381333931", Constants.Symbologies.SYMBOLOGY_EAN13);
        ScanNow a = startOpened();
        // Set to false, so the saved value checked below is the user's own false and not a
        // default.
        common().mScanner.setValue(Constants.SettingGroups.SCANNER, CameraDriver.SHOW_BATCH_MODE, false);
        a.findViewById(R.id.scan_button).performClick();
        ScannerActivity s = Host.startNextActivity();
        // startScan saved the user's value and shows batch mode on the camera screen.
        assertEquals(Boolean.FALSE, common().savedShowBatchMode);
        // The batch item is still on the camera screen's menu although the user set false, so
        // startScan turned it on.
        Menu m = new RoboMenu(s);
        s.onCreateOptionsMenu(m);
        assertNotNull(m.findItem(ScannerActivity.MENU_BATCH_MODE));

        Host.showBarcode(s, BarcodeFormat.QR_CODE, "HELLO SCAN", false);
        // A size of 2 means the scan joined the seeded entry instead of replacing it.
        Host.waitFor(() -> common().mBarcodeList.size() == 2);
        Host.idle();
        assertEquals("HELLO SCAN", text(row(a, 0), R.id.barcode));
        assertEquals("QR Code", text(row(a, 0), R.id.symbology));
        assertEquals("4006381333931", text(row(a, 1), R.id.barcode));
        assertFalse(shown(a.findViewById(R.id.now_empty)));
        BarcodeList saved = new BarcodeList(app());
        assertEquals("HELLO SCAN", saved.getBarcode(0));
        assertEquals(Constants.Symbologies.SYMBOLOGY_QR, saved.getSymbology(0));
        // The row pushed down opens its entry at its new place.
        row(a, 1).performClick();
        // Position 1, because the new scan pushed the seeded entry down one place.
        assertEquals(1, shadowOf(app()).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void j3SwipeRemovesOneAndDeleteAsksBeforeClearing() {
        // Seeded in the order one, two, three, so the list shows three, two, one.
        BarcodeList seed = new BarcodeList(app());
        for (String b : new String[] { "one", "two", "three" }) {
            seed.add(b, Constants.Symbologies.SYMBOLOGY_QR);
        }
        ScanNow a = start().get();
        RecyclerView list = a.findViewById(R.id.barcode_list);
        Host.idle();
        // Swiping position 1 removes "two". "one" moves up to position 1, and the saved list holds
        // three, then one.
        a.simpleItemTouchCallback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        Host.idle();
        assertEquals(2, common().mBarcodeList.size());
        assertEquals("one", text(row(a, 1), R.id.barcode));
        BarcodeList saved = new BarcodeList(app());
        assertEquals(2, saved.size());
        assertEquals("three", saved.getBarcode(0));
        assertEquals("one", saved.getBarcode(1));

        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(m.findItem(R.id.delete_barcodes));
        AlertDialog d = latestDialog();
        assertEquals(app().getString(R.string.clear_list), shadowOf(d).getMessage());
        // Cancel leaves both entries in place.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(2, common().mBarcodeList.size());

        a.onOptionsItemSelected(m.findItem(R.id.delete_barcodes));
        // OK clears the list both in memory and in storage.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, new BarcodeList(app()).size());
        assertTrue(shown(a.findViewById(R.id.now_empty)));

        ShadowDialog.reset();
        // With the list empty, delete raises no dialog at all.
        a.onOptionsItemSelected(m.findItem(R.id.delete_barcodes));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void j4ShareOffersTabTextAndCsvFileOnlyWithEntries() throws Exception {
        ScanNow a = start().get();
        // There is no share item while the list is empty.
        assertNull(sharedIntent(a));
        common().mBarcodeList.add("ABC", Constants.Symbologies.SYMBOLOGY_QR, 1000L);
        // With both extra columns on, the tab text adds the symbology and UTC time; 1000 ms prints
        // as 00:00:01 UTC.
        prefs().edit().putBoolean("share_symbology", true).putBoolean("share_timestamp", true).commit();
        Intent tab = sharedIntent(a);
        assertEquals(Intent.ACTION_SEND, tab.getAction());
        assertEquals("ABC\tQR Code\t1970-01-01 00:00:01 UTC\n", tab.getStringExtra(Intent.EXTRA_TEXT));

        prefs().edit().putString("share_format", "csv").commit();
        Intent csv = sharedIntent(a);
        // CSV goes out as a FileProvider Uri to barcodes.csv. Its header marks the times as UTC,
        // so the values carry no suffix.
        assertEquals("text/csv", csv.getType());
        Uri uri = csv.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenrozo.epx.scanning.now.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/barcodes.csv"));
        File file = new File(app().getFilesDir(), "share/barcodes.csv");
        assertEquals("Barcode,Symbology,Timestamp (UTC)\n\"ABC\",\"QR Code\",\"1970-01-01 00:00:01\"\n",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void j5TapOpensDetailsWithActionsCopyAndDelete() {
        // The space and ampersand test URL encoding. The text is not a 13-digit number, so the
        // shop button stays hidden.
        new BarcodeList(app()).add("978 3&x", Constants.Symbologies.SYMBOLOGY_QR, 5000L);
        ActivityController<ScanNow> c = start();
        row(c.get(), 0).performClick();
        c.pause();
        HandleBarcodeActivity h = Host.startNextActivity();
        assertEquals("978 3&x", text(h.getWindow().getDecorView(), R.id.full_barcode));
        assertEquals("QR Code", text(h.getWindow().getDecorView(), R.id.symbology));
        // The details screen uses the default locale date-time format, not the UTC form used for
        // sharing.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(5000L)), text(h.getWindow().getDecorView(), R.id.time));
        assertTrue(shown(h.findViewById(R.id.search_barcode)));
        assertFalse(shown(h.findViewById(R.id.shop_barcode)));
        // The details screen counts as ScanNow being visible.
        assertTrue(common().isScanNowVisible());

        h.findViewById(R.id.search_barcode).performClick();
        // The space is encoded as %20 and the ampersand as %26.
        assertEquals("https://encrypted.google.com/search?q=978%203%26x",
                shadowOf(app()).getNextStartedActivity().getDataString());

        h.findViewById(R.id.copy_barcode).performClick();
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("978 3&x", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Clipboard: 978 3&x", ShadowToast.getTextOfLatestToast());

        View delete = h.findViewById(R.id.delete_barcode);
        assertTrue(shown(delete));
        // A long press only toasts the name. The click deletes the entry, finishes the screen and
        // empties the saved list.
        delete.performLongClick();
        assertEquals(app().getString(R.string.now_delete), ShadowToast.getTextOfLatestToast());
        delete.performClick();
        assertTrue(h.isFinishing());
        assertEquals(0, new BarcodeList(app()).size());
    }
}
