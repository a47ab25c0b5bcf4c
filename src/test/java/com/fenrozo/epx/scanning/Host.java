package com.fenrozo.epx.scanning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.internal.StickyBinder;
import com.fenrozo.epx.scanning.now.Common;
import com.fenrozo.epx.scanning.scanservice.ScanService;
import com.fenrozo.epx.scanning.zxing_driver2.CameraDriver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import me.dm7.barcodescanner.core.ScannerActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric does not do by itself: creating the services that the app
 * binds, starting what the app asked for, the camera device, and letting time pass.
 */
public final class Host {

    /** The services created by bind(): a start of one of them reaches the bound instance. */
    private static final Set<ComponentName> bound = new HashSet<>();

    /**
     * Not instantiable; every member is static and shared by all tests in the sandbox.
     */
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric has no package-monitor service, which the menu's ShareActionProvider registers
     * with; the registration is dropped (registered in robolectric.properties).
     */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    /** Installs a package on the device, such as Play Services or a companion app. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The camera device the scan screen's view has open. */
    public static Camera camera(ScannerActivity a) {
        // Reads the camera from the first child of the content frame by its field, so that child
        // must be the scanner view; the result is null if the view has not opened one.
        return ReflectionHelpers.getField(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0), "mCamera");
    }

    /**
     * Shows the scan screen's camera one NV21 preview frame holding the barcode, centred on white,
     * and waits for its decoding; vertical draws it turned a quarter, as the camera sees it in
     * portrait.
     */
    public static void showBarcode(ScannerActivity a, BarcodeFormat format, String text, boolean vertical)
            throws Exception {
        Camera cam = camera(a);
        Camera.Size size = cam.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // QR codes get a square 300 by 300 box and other formats a wider 300 by 200 box.
        BitMatrix m = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 200);
        // A vertical barcode swaps the matrix's width and height on the frame.
        int bw = vertical ? m.getHeight() : m.getWidth(), bh = vertical ? m.getWidth() : m.getHeight();
        // NV21 is a full luma plane of w*h bytes followed by interleaved chroma at half resolution
        // both ways, w*h/2 bytes; a 640 by 480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma 255 makes the whole frame white.
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        // Chroma 128 is neutral, so the frame carries no colour.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // The barcode must fit inside the preview size; otherwise x0 or y0 goes negative and the
        // writes land outside their row or the array.
        int x0 = (w - bw) / 2, y0 = (h - bh) / 2;
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                // Only luma bytes are written, 0 for black; vertical reads the matrix transposed,
                // so pixel (x, y) takes the module at column y, row x.
                if (vertical ? m.get(y, x) : m.get(x, y)) nv21[(y0 + y) * w + x0 + x] = 0;
            }
        }
        // Delivers the frame on this thread, as the camera's preview callback would.
        shadowOf(cam).invokePreviewCallback(nv21);
        CountDownLatch l = new CountDownLatch(1);
        // Queued behind the frame's decoding on the scan screen's background runner, so the
        // count-down marks that decoding done as long as the runner keeps task order.
        a.runInBackground(l::countDown);
        if (!l.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("Frame not decoded");
        }
        // Runs whatever the decoding posted to the main thread before returning.
        idle();
    }

    /**
     * What the scan screen sends CameraDriver: a QR barcode, or the end of the scan (null), without
     * a camera frame.
     */
    public static void cameraResult(String text) {
        // Limited to this app's package, so only the app's own receivers get it.
        Intent i = new Intent(app().getString(com.fenrozo.epx.scanning.zxing_driver2.R.string.private_intent))
                .setPackage(app().getPackageName());
        if (text == null) {
            // A null text sends only the exiting flag, with no text or symbology.
            i.putExtra("exiting", true);
        } else {
            // The cast picks putExtra's Serializable overload for the symbology.
            i.putExtra("Text", text).putExtra("Symbology", (Serializable) Constants.Symbologies.SYMBOLOGY_QR);
        }
        app().sendBroadcast(i);
        // Runs the receivers before returning, so callers can assert at once.
        idle();
    }

    /** A back camera, as on a phone. */
    public static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, so it is the only and the first camera.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Forgets the app's statics of an earlier test in this sandbox: Common's singleton,
     * ScanManager's connection and the services' instances.
     */
    public static void reset() {
        // Marks every manager an earlier test left behind as closed, iterating a copy of the set.
        for (ScanManager manager : new ArrayList<ScanManager>(
                ReflectionHelpers.<Set<ScanManager>>getStaticField(ScanManager.class, "sScanManagerSet"))) {
            ReflectionHelpers.setField(manager, "mClosed", true);
        }
        StickyBinder binder = ReflectionHelpers.getStaticField(ScanManager.class, "stickyBinder");
        if (binder != null) {
            // Stops the old binder's timer before the binder is dropped, so it does not fire into
            // this test.
            ReflectionHelpers.callInstanceMethod(binder, "stopTimer");
        }
        ReflectionHelpers.setStaticField(ScanManager.class, "stickyBinder", null);
        ReflectionHelpers.setStaticField(ScanManager.class, "sScanService", null);
        ReflectionHelpers.setStaticField(ScanManager.class, "sAppContext", null);
        ReflectionHelpers.setStaticField(ScanManager.class, "mConnectionError", null);
        ReflectionHelpers.setStaticField(ScanManager.class, "sConnectionState",
                ReflectionHelpers.getStaticField(ScanManager.class, "sConnectionState").getClass().getEnumConstants()[0]);
        for (String map : new String[] { "sScannerMap", "sScannerInfoMap", "sScannerReadyMap" }) {
            // The maps are cleared in place rather than replaced.
            ReflectionHelpers.<Map<?, ?>>getStaticField(ScanManager.class, map).clear();
        }
        ReflectionHelpers.<Set<?>>getStaticField(ScanManager.class, "sScanManagerSet").clear();
        ReflectionHelpers.setStaticField(Common.class, "commonSingleton", null);
        ReflectionHelpers.setStaticField(ScanService.class, "thisScanServiceInstance", null);
        CameraDriver.currentScanner = null;
        // FileProvider keeps each authority's roots, but every test has its own files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Later starts of services bound in an earlier test are run again by startNextService.
        bound.clear();
        // A real unbind reports no disconnect; Robolectric's would make StickyBinder retry.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Creates CameraDriver, then ScanService, each served to whoever binds it, as the system would. */
    public static ScanService bindServices() {
        reset();
        addCamera();
        // CameraDriver is made bindable first, since ScanService may bind it as soon as it is set
        // up.
        bind(CameraDriver.class);
        return bind(ScanService.class);
    }

    /** Creates a service and hands its binder to every bind of its explicit component. */
    public static <T extends Service> T bind(Class<T> cls) {
        Intent intent = new Intent().setComponent(new ComponentName(app(), cls));
        // Lets startNextService skip starts of this component; a started intent is skipped only if
        // its component equals this one exactly.
        bound.add(intent.getComponent());
        T service = Robolectric.setupService(cls);
        // onBind runs once here, and every bind of this intent gets that same binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /** Starts the next activity the app asked for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Implicit intents, which name no component, count as none too.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume until it is visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the next start the app asked for of a service that is not bound already, or returns
     * null when it asked for none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T startNextService() {
        Intent intent;
        do {
            // Each intent taken here is consumed, including those skipped for naming no component
            // or a bound service.
            intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return null;
            }
        } while (intent.getComponent() == null || bound.contains(intent.getComponent()));
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Start flags 0 and start id 1.
            return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until it is idle. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's own threads and the main looper run for this long. */
    public static void settle(long ms) {
        // Real time: at least one idle and sleep pass runs even when ms is 0.
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        // Runs what the app's threads posted during the last sleep.
        idle();
    }

    /** Lets the app run until the condition holds; fails after twenty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A condition that already holds returns at once, without idling the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so later sleeps return at once and the waiting loops
            // spin until their deadline.
            Thread.currentThread().interrupt();
        }
    }
}
