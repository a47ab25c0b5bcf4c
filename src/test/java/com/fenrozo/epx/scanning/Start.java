package com.fenrozo.epx.scanning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrozo.epx.scanning.now.ScanNow;
import com.fenrozo.epx.scanning.settings.ScannerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts each program on Robolectric, with the camera driver and the scan service bound as the
 * system would, and prints what its screen shows. Run by the README's start commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void scanNow() {
        Host.bindServices();
        Activity activity = Robolectric.buildActivity(ScanNow.class).setup().get();
        // Runs the service start ScanNow asked for while being set up, if any; starts of the bound
        // services are skipped.
        Host.startNextService();
        // Three seconds of real time for the app's threads and posted work before the screen is
        // read.
        Host.settle(3000);
        print(activity);
    }

    @Test
    public void scannerSettings() {
        Host.bindServices();
        Activity activity = Robolectric.buildActivity(ScannerSettings.class).setup().get();
        Host.settle(3000);
        print(activity);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        printTexts(activity.getWindow().getDecorView());
        // The latest toast of this test, if any.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs still showing are printed; dismissed ones stay in the shown list.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " "
                        + shadowOf((AlertDialog) dialog).getMessage());
                // List items are printed only for dialogs that have a list.
                if (((AlertDialog) dialog).getListView() != null) {
                    for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) {
                        System.out.println("    " + item);
                    }
                }
            }
        }
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : n.actions) {
                System.out.println("    [" + action.title + "]");
            }
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed; an empty one prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
