/*
 * Checks the rules under ScanNow's jobs one at a time. They cover each toast startScan gives when
 * it cannot scan, the tab and CSV share formats, which detail buttons each kind of content shows,
 * the intents those buttons start, the files written for sharing and how BarcodeList persists. The
 * detail tests build HandleBarcodeActivity straight from an intent made by details and read
 * started intents back from the shadow application. Shared files are read from the share folder
 * under the app's files directory.
 */
package com.fenrozo.epx.scanning.now;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.scanservice.ScanService;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules ScanNow's jobs rest on: startScan's checks, share formats, content types, files, the list. */
@RunWith(RobolectricTestRunner.class)
public class ScanNowRulesTest {

    /**
     * BUTTONS and NAMES run in parallel, ten entries each. NAMES[i] is the long-press label of
     * BUTTONS[i], so the two arrays must keep the same order.
     */
    private static final int[] BUTTONS = { R.id.add_contact, R.id.add_calendar_event, R.id.share_contact,
            R.id.www_button, R.id.email_button, R.id.phone_call, R.id.search_barcode, R.id.shop_barcode,
            R.id.copy_barcode, R.id.delete_barcode };
    private static final int[] NAMES = { R.string.add_contact, R.string.add_calendar_event, R.string.share,
            R.string.follow_link, R.string.send_email, R.string.make_phone_call, R.string.search_internet,
            R.string.search_amazon, R.string.copy_to_clipboard, R.string.now_delete };

    /**
     * A bare VEVENT with no VCALENDAR wrapper and no UID; the calendar share test relies on both
     * being missing.
     */
    private static final String VEVENT = "BEGIN:VEVENT\nSUMMARY:Meeting\nDTSTART:20260101T100000Z\nEND:VEVENT";
    /**
     * The N field holds "Doe,John", last name then first; add_contact turns it into "John Doe".
     */
    private static final String MECARD = "MECARD:N:Doe,John;TEL:5551234;;";

    /**
     * Every details intent uses QR symbology at position 0; only the barcode text varies.
     */
    private static Intent details(String barcode) {
        return new Intent(Host.app(), HandleBarcodeActivity.class).putExtra("barcode", barcode)
                .putExtra("symbology", Constants.Symbologies.SYMBOLOGY_QR.getId()).putExtra("position", 0);
    }

    private static HandleBarcodeActivity open(String barcode) {
        // Host.reset runs before each screen is built, so each open starts from a reset host.
        Host.reset();
        return Robolectric.buildActivity(HandleBarcodeActivity.class, details(barcode)).setup().get();
    }

    /** Presses a button and returns the intent it started. */
    private static Intent press(HandleBarcodeActivity h, int button) {
        h.findViewById(button).performClick();
        // Pops the next started activity intent; this is null when the click started nothing.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static File share(String name) {
        return new File(Host.app().getFilesDir(), "share/" + name);
    }

    private static void assertScanToast(ScanNow a, int message) {
        // Resetting first makes the latest toast the one this click produced.
        ShadowToast.reset();
        a.findViewById(R.id.scan_button).performClick();
        assertEquals(Host.app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startScanChecksGiveTheirOwnToasts() {
        // Two scanners and none chosen yet: no scanner open.
        Host.install("com.google.android.gms");
        // A second package is installed, so two scanners are listed and none is chosen; ScanNow
        // waits on the chooser with no scanner open.
        ScanNow a = ScanNowTest.start().get();
        Host.waitFor(() -> ScanNowTest.latestDialog() != null && ScanNowTest.latestDialog().isShowing());
        assertScanToast(a, R.string.no_scanner_open);

        // The service binds but no driver does: no scanners.
        Host.reset();
        // CameraDriver is made unbindable while ScanService still binds. The manager connects, but
        // no scanner is offered.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), CameraDriver.class));
        Host.bind(ScanService.class);
        a = Robolectric.buildActivity(ScanNow.class).setup().get();
        Host.waitFor(() -> ReflectionHelpers.<ScanManager>getField(ScanNowTest.common(), "mScanManager").isConnected());
        // Gives the failed driver bind time to finish before the scan button is pressed.
        Host.settle(300);
        assertScanToast(a, R.string.no_scanners_avail);

        // The scan service will not bind: not connected.
        Host.reset();
        // Here ScanService itself cannot bind, so the manager never connects.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), ScanService.class));
        a = Robolectric.buildActivity(ScanNow.class).setup().get();
        Host.settle(300);
        assertScanToast(a, R.string.not_connected);
        Host.reset();
    }

    /** A listed scanner that will not open gives its toast and leaves no scanner open. */
    @Test
    public void aScannerThatWillNotOpenGivesItsToast() {
        Host.reset();
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), CameraDriver.class));
        Host.bind(ScanService.class);
        Robolectric.buildActivity(ScanNow.class).setup();
        Host.waitFor(() -> ReflectionHelpers.<ScanManager>getField(ScanNowTest.common(), "mScanManager").isConnected());
        // A single scanner named "Gone" with id 1 is offered while CameraDriver is unbindable.
        // Opening it fails, the toast starts with "Could not connect to" and mScanner stays null.
        ScanNowTest.common().mStubApiCallback.onScannersAvailable(Arrays.asList(new ScannerInfoImpl("Gone", 1L)));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not connect to"));
        assertNull(ScanNowTest.common().mScanner);
        Host.reset();
    }

    @Test
    public void shareFormatsFollowTheSettings() throws Exception {
        ScanNow a = ScanNowTest.start().get();
        // Times are 0 and 61000 ms. 61000 ms is 61 s, which prints as 00:01:01 in UTC.
        ScanNowTest.common().mBarcodeList.add("A,1", Constants.Symbologies.SYMBOLOGY_QR, 0L);
        ScanNowTest.common().mBarcodeList.add("B", Constants.Symbologies.SYMBOLOGY_EAN13, 61000L);
        // Tab is the default, with no extra columns unless asked for.
        assertEquals("B\nA,1\n", ScanNowTest.sharedIntent(a).getStringExtra(Intent.EXTRA_TEXT));
        // Before this, the default tab format with no extra columns gives one barcode per line,
        // newest first. "A,1" keeps its comma unquoted there.
        ScanNowTest.prefs().edit().putString("share_format", "csv").commit();
        // Called only so the menu writes the CSV file. Each field is quoted, so the comma in "A,1"
        // stays inside its field.
        ScanNowTest.sharedIntent(a);
        assertEquals("Barcode,Symbology,Timestamp (UTC)\n\"B\",\"EAN-13\",\"1970-01-01 00:01:01\"\n"
                + "\"A,1\",\"QR Code\",\"1970-01-01 00:00:00\"\n", read(share("barcodes.csv")));
    }

    @Test
    public void detailsButtonsFollowTheContentAndNameThemselves() {
        Host.bindServices();
        // Each case pairs barcode text with the buttons it must show besides copy and delete. A
        // leading space and an upper-case scheme still make a link, and a 13-digit number gets the
        // shop button as well as search.
        String[][] cases = {
            { "BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nURL:http://x.example\nEND:VCARD", "add_contact share_contact" },
            { MECARD, "add_contact share_contact" },
            { VEVENT, "add_calendar_event share_contact" },
            { " HTTPS://x.example/a", "www_button" },
            { "mailto:a@b.example", "email_button" },
            { "MATMSG:TO:a@b.example;SUB:Hi;BODY:Yo;;", "email_button" },
            { "TEL:+15551234", "phone_call" },
            { "4006381333931", "shop_barcode search_barcode" },
            { "hello 42", "search_barcode" },
        };
        HandleBarcodeActivity h = open("");
        for (String[] c : cases) {
            // One screen is reused, as for a new barcode from the notification.
            h.onNewIntent(details(c[0]));
            // onNewIntent on the one reused screen checks that the buttons are reset for each
            // barcode, not only turned on.
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < BUTTONS.length; i++) {
                View b = h.findViewById(BUTTONS[i]);
                if (b.getVisibility() == View.VISIBLE) {
                    shown.add(h.getResources().getResourceEntryName(BUTTONS[i]));
                    // A long press on each visible button must toast that button's name from
                    // NAMES.
                    b.performLongClick();
                    assertEquals(h.getString(NAMES[i]), ShadowToast.getTextOfLatestToast());
                }
            }
            List<String> expected = new ArrayList<>(List.of(c[1].split(" ")));
            expected.add("copy_barcode");
            expected.add("delete_barcode");
            // Both sides are sorted so button order does not matter; c[0] becomes the failure
            // message.
            assertEquals(c[0], expected.stream().sorted().toList(), shown.stream().sorted().toList());
        }
    }

    @Test
    public void detailsActionsStartTheirIntents() throws Exception {
        Host.bindServices();
        // The add_contact intent carries "Doe,John" as "John Doe".
        Intent i = press(open(MECARD), R.id.add_contact);
        assertEquals(ContactsContract.Intents.Insert.ACTION, i.getAction());
        assertEquals("John Doe", i.getStringExtra(ContactsContract.Intents.Insert.NAME));

        i = press(open(MECARD), R.id.share_contact);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/x-vcard", i.getType());
        // The share passes a FileProvider content Uri for scandata.vcf, and that file holds the
        // MECARD text unchanged.
        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenrozo.epx.scanning.now.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/scandata.vcf"));
        assertEquals(MECARD, read(share("scandata.vcf")));

        i = press(open(VEVENT), R.id.add_calendar_event);
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("Meeting", i.getStringExtra(CalendarContract.Events.TITLE));

        assertEquals("http://X.example/a?b=1", press(open("HTTP://X.example/a?b=1"), R.id.www_button).getDataString());
        assertEquals("mailto:a@b.example", press(open("mailto:a@b.example"), R.id.email_button).getDataString());
        i = press(open("MATMSG:TO:a@b.example;SUB:Hi;BODY:Yo;;"), R.id.email_button);
        // MATMSG goes to a compose action, with TO as a one-element address array and SUB as the
        // subject.
        assertEquals("com.android.mail.intent.action.LAUNCH_COMPOSE", i.getAction());
        assertArrayEquals(new String[] { "a@b.example" }, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("tel:+15551234", press(open("tel:+15551234"), R.id.phone_call).getDataString());
        // The shop button puts the digits into a search URL as field-keywords.
        assertEquals("http://www.amazon.com/s/?field-keywords=4006381333931",
                press(open("4006381333931"), R.id.shop_barcode).getDataString());
    }

    @Test
    public void calendarShareGetsWrapperAndUidOnlyWhenMissing() throws Exception {
        Host.bindServices();
        // The bare VEVENT is shared as text/calendar.
        Intent i = press(open(VEVENT), R.id.share_contact);
        assertEquals("text/calendar", i.getType());
        String ics = read(share("scandata.ics"));
        assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\nVERSION:2.0\n"));
        // A VCALENDAR header with VERSION:2.0 is added, a numeric UID goes right after
        // BEGIN:VEVENT, and the closing lines are appended.
        assertTrue(ics, ics.matches("(?s).*\nBEGIN:VEVENT\nUID:\\d+@barcode-scanner.example\nSUMMARY:Meeting\n.*"));
        assertTrue(ics, ics.endsWith("\nEND:VEVENT\nEND:VCALENDAR\n"));

        String full = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:1@x\nSUMMARY:Meeting\nDTSTART:20260101T100000Z\n"
                + "END:VEVENT\nEND:VCALENDAR\n";
        // A full calendar that already has a UID is written back byte for byte.
        press(open(full), R.id.share_contact);
        assertEquals(full, read(share("scandata.ics")));
    }

    @Test
    public void listKeepsOrderSymbologyAndTimeAcrossLoads() {
        // Each BarcodeList constructed loads the stored list, so a new instance sees what earlier
        // ones saved.
        BarcodeList list = new BarcodeList(Host.app());
        for (int n = 0; n < 100; n++) {
            list.add("barcode number " + n, n % 2 == 0 ? Constants.Symbologies.SYMBOLOGY_QR
                    : Constants.Symbologies.SYMBOLOGY_EAN13, 1000L * n);
        }
        // remove(0) drops the newest entry, "barcode number 99". That leaves 99 entries with 98
        // first; 98 is even, so its type is QR and its time is 98000.
        list.remove(0);
        BarcodeList loaded = new BarcodeList(Host.app());
        assertEquals(99, loaded.size());
        assertEquals("barcode number 98", loaded.getBarcode(0));
        assertEquals(Constants.Symbologies.SYMBOLOGY_QR, loaded.getSymbology(0));
        assertEquals(98000L, loaded.getTime(0));
        // The oldest entry sits at the last index, 98.
        assertEquals("barcode number 0", loaded.getBarcode(98));
        // Loading leaves the file whole.
        assertEquals(99, new BarcodeList(Host.app()).size());
        // The extra load still finds 99 entries, so reading leaves the store whole; clear then
        // empties the stored list too.
        loaded.clear();
        assertEquals(0, new BarcodeList(Host.app()).size());
    }
}
