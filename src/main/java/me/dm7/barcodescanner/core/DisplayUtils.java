package me.dm7.barcodescanner.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DisplayUtils {
    private static final String TAG = DisplayUtils.class.getSimpleName();

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; an undefined configuration is
     * decided by the display's width and height.
     */
    public static int getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Without a defined orientation, a square display counts as landscape.
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            orientation = metrics.widthPixels < metrics.heightPixels
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Degrees (0, 90, 180 or 270) the camera image must be turned clockwise to show upright on the
     * display, from the camera's mounting and the display's rotation. A camera without info counts
     * as a back camera mounted at 0 degrees.
     */
    public static int getDisplayOrientationWrtCamera(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // If this fails, info keeps its defaults: facing 0, which is CAMERA_FACING_BACK, and
            // orientation 0.
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            Log.e(TAG, "getCameraInfo(" + cameraId + ")", e);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera image is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the result non-negative, since Java's % keeps the sign. A back camera
        // at 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Debug aid: writes an NV21 frame as a JPEG file of the given name on external storage.
     */
    public static void saveNv21DataToJpeg(byte[] data, int width, int height, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 90 is the JPEG quality, on a scale of 0 to 100.
            image.compressToJpeg(new Rect(0, 0, width, height), 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + file, e);
        }
    }
}
