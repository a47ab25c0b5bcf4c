/*
 * Runs barcode detection on camera preview frames with the Google Mobile Vision BarcodeDetector
 * and reports each hit as a BarcodeAndSymbology. Each preview callback copies the frame and hands
 * it to the activity's background runner. handlePreviewFrame wraps the NV21 bytes in a Frame with
 * the display rotation, runs detection, and converts each Vision format flag to a Symbology
 * through the shared ALL_FORMATS table. It passes that list to the result handler, then asks for
 * the next frame. selectSymbologies rebuilds the detector from the chosen ids, and the stopping
 * flag is checked between the slow steps so a stopping camera is not re-armed.
 */
package me.dm7.barcodescanner.vision;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.zxing_driver2.BarcodeAndSymbology;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.ScannerActivity;

public class MobileVisionView extends BarcodeScannerView {
    private static final String TAG = MobileVisionView.class.getSimpleName();

    private BarcodeDetector mBarcodeDetector;
    /**
     * Starts as the shared table's own list; selectSymbologies assigns a new list rather than
     * editing this one, so ALL_FORMATS keeps every entry.
     */
    private List<Integer> mFormats = ALL_FORMATS.getList();

    /**
     * Frame counter for the debug dump below; because of short-circuit evaluation it only advances
     * while saveDebugImage is true, and then every tenth frame is written.
     */
    int count = 0;
    boolean saveDebugImage = false;

    private ScannerActivity mActivity;

    public MobileVisionView(ScannerActivity activity) {
        super(activity);
        Debug.debug(TAG, "MobileVisionView(ScannerActivity activity)");

        // Must be set before initBarcodeDetector, which passes the activity to the detector
        // builder as its context.
        mActivity = activity;

        initBarcodeDetector();
    }

    /**
     * Merges the selected Vision format flags into one mask by OR-ing them, so AZTEC and QR_CODE
     * together give a mask with both flags set; an empty list gives 0.
     */
    private int getFormats() {
        int f = 0;
        for (int format : mFormats) {
            f |= format;
        }
        return f;
    }

    /**
     * Builds a fresh detector for the current mFormats; it runs once in the constructor and again
     * after every selectSymbologies call.
     */
    private void initBarcodeDetector() {
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(mActivity);
        builder.setBarcodeFormats(getFormats());
        mBarcodeDetector = builder.build();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Debug.verbose(TAG, "onPreviewFrame()");
        // Copies the bytes so the background task works on its own array rather than the one
        // handed to the callback; any exception is logged inside the task so it does not escape
        // the background runner.
        final byte[] copy = data.clone();
        mActivity.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    handlePreviewFrame(copy, camera);
                } catch (Exception e) {
                    Log.e(TAG, "Error:", e);
                }
            }
        });
    }

    private void handlePreviewFrame(byte[] data, Camera camera) {
        Debug.verbose(TAG, "handlePreviewFrame()");

        if (mCameraIsStopping) return;

        // With no handler the frame is dropped, but the callback is re-armed so frames keep
        // arriving until one is set.
        if (mResultHandler == null) {
            Log.e(TAG, "mResultHandler is null!");
            camera.setOneShotPreviewCallback(this);
            return;
        }

        long time1 = System.currentTimeMillis();

        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;

        Debug.verbose(TAG, "Preview image width " + width + " height " + height);

        Frame.Builder builder = new Frame.Builder();
        // A direct buffer of exactly the frame's length carries the NV21 bytes into the Frame.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
        byteBuffer.put(data);
        builder.setImageData(byteBuffer, width, height, ImageFormat.NV21);

        int rotation = DisplayUtils.getDisplayOrientationWrtCamera(getContext(), mCameraId);
        Debug.verbose(TAG, "Setting frame rotation to " + rotation);
        // Frame rotation counts quarter turns, so a display angle of 270 degrees becomes 3 and 90
        // becomes 1.
        builder.setRotation(rotation / 90);

        Frame frame = builder.build();

        if (saveDebugImage && count++ % 10 == 0)
            DisplayUtils.saveNv21DataToJpeg(data, width, height, "camera-preview-frame.jpg");

        // Checked again after building the frame so a stop requested meanwhile skips the costly
        // detection.
        if (mCameraIsStopping) return;

        SparseArray<Barcode> barcodes = mBarcodeDetector.detect(frame);

        ArrayList<BarcodeAndSymbology> byas = new ArrayList<>();

        for (int i = 0; i < barcodes.size(); i++) {
            Barcode barcode = barcodes.valueAt(i);

            // Entries lacking either value are logged and skipped, so the handler may receive an
            // empty list.
            if (barcode == null || barcode.displayValue == null || barcode.rawValue == null) {
                Log.e(TAG, "Ignoring bad barcode");
                continue;
            }
            Symbology symbol = GoogleVisionToEpxB(barcode.format);

            BarcodeAndSymbology byi = new BarcodeAndSymbology(barcode.rawValue, symbol);
            Debug.verbose(TAG, "Found " + byi);
            byas.add(byi);
        }

        mResultHandler.handleResults(byas);

        if (mCameraIsStopping) return;

        // The one-shot callback delivers a single frame, so re-arming here asks for the next frame
        // only after this one has been handled.
        camera.setOneShotPreviewCallback(this);

        long time2 = System.currentTimeMillis();
        Debug.verbose(TAG, "handlePreviewFrame time " + (time2 - time1) + " ms");
    }

    /**
     * Looks the Vision format flag up in ALL_FORMATS; a flag not in the table maps to
     * SYMBOLOGY_UNKNOWN instead of null.
     */
    public static Symbology GoogleVisionToEpxB(int format) {

        Symbology s = ALL_FORMATS.getSymbology(format);
        return s != null ? s : Constants.Symbologies.SYMBOLOGY_UNKNOWN;
    }

    public static final AllFormats ALL_FORMATS = new AllFormats();

    @Override
    public void selectSymbologies(long[] symbologyIds) {
        // Ids with no Vision equivalent come back as -1 and are left out; the detector is then
        // rebuilt so the new mask takes effect.
        mFormats = new ArrayList<>();
        for (long sym : symbologyIds) {
            int format = ALL_FORMATS.idToFormat(sym);
            if (format >= 0)
                mFormats.add(format);
        }

        initBarcodeDetector();
    }

    @Override
    public Formats allFormats() {
        return ALL_FORMATS;
    }

    /**
     * Table linking each supported Vision format flag to its Symbology: formatList and
     * symbologyList grow in step, and formatConversion holds both directions in one map, keyed by
     * the boxed Integer flag and by the Symbology.
     */
    public static class AllFormats implements Formats {
        private List<Integer> formatList = new ArrayList<>();
        private HashMap<Object, Object> formatConversion = new HashMap<>();    // format to Symbology and back
        private List<Symbology> symbologyList = new ArrayList<>();

        private List<Integer> getList() {
            return formatList;
        }

        AllFormats() {
            // Google Vision barcode format flags
            add(Barcode.AZTEC, Constants.Symbologies.SYMBOLOGY_AZTEC);
            add(Barcode.CODABAR, Constants.Symbologies.SYMBOLOGY_CODABAR);
            add(Barcode.CODE_39, Constants.Symbologies.SYMBOLOGY_CODE39);
            add(Barcode.CODE_93, Constants.Symbologies.SYMBOLOGY_CODE93);
            add(Barcode.CODE_128, Constants.Symbologies.SYMBOLOGY_CODE128);
            add(Barcode.DATA_MATRIX, Constants.Symbologies.SYMBOLOGY_DATAMATRIX);
            add(Barcode.EAN_8, Constants.Symbologies.SYMBOLOGY_EAN8);
            add(Barcode.EAN_13, Constants.Symbologies.SYMBOLOGY_EAN13);
            add(Barcode.ITF, Constants.Symbologies.SYMBOLOGY_INT_2OF5);
            add(Barcode.PDF417, Constants.Symbologies.SYMBOLOGY_PDF417);
            add(Barcode.QR_CODE, Constants.Symbologies.SYMBOLOGY_QR);
            add(Barcode.UPC_A, Constants.Symbologies.SYMBOLOGY_UPCA);
            add(Barcode.UPC_E, Constants.Symbologies.SYMBOLOGY_UPCE);
        }

        public Symbology getSymbology(int format) {
            return (Symbology) formatConversion.get(format);
        }

        /**
         * Writes both lists and both map directions; adding the same flag twice would list it
         * twice while the map keeps only the last pairing.
         */
        public void add(Integer format, Symbology symbology) {
            formatList.add(format);
            symbologyList.add(symbology);
            formatConversion.put(format, symbology);
            formatConversion.put(symbology, format);
        }

        @Override
        public int size() {
            return formatList.size();
        }

        @Override
        public List<Symbology> getSymbologyList() {
            return symbologyList;
        }

        /**
         * When the id's Symbology is not in the map, the null result fails to unbox to int and the
         * caught exception yields -1; an exception from Utilities.getSymbology also yields -1.
         */
        public int idToFormat(long id) {
            try {
                return (int) formatConversion.get(Utilities.getSymbology(id));
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
