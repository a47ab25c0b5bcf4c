/*
 * Robolectric tests that start the ScannerSettings activity against the bound scan services and
 * check its expandable settings list by flattening the list's views into strings. Each test binds
 * the services through Host and opens the screen with open(), which waits until the list adapter
 * has at least one group. The groups, group, rows and child helpers read group headers and child
 * rows, and all of them build on describe. Some tests reach into the scanner's settings cache by
 * reflection, then rebuild or query SettingList directly. Wherever a change passes through the
 * service, Host.waitFor or Host.settle comes before the check.
 */
package com.fenrozo.epx.scanning.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.SettingCache;
import com.fenrozo.epx.scanning.internal.SettingParcel;
import com.fenrozo.epx.scanning.scanservice.ScanServiceTest;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;
import com.google.zxing.BarcodeFormat;

import me.dm7.barcodescanner.core.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ScannerSettings against the real ScanService and CameraDriver (J13 setup screen, J14 one-scanner
 * screen), and the rules its settings list rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsTest {
    /** Mobile Vision's groups: SCANNER (text, no ENABLE), other groups, then symbologies (switches). */
    private static final String GROUPS = "Scanner ...|Scan Failure Beep:true|Scan Success Beep:true|"
            + "Scan Success Vibrate:true|Aztec:true|Codabar:true|Code 128:true|Code 39:true|Code 93:true|"
            + "Datamatrix:true|EAN-13:true|EAN-8:true|Interleaved 2 of 5:true|PDF417:true|QR Code:true|"
            + "UPC-A:true|UPC-E:true";
    /**
     * A format string in the describe notation: text and choice rows read "label=value" and switch
     * rows read "label:checked". For example, String.format(SCANNER_ROWS, "ZXing") puts
     * "Model=ZXing" in the second row.
     */
    private static final String SCANNER_ROWS = "Manufacturer=Example Scanning Co.|Model=%s|Auto Focus:true|"
            + "Batch Mode:false|Duplicates=Discard for 3 seconds|Flash=Off|Hide All:false|"
            + "Show Auto Focus:true|Show Batch Mode:true|Show Formats:true";

    /** J13: the setup screen lists the scanners, shows the open one's settings and edits them. */
    @Test
    public void setupScreenShowsAndEditsScannerSettings() throws Exception {
        // The extra package is installed before binding, so the chooser lists two scanners and the
        // Mobile Vision one is selected first, as the asserts below expect.
        Host.install("com.google.android.gms");
        Host.bindServices();
        ScannerSettings a = open(null);
        // The chooser is looked up inside si_choice_layout because R.id.spinner also appears in
        // the choice rows of the list, such as Flash.
        Spinner chooser = a.findViewById(R.id.si_choice_layout).findViewById(R.id.spinner);
        assertEquals("Current Scanner", ((TextView) a.findViewById(R.id.choice_name)).getText().toString());
        assertEquals(2, chooser.getCount());
        assertEquals("Camera (Mobile Vision)", chooser.getSelectedItem());
        assertEquals(GROUPS, groups(a));
        // Group 0 is the SCANNER group, whose header is plain text with no switch.
        assertEquals(String.format(SCANNER_ROWS, "Mobile Vision"), rows(a, 0));

        // Selecting the other scanner opens it and rebuilds the list.
        chooser.setSelection(1);
        // Opening the other scanner is asynchronous, and the list rebuild can trail the open, so
        // the wait covers both the scanner name and the rebuilt rows.
        Host.waitFor(() -> a.scanner.getScannerInfo().getName().equals("Camera (ZXing)")
                && rows(a, 0).contains("Model=ZXing"));

        // A switch and a choice set the value on the scanner.
        ((Switch) child(a, 0, "Batch Mode").findViewById(R.id.si_boolean)).setChecked(true);
        ((Spinner) child(a, 0, "Flash").findViewById(R.id.spinner)).setSelection(2);
        // Gives both setValue calls time to reach the service before the values are read back.
        Host.settle(200);
        assertEquals(true, a.scanner.getValue(Constants.SettingGroups.SCANNER, CameraDriver.BATCH_MODE));
        // The spinner position is stored as the integer itself: position 2 reads back as 2.
        assertEquals(2, a.scanner.getValue(Constants.SettingGroups.SCANNER, CameraDriver.FLASH_MODE));

        // A keyboard wedge brings string rows; an edit there sets the value.
        a.scanManager.registerScanReceiver("wedge", 1, s -> { });
        // The wedge group only appears after the service reports the new receiver, so the test
        // waits for it.
        Host.waitFor(() -> groups(a).contains("Keyboard Wedge"));
        int wedge = group(a, "Keyboard Wedge");
        EditText prefix = child(a, wedge, "Prefix").findViewById(R.id.value);
        prefix.setText(">");
        // The edit is only written when the editor action DONE is sent, and the value is read
        // straight afterwards with no wait.
        prefix.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(">", a.scanner.getValue(Constants.SettingGroups.KBD_WEDGE, Constants.Settings.PREFIX));
        // A backslash before n and a tab come back from the editor as they were.
        a.scanner.setValue(Constants.SettingGroups.KBD_WEDGE, Constants.Settings.PREFIX, "C:\\new\t");
        // A fresh row is built from the setting info so the editor holds the new value. Sending
        // DONE then writes that text back unchanged, which shows that the backslash-n pair and the
        // tab survive the round trip.
        prefix = a.settingList.getStringView(a, a.scanner.getSettingInfo(Constants.SettingGroups.KBD_WEDGE,
                Constants.Settings.PREFIX)).findViewById(R.id.value);
        prefix.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("C:\\new\t", a.scanner.getValue(Constants.SettingGroups.KBD_WEDGE, Constants.Settings.PREFIX));

        // A choice changed by another client shows in its row.
        new ScanManager(Host.app()).openScanner(a.scanner.getScannerInfo())
                .setValue(Constants.SettingGroups.SCANNER, CameraDriver.FLASH_MODE, 1);
        // A second ScanManager writes Flash=1, and the row must follow it without any input on
        // this screen.
        Host.waitFor(() -> rows(a, 0).contains("Flash=Auto"));

        // The values survive a restart of the service.
        Host.bindServices();
        // A second bindServices followed by a new screen checks that the stored values are still
        // there afterwards.
        ScannerSettings b = open(null);
        b.findViewById(R.id.si_choice_layout).<Spinner>findViewById(R.id.spinner).setSelection(1);
        Host.waitFor(() -> rows(b, 0).contains("Model=ZXing"));
        // The rows string is passed as the failure message so a mismatch shows what the list held.
        assertTrue(rows(b, 0), rows(b, 0).contains("Batch Mode:true|Duplicates=Discard for 3 seconds|Flash=Auto"));
    }

    /** J13: Scan Now starts a scan each press (CameraDriver refuses a stop); the result is shown. */
    @Test
    public void scanNowShowsResultAndListFollowsScanScreen() throws Exception {
        Host.bindServices();
        // Without the camera permission, Scan Now would not reach the scan screen.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        ScannerSettings a = open(null);
        TextView button = a.findViewById(R.id.btn_scannow);
        button.performClick();
        // The label stays "Scan Now" because this camera driver offers no stop.
        assertEquals("Scan Now", button.getText().toString());
        ScannerActivity scan = Host.startNextActivity();
        assertNotNull(scan);

        // Batch mode turned on in the scan screen shows in the same switch of the list.
        Switch batch = child(a, 0, "Batch Mode").findViewById(R.id.si_boolean);
        Menu menu = new RoboMenu(scan);
        scan.onCreateOptionsMenu(menu);
        scan.onOptionsItemSelected(menu.findItem(ScannerActivity.MENU_BATCH_MODE));
        Host.waitFor(batch::isChecked);
        // child() calls getChildView with no convert view, yet it gets the same Switch back, so
        // the row view is kept and updated in place rather than rebuilt.
        assertSame(batch, child(a, 0, "Batch Mode").findViewById(R.id.si_boolean));

        Host.showBarcode(scan, BarcodeFormat.QR_CODE, "HELLO", false);
        TextView data = a.findViewById(R.id.editData);
        // The decoded text reaches the screen asynchronously, so the test waits for it before
        // checking the type label.
        Host.waitFor(() -> data.getText().toString().equals("HELLO"));
        assertEquals("QR Code", ((TextView) a.findViewById(R.id.editType)).getText().toString());

        // A second press starts another scan.
        button.performClick();
        // A second press clears the previous result before the new scan starts.
        assertEquals("", data.getText().toString());
        assertEquals(ScannerActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Scan Now", button.getText().toString());
    }

    /** A scanner that can stop: Stop Scan, and a setting change during the scan leaves it running. */
    @Test
    public void settingChangesDuringAScanLeaveItRunning() throws Exception {
        Host.bindServices();
        // Adds a test driver whose scanner can stop; it becomes the second entry in the chooser.
        ScanServiceTest.Driver d = ScanServiceTest.addDriver();
        ScannerSettings a = open(null);
        a.findViewById(R.id.si_choice_layout).<Spinner>findViewById(R.id.spinner).setSelection(1);
        Host.waitFor(() -> a.scanner.getScannerInfo().getName().equals("Test scanner"));
        // The calls recorded while the scanner was opened are cleared, so only the scan's own
        // calls remain.
        d.sets.clear();
        TextView button = a.findViewById(R.id.btn_scannow);
        button.performClick();
        assertEquals("Stop Scan", button.getText().toString());
        ArrayList<SettingParcel> changed = new ArrayList<>();
        // Flags 5 include the supported bit 1 and not the hidden bit 8, so this counts as a real,
        // visible change.
        changed.add(new SettingParcel(new SettingAndValue(Constants.SettingGroups.SCANNER, Constants.Settings.MODEL_NUMBER, "T2", 5)));
        // The driver reports the change through the service callback, as a device would.
        d.cb.onSettingsChanged(d.info.getId(), new ParcelableObject(changed));
        Host.idle();
        // The only call sent is the start: the settings change did not stop or restart the running
        // scan.
        assertEquals(Arrays.asList("SCANNER/START_SCAN=true"), d.sets);
    }

    /** J13: About shows the version; Choose default sets the chosen scanner as the default. */
    @Test
    public void menuShowsVersionAndChoosesDefault() {
        // With the extra package installed, two scanners are listed and ZXing is item 1 in the
        // dialog.
        Host.install("com.google.android.gms");
        Host.bindServices();
        ScannerSettings a = open(null);
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
        a.onAboutMenuClicked(menu.findItem(R.id.about));
        // Lets the dialog be shown before the latest dialog is fetched.
        Host.idle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertEquals("Version: 1.0", shadowOf(about).getMessage().toString());

        a.onChooseDefaultClicked(menu.findItem(R.id.choose_default));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose default scanner", shadowOf(choose).getTitle().toString());
        assertEquals("Camera (ZXing)", shadowOf(choose).getItems()[1].toString());
        shadowOf(choose).clickOnItem(1);
        // Lets the choice reach the service before the default is read back.
        Host.idle();
        assertEquals("Camera (ZXing)", a.scanManager.getDefaultScanner().getName());
    }

    /** J14: started for one scanner, as ScanNow's advanced settings does, it shows that scanner. */
    @Test
    public void oneScannerScreenShowsItsNameAndSettings() throws Exception {
        Host.bindServices();
        ScanManager manager = new ScanManager(Host.app());
        Host.waitFor(() -> !manager.getAvailableScanners().isEmpty());
        // Under Robolectric the activity is not started; its intent is only recorded, and the next
        // line fetches it to open the screen.
        manager.openScanner(manager.getAvailableScanners().get(0)).startScannerSettingsActivity();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        ScannerSettings a = open(intent);
        assertNotNull(a.findViewById(R.id.activity_scanner_settings));
        // The one-scanner layout has no Scan Now button.
        assertNull(a.findViewById(R.id.btn_scannow));
        assertEquals("Scanner Name", ((TextView) a.findViewById(R.id.name)).getText().toString());
        TextView value = a.findViewById(R.id.value);
        // The name arrives from the service after the screen is shown, so the test waits for it.
        Host.waitFor(() -> value.getText().toString().equals("Camera (ZXing)"));
        assertEquals(String.format(SCANNER_ROWS, "ZXing"), rows(a, 0));
    }

    /** Shown only when supported (flag 1), not hidden (flag 8) and with a value. */
    @Test
    public void ignoresHiddenUnsupportedAndEmptySettings() {
        SettingGroup g = Constants.SettingGroups.SCANNER;
        Setting s = CameraDriver.BATCH_MODE;
        // Flag 1 alone means supported and not hidden, so the setting is shown.
        assertFalse(SettingList.ignoreSetting(new SettingAndValue(g, s, true, 1)));
        // 5 is 1 plus 4: the supported bit is set and the hidden bit 8 is clear, so it is still
        // shown.
        assertFalse(SettingList.ignoreSetting(new SettingAndValue(g, s, true, 5)));
        // 9 is 1 plus 8: supported but hidden, so it is ignored.
        assertTrue(SettingList.ignoreSetting(new SettingAndValue(g, s, true, 9)));
        // 2 lacks the supported bit 1, so it is ignored.
        assertTrue(SettingList.ignoreSetting(new SettingAndValue(g, s, true, 2)));
        assertTrue(SettingList.ignoreSetting(new SettingAndValue(g, s, true, 0)));
        // A null value is ignored even though the setting is supported.
        assertTrue(SettingList.ignoreSetting(new SettingAndValue(g, s, null, 1)));
        // A null entry is ignored rather than failing.
        assertTrue(SettingList.ignoreSetting(null));
    }

    /** A group whose ENABLE is hidden has no switch; with no rows either, it is left out. */
    @Test
    public void aHiddenGroupSwitchLeavesAnEmptyGroupOut() {
        Host.bindServices();
        ScannerSettings a = open(null);
        // Reads the scanner's cached settings by reflection, so the flags can be changed without a
        // service round trip.
        SettingCache cache = ReflectionHelpers.getField(a.scanner, "allSettings");
        // Flags 9 mark the ENABLE of the Scan Success Beep group as supported but hidden.
        cache.get(Constants.SettingGroups.BEEP_SUCCESS, Constants.Settings.ENABLE).setFlags(9);
        // The list is rebuilt so it reads the changed cache.
        a.settingList = new SettingList(a);
        // Scan Failure Beep is followed directly by Scan Success Vibrate, so the Scan Success Beep
        // group, which has no switch and no rows, is dropped.
        assertTrue(groups(a), groups(a).contains("Scan Failure Beep:true|Scan Success Vibrate:true"));
    }

    /** Integer values show in switches (non-zero is on), Boolean values in number rows (1/0). */
    @Test
    public void convertsBetweenIntegerAndBoolean() {
        Host.bindServices();
        ScannerSettings a = open(null);
        SettingCache cache = ReflectionHelpers.getField(a.scanner, "allSettings");
        SettingAndValue batch = cache.get(Constants.SettingGroups.SCANNER, CameraDriver.BATCH_MODE);
        SettingAndValue flash = cache.get(Constants.SettingGroups.SCANNER, CameraDriver.FLASH_MODE);
        // 2 is non-zero, so the switch shows as on.
        batch.setValue(2);
        assertTrue(((Switch) a.settingList.getBooleanView("Batch", batch)).isChecked());
        batch.setValue(0);
        assertFalse(((Switch) a.settingList.getBooleanView("Batch", batch)).isChecked());
        // false is shown as 0 in a number row.
        flash.setValue(false);
        assertEquals("0", a.settingList.getIntegerView(a, flash).<TextView>findViewById(R.id.value).getText().toString());
        // true is taken as 1, which is position 1 of the Flash choices, "Auto".
        flash.setValue(true);
        Spinner choice = a.settingList.getChoiceView(a, flash).findViewById(R.id.spinner);
        assertEquals("Auto", choice.getSelectedItem());
    }

    /** Starts the screen and waits for its settings list. */
    private static ScannerSettings open(Intent intent) {
        // A null intent opens the full setup screen; an intent from startScannerSettingsActivity
        // opens the one-scanner screen.
        ScannerSettings a = Robolectric.buildActivity(ScannerSettings.class, intent).setup().get();
        // The list is built only after the service answers, so the test waits until it exists and
        // has at least one group.
        Host.waitFor(() -> a.settingList != null && a.settingList.getExpandableListAdapter() != null
                && a.settingList.getExpandableListAdapter().getGroupCount() > 0);
        // Drains the work still queued after the list appears before the test reads it.
        Host.idle();
        return a;
    }

    private static ExpandableListAdapter adapter(ScannerSettings a) {
        return a.settingList.getExpandableListAdapter();
    }

    /**
     * Each header is built fresh, with a null convert view, and described; the descriptions are
     * joined with "|", giving strings like GROUPS.
     */
    private static String groups(ScannerSettings a) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter(a).getGroupCount(); g++) {
            names.add(describe(adapter(a).getGroupView(g, false, null, a.settingList)));
        }
        return String.join("|", names);
    }

    /**
     * Returns the first group whose description starts with the label. A missing group throws
     * AssertionError, so the test fails and names the label.
     */
    private static int group(ScannerSettings a, String label) {
        for (int g = 0; g < adapter(a).getGroupCount(); g++) {
            if (describe(adapter(a).getGroupView(g, false, null, a.settingList)).startsWith(label)) {
                return g;
            }
        }
        throw new AssertionError("No group " + label);
    }

    /**
     * Uses the same "|" joining as groups, applied to the child rows of one group.
     */
    private static String rows(ScannerSettings a, int group) {
        List<String> rows = new ArrayList<>();
        for (int c = 0; c < adapter(a).getChildrenCount(group); c++) {
            rows.add(describe(adapter(a).getChildView(group, c, false, null, a.settingList)));
        }
        return String.join("|", rows);
    }

    /**
     * Prefix matching returns the first row whose description starts with the label, so a shorter
     * label can match an earlier, longer one.
     */
    private static View child(ScannerSettings a, int group, String label) {
        for (int c = 0; c < adapter(a).getChildrenCount(group); c++) {
            View v = adapter(a).getChildView(group, c, false, null, a.settingList);
            if (describe(v).startsWith(label)) {
                return v;
            }
        }
        throw new AssertionError("No row " + label);
    }

    /** "label:checked" for switches, "label=value" for other rows, the text for headers. */
    private static String describe(View v) {
        // Switch is checked before TextView because Switch is itself a TextView.
        if (v instanceof Switch) {
            return ((Switch) v).getText() + ":" + ((Switch) v).isChecked();
        }
        if (v instanceof Spinner) {
            return "=" + ((Spinner) v).getSelectedItem();
        }
        if (v instanceof TextView) {
            // An EditText gets a leading "=" so it joins its label as a value; a plain TextView is
            // a label or header.
            return (v instanceof EditText ? "=" : "") + ((TextView) v).getText();
        }
        StringBuilder sb = new StringBuilder();
        // Views that are neither ViewGroup nor TextView end up as an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = describe(((ViewGroup) v).getChildAt(i));
            // An "=" goes between parts unless the next part already begins with "=" or ":".
            // Labels "Model" and "ZXing" give "Model=ZXing", while "Flash" followed by a Spinner's
            // "=Off" gives "Flash=Off" with no doubled sign.
            sb.append(sb.length() > 0 && !s.startsWith("=") && !s.startsWith(":") ? "=" : "").append(s);
        }
        return sb.toString();
    }
}
