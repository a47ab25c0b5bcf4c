package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.zxing_driver2.BarcodeAndSymbology;

import java.util.List;

/**
 * Camera frame view: owns the camera (old Camera API) while started, shows its preview and hands
 * each preview frame to the subclass through onPreviewFrame.
 */
public abstract class BarcodeScannerView extends FrameLayout implements Camera.PreviewCallback {
    private static final String TAG = BarcodeScannerView.class.getSimpleName();
    /**
     * Delay between two focus runs while auto focus is on and the camera has no continuous mode.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1000;

    public interface ResultHandler {
        /**
         * Called on the decoding thread with the barcodes found in one frame.
         */
        void handleResults(List<BarcodeAndSymbology> results);
    }

    public interface Formats {
        int size();

        List<Symbology> getSymbologyList();
    }

    protected int mCameraId;
    /**
     * Set when the camera is being stopped, so frames still in flight are dropped.
     */
    protected volatile boolean mCameraIsStopping;
    protected ResultHandler mResultHandler;
    protected ViewFinderView mViewFinderView;

    private Camera mCamera;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Focus runs are posted to the main looper, so removeCallbacks in stopCamera and setAutoFocus
     * can cancel any pending run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BarcodeScannerView(Context context) {
        super(context);
        mCameraId = findBackCamera();
        mViewFinderView = new ViewFinderView(context);
    }

    /**
     * The first back-facing camera, else camera 0.
     */
    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // With no cameras the loop is skipped and 0 is returned, and startCamera then fails to
            // open it.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getCameraInfo", e);
        }
        return 0;
    }

    /**
     * Replaces the children with a fresh preview surface; subclasses add their overlays after it.
     */
    public void setupLayout() {
        removeAllViews();
        addView(new CameraPreview(getContext()));
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public abstract void selectSymbologies(long[] symbologies);

    public abstract Formats allFormats();

    /**
     * Opens the camera and arms the preview callback; returns false when the camera cannot be
     * opened (in use, or no permission).
     */
    public boolean startCamera() {
        Debug.debug(TAG, "startCamera(" + mCameraId + ")");
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open camera " + mCameraId, e);
            return false;
        }
        // This is cleared only after a successful open, so frames of the new session pass.
        mCameraIsStopping = false;
        try {
            // A failure here is only logged, and the preview just shows turned.
            mCamera.setDisplayOrientation(DisplayUtils.getDisplayOrientationWrtCamera(getContext(), mCameraId));
        } catch (RuntimeException e) {
            Log.e(TAG, "setDisplayOrientation failed", e);
        }
        // The fresh surface is added only now that mCamera is set, because surfaceCreated does
        // nothing while mCamera is null.
        setupLayout();
        // Armed now rather than when the surface appears, so a frame can arrive as soon as the
        // preview runs.
        mCamera.setOneShotPreviewCallback(this);
        // The remembered torch and focus are reapplied to the new camera. Focus is applied again
        // in surfaceCreated once the preview runs.
        setFlash(mFlash);
        setAutoFocus(mAutoFocus);
        return true;
    }

    public void stopCamera() {
        Debug.debug(TAG, "stopCamera()");
        // This is set first, so frames still arriving during teardown are dropped and mDoAutoFocus
        // does not start another run.
        mCameraIsStopping = true;
        mHandler.removeCallbacks(mDoAutoFocus);
        if (mCamera != null) {
            // Any of these calls can throw on a camera in an error state. The release below still
            // runs.
            try {
                mCamera.cancelAutoFocus();
                mCamera.setOneShotPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "stopCamera", e);
            }
            // After release, mCamera is null, so setFlash and setAutoFocus only remember their
            // state until the next startCamera.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Torch on or off; remembered and applied again when the camera opens.
     */
    public void setFlash(boolean flag) {
        Debug.debug(TAG, "setFlash(" + flag + ")");
        mFlash = flag;
        if (mCamera == null) return;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // There is nothing to change without a flash unit, and the flag stays remembered.
            if (modes == null) return;    // no flash unit
            String mode = Camera.Parameters.FLASH_MODE_OFF;
            if (flag) {
                // Torch gives steady light while previewing. FLASH_MODE_ON is only the fallback,
                // because it fires only when a picture is taken.
                mode = modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
            }
            // A mode the camera lacks, even off, is skipped rather than set.
            if (modes.contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setFlash", e);
        }
    }

    /**
     * With auto focus on the camera focuses by itself: continuous mode when it has one, else a
     * focus run every AUTO_FOCUS_INTERVAL_MS. Remembered and applied again when the camera opens.
     */
    public void setAutoFocus(boolean state) {
        Debug.debug(TAG, "setAutoFocus(" + state + ")");
        mAutoFocus = state;
        // Any pending focus run is cancelled on every call, so switching on twice does not start
        // two focus loops.
        mHandler.removeCallbacks(mDoAutoFocus);
        if (mCamera == null) return;
        try {
            if (!state) {
                mCamera.cancelAutoFocus();
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes == null) return;
            // In continuous mode the camera focuses by itself, so no focus loop is started.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(parameters);
                // This starts the loop: the callback posts mDoAutoFocus after 1000 ms, which calls
                // autoFocus again with the same callback, until focus is turned off or the camera
                // stops.
                mCamera.autoFocus(mAutoFocusCallback);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setAutoFocus", e);
        }
    }

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The next run is posted whether focusing succeeded or not.
            mHandler.postDelayed(mDoAutoFocus, AUTO_FOCUS_INTERVAL_MS);
        }
    };

    private final Runnable mDoAutoFocus = new Runnable() {
        @Override
        public void run() {
            // A callback can post after stopCamera or setAutoFocus(false) removed pending runs, so
            // the state is checked again here.
            if (mCamera != null && mAutoFocus && !mCameraIsStopping) {
                try {
                    mCamera.autoFocus(mAutoFocusCallback);
                } catch (RuntimeException e) {
                    Log.e(TAG, "autoFocus", e);
                }
            }
        }
    };

    /**
     * The view-finder's framing rect scaled from view to preview coordinates (the preview fills
     * the view). When the view-finder has no size yet (not laid out, or not shown) the whole
     * preview is used.
     */
    public Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        Rect framingRect = mViewFinderView.getFramingRect();
        if (framingRect == null) {
            return new Rect(0, 0, previewWidth, previewHeight);
        }
        int viewWidth = mViewFinderView.getWidth();
        int viewHeight = mViewFinderView.getHeight();
        // Multiplying before dividing keeps precision in integer math. For a 1080x1920 view with
        // rect (135, 240, 945, 1680) and a 540x960 preview, this gives (67, 120, 472, 840).
        return new Rect(framingRect.left * previewWidth / viewWidth,
                framingRect.top * previewHeight / viewHeight,
                framingRect.right * previewWidth / viewWidth,
                framingRect.bottom * previewHeight / viewHeight);
    }

    /**
     * Shows the camera preview; the preview starts once its surface exists.
     */
    private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        CameraPreview(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface can appear after stopCamera, and then there is no camera to show.
            if (mCamera == null) return;
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                // Camera.autoFocus is only valid while the preview runs, so focus is applied again
                // here after startPreview.
                setAutoFocus(mAutoFocus);
            } catch (Exception e) {
                Log.e(TAG, "Cannot start preview", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera == null) return;
            try {
                // Only the preview stops here. The camera stays open until stopCamera.
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "stopPreview", e);
            }
        }
    }

    /**
     * Frame drawn over the preview; only the area inside it (the central three quarters each way)
     * is decoded.
     */
    public static class ViewFinderView extends View {
        private final Paint mPaint = new Paint();

        public ViewFinderView(Context context) {
            super(context);
            mPaint.setColor(Color.GREEN);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
        }

        /**
         * Null while the view has no size.
         */
        public Rect getFramingRect() {
            int width = getWidth();
            int height = getHeight();
            // The width and height are 0 until the view is laid out.
            if (width <= 0 || height <= 0) {
                return null;
            }
            // For an 800x600 view this gives (100, 75, 700, 525).
            return new Rect(width / 8, height / 8, width * 7 / 8, height * 7 / 8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect rect = getFramingRect();
            if (rect != null) {
                canvas.drawRect(rect, mPaint);
            }
        }
    }
}
