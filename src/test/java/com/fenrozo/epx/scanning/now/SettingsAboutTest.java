/*
 * Robolectric checks of ScanNow's settings screen, its About page with the web pages it opens, and
 * the prompts to install companion apps. Every test calls Host.bindServices before building any
 * activity. Results are read back through shadows of the application, package manager,
 * notification manager and alert dialogs. A user's preference choice goes through the change
 * helper, which asks the change listener before storing. The find helper walks About's view tree
 * for a label, and webPage builds the GenericWebView that an About click started. Each started
 * intent is read right after the click that starts it, because getNextStartedActivity consumes
 * them in order.
 */
package com.fenrozo.epx.scanning.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrozo.epx.scanning.Host;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;
import com.fenrozo.epx.scanning.settings.ScannerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

/** J7 ScanNow's settings screen, J8 About and its web pages, J9 the companion-app prompts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    /**
     * Store page prefix; the expected package name is appended to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Test
    public void settingsScreen() {
        Host.bindServices();
        ActivityController<ScanNow> list = Robolectric.buildActivity(ScanNow.class).setup();
        // Host.startNextService runs the service start that ScanNow requested. The wait that
        // follows is needed because common.mScanner is read further down and is not set at once.
        Host.startNextService();
        Common common = Common.initCommon(Host.app(), null);
        Host.waitFor(() -> common.mScanner != null);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Hiding closes the notification at once; showing starts its service again.
        change(s.findPreference("hide_notification"), true);
        // Hiding must both remove the notification and record a stop of ScanNowService.
        assertNull(shadowOf(nm).getNotification(Common.NOTIFICATION_ID));
        assertEquals(ScanNowService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // After the preference goes back to false, the notification returns only once
        // Host.startNextService has run the requested start.
        change(s.findPreference("hide_notification"), false);
        assertFalse(common.prefs.getBoolean("hide_notification", true));
        Host.startNextService();
        assertNotNull(shadowOf(nm).getNotification(Common.NOTIFICATION_ID));

        // Without the gms package the first entry is the ZXing camera, and the summary echoes the
        // chosen entry's name.
        ListPreference scanner = (ListPreference) s.findPreference("scanner_id");
        assertTrue(scanner.isEnabled());
        assertEquals("Camera (ZXing)", scanner.getEntries()[0].toString());
        assertEquals("Camera (ZXing)", scanner.getSummary().toString());
        assertEquals("Tab-separated text", s.findPreference("share_format").getSummary().toString());
        // The listener accepts the choice, so the summary changes to the entry's text and the
        // value lands in common.prefs.
        change(s.findPreference("notification_behavior"), "clipboard");
        assertEquals("Copy the barcode to the clipboard", s.findPreference("notification_behavior").getSummary().toString());
        assertEquals("clipboard", common.prefs.getString("notification_behavior", null));

        // Advanced settings open ScannerSettings on the open scanner.
        Preference advanced = s.findPreference("advanced_settings");
        // The click listener is called directly rather than through a view. Host.idle lets queued
        // work finish before the started activity is read.
        advanced.getOnPreferenceClickListener().onPreferenceClick(advanced);
        Host.idle();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ScannerSettings.class.getName(), intent.getComponent().getClassName());
        // The scanner id travels as a long extra; the 0 default would show up here if the extra
        // were missing.
        assertEquals(common.mScanner.getScannerInfo().getId(),
                intent.getLongExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_ID", 0));
    }

    @Test
    public void scannerChoiceListsAndOpensTheScanners() {
        // With the gms package installed the camera driver offers two scanners, which is why two
        // entries are awaited below.
        Host.install("com.google.android.gms");
        // With no driver answering there is no scanner to choose.
        ComponentName driver = new ComponentName(Host.app(), CameraDriver.class);
        // With the bind filter removed no driver answers. After settling 500 ms the list is
        // disabled and titled no_scanners_avail.
        shadowOf(Host.app().getPackageManager()).clearIntentFilterForService(driver);
        Host.bindServices();
        SettingsActivity none = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.settle(500);
        assertFalse(none.findPreference("scanner_id").isEnabled());
        assertEquals(Host.app().getString(R.string.no_scanners_avail), none.findPreference("scanner_id").getTitle().toString());

        // Restoring the filter alone is not enough; the services are bound again so the lookup
        // finds the driver.
        shadowOf(Host.app().getPackageManager()).addIntentFilterForService(driver,
                new IntentFilter("com.fenrozo.epx.scanning.intent.action.BIND_DRIVER_SERVICE"));
        Host.bindServices();
        Common common = Common.initCommon(Host.app(), null);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference scanner = (ListPreference) s.findPreference("scanner_id");
        // Entries arrive asynchronously, so the list is polled until it is enabled and holds both
        // camera scanners.
        Host.waitFor(() -> scanner.isEnabled() && scanner.getEntries().length == 2);
        String name = scanner.getEntries()[1].toString();
        // Choosing the second entry makes Common open that scanner. Both the opened scanner's name
        // and the list summary must then equal the entry text.
        change(scanner, scanner.getEntryValues()[1].toString());
        Host.waitFor(() -> common.mScanner != null && common.mScanner.getScannerInfo() != null);
        assertEquals(name, common.mScanner.getScannerInfo().getName());
        assertEquals(name, scanner.getSummary().toString());
    }

    /** Symbology and timestamp columns are offered for the tab format only. */
    @Test
    public void shareColumnsFollowTheFormat() {
        Host.bindServices();
        // The preference file is written with commit before the activity is built, so the screen
        // starts in CSV mode.
        Host.app().getSharedPreferences("ScanNow", 0).edit().putString("share_format", "csv").commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference format = s.findPreference("share_format");
        assertEquals("CSV file", format.getSummary().toString());
        assertFalse(s.findPreference("share_symbology").isEnabled());
        assertFalse(s.findPreference("share_timestamp").isEnabled());
        // Each format change toggles the two column options: tab enables them, csv disables them
        // again.
        change(format, "tab");
        assertEquals("Tab-separated text", format.getSummary().toString());
        assertTrue(s.findPreference("share_symbology").isEnabled());
        assertTrue(s.findPreference("share_timestamp").isEnabled());
        change(format, "csv");
        assertFalse(s.findPreference("share_symbology").isEnabled());
        assertFalse(s.findPreference("share_timestamp").isEnabled());
    }

    /** Disabling rotation locks every open activity to the display's rotation; enabling frees them. */
    @Test
    public void rotationLockAndUnlock() {
        Host.bindServices();
        ScanNow list = Robolectric.buildActivity(ScanNow.class).setup().get();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A display rotation of 90 maps to SCREEN_ORIENTATION_LANDSCAPE. The later case at 270
        // maps to REVERSE_LANDSCAPE.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        change(s.findPreference("disable_rotation"), true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
        // An activity opened meanwhile is locked too.
        About about = Robolectric.buildActivity(About.class).setup().get();
        // About is built while the lock is on and gets the same orientation without any further
        // preference change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, about.getRequestedOrientation());

        change(s.findPreference("disable_rotation"), false);
        // Unlocking must reset every activity, including About, which was opened after the lock.
        for (Activity a : new Activity[] { list, s, about }) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        }
        // A new lock takes the display's rotation of that moment.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        change(s.findPreference("disable_rotation"), true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, list.getRequestedOrientation());
    }

    @Test
    public void aboutShowsVersionContactAndWebPages() {
        Host.bindServices();
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // Contact us starts a chooser that wraps a SENDTO intent; its data string must equal the
        // now_contact_us_url resource.
        find(about.getWindow().getDecorView(), "Contact us").performClick();
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(about.getString(R.string.now_contact_us_url), mail.getDataString());

        // Each web link is checked right after its click, because webPage consumes the next
        // started activity.
        find(about.getWindow().getDecorView(), "FAQ").performClick();
        webPage("FAQ", about.getString(R.string.now_faq_url));
        find(about.getWindow().getDecorView(), about.getString(R.string.now_sdg_community)).performClick();
        webPage(about.getString(R.string.now_sdg_community), about.getString(R.string.now_sdg_url));
    }

    @Test
    public void companionPromptsWhenNeitherAppIsInstalled() {
        Host.bindServices();
        ScanNow list = Robolectric.buildActivity(ScanNow.class).setup().get();
        // On a first start with neither companion installed, two dialogs follow each other. The
        // first one's positive button brings up the second, and the second's positive button opens
        // the idengine store page.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.update_dialog_message), shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.update_dialog_message2), shadowOf(second).getMessage().toString());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(STORE + "com.fenrozo.idengine", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // RoboMenu stands in for the options menu. Each install item opens the store page of its
        // own package.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.install_barliman));
        assertEquals(STORE + "com.fenrozo.epx.list", shadowOf(Host.app()).getNextStartedActivity().getDataString());
        list.onOptionsItemSelected(menu.findItem(R.id.install_idengine));
        assertEquals(STORE + "com.fenrozo.idengine", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // Once ever: a later start asks no more.
        ShadowAlertDialog.reset();
        // After the dialog record is cleared, a fresh ScanNow must show nothing.
        Robolectric.buildActivity(ScanNow.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noCompanionPromptsWhenEitherAppIsInstalled() {
        // Each companion is tried alone. It is deleted at the end of the pass, so the next pass
        // sees only the next package.
        for (String pkg : new String[] { "com.fenrozo.epx.list", "com.fenrozo.idengine" }) {
            Host.install(pkg);
            Host.bindServices();
            // The dialog record is cleared before the activity is built, so getLatestAlertDialog
            // reflects this start only.
            ShadowAlertDialog.reset();
            ScanNow list = Robolectric.buildActivity(ScanNow.class).setup().get();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            Menu menu = new RoboMenu(list);
            list.onCreateOptionsMenu(menu);
            // With a companion present, the options menu has neither install item.
            assertNull(menu.findItem(R.id.install_barliman));
            assertNull(menu.findItem(R.id.install_idengine));
            shadowOf(Host.app().getPackageManager()).deletePackage(pkg);
        }
    }

    /** Opens the web page About asked for and checks its title, its URL and its Up to ScanNow. */
    private static void webPage(String title, String url) {
        // Builds the page from the intent that About started last, so it must run right after the
        // click.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        GenericWebView page = Robolectric.buildActivity(GenericWebView.class, intent).setup().get();
        assertEquals(title, page.getTitle().toString());
        WebView web = page.findViewById(R.id.generic_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(ScanNow.class.getName(), page.getParentActivityIntent().getComponent().getClassName());
        // Up is shown only if the DISPLAY_HOME_AS_UP bit is set among the action bar's display
        // options.
        assertTrue((page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /** The visible view showing this text or described by it. */
    private static View find(View v, String text) {
        // Depth-first and pre-order, returning the first match. A TextView matches on its text,
        // and any view matches on its content description.
        if ((v instanceof TextView && text.equals(((TextView) v).getText().toString()))
                || text.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the subtree matches, which makes the caller's performClick throw.
        return null;
    }

    /** What a user's choice does: the change listener may veto it, otherwise it is stored. */
    private static void change(Preference p, Object value) {
        // With no listener the value is always stored; a listener returning false leaves the
        // preference unchanged. Only ListPreference with a String and CheckBoxPreference with a
        // Boolean are handled, and any other type fails the cast.
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        if (l == null || l.onPreferenceChange(p, value)) {
            if (p instanceof ListPreference) {
                ((ListPreference) p).setValue((String) value);
            } else {
                ((CheckBoxPreference) p).setChecked((Boolean) value);
            }
        }
        // Idles even after a veto, so work the listener posted completes before the caller
        // asserts.
        Host.idle();
    }
}
