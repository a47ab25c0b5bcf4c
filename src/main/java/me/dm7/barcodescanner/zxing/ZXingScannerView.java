/*
 * Decodes barcodes from camera preview frames with ZXing, reading several codes per frame through
 * a GenericMultipleBarcodeReader wrapped around a MultiFormatReader. Each preview callback copies
 * the frame into a background task. handlePreviewFrame rotates the luminance plane in portrait and
 * crops it to the framing rectangle. It then decodes, maps every ZXing BarcodeFormat to a
 * Symbology, hands the list to the result handler and asks for the next frame. Allowed formats
 * come from ALL_FORMATS or from selectSymbologies, which rebuilds the reader and hints; the
 * stopping flag is checked between steps so a stopping camera gets no new callback.
 */
package me.dm7.barcodescanner.zxing;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.zxing_driver2.BarcodeAndSymbology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.ScannerActivity;

public class ZXingScannerView extends BarcodeScannerView {
    private static final String TAG = ZXingScannerView.class.getSimpleName();

    private MultiFormatReader mMultiFormatReader;
    private GenericMultipleBarcodeReader mMultipleBarcodeReader;
    private Map<DecodeHintType, Object> mHints;
    /**
     * Begins as the shared table's list; selectSymbologies replaces it with a new list rather than
     * editing it, so ALL_FORMATS is not changed.
     */
    private List<BarcodeFormat> mFormats = ALL_FORMATS.getList();
    /**
     * Set by setResultHandler and read by handlePreviewFrame in this class; results are only
     * delivered while it is non-null.
     */
    private ResultHandler mResultHandler;

    long lastScanTime = 0;
    Result lastResult = null;

    private ScannerActivity mActivity;

    public ZXingScannerView(ScannerActivity activity) {
        super(activity);
        initMultiFormatReader();

        mActivity = activity;
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // Adds the view finder as a child after the base layout is set up, so it is drawn over the
        // earlier children.
        addView(mViewFinderView);
    }

    @Override
    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /**
     * Falls back to the full table when mFormats is null, so the POSSIBLE_FORMATS hint is never
     * null.
     */
    public Collection<BarcodeFormat> getFormats() {
        if (mFormats == null) {
            mFormats = ALL_FORMATS.getList();
        }
        return mFormats;
    }

    /**
     * The same hints map goes to the MultiFormatReader and is kept in mHints for decodeMultiple,
     * and the multiple reader wraps this reader instance, so all three are rebuilt together
     * whenever the formats change.
     */
    private void initMultiFormatReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(hints);
        mHints = hints;
        mMultipleBarcodeReader = new GenericMultipleBarcodeReader(mMultiFormatReader);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Debug.verbose(TAG, "onPreviewFrame()");
        // Copies the bytes so the background task works on its own array; exceptions are logged
        // inside the task so they do not escape the background runner.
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

        long time1 = System.currentTimeMillis();

        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;

        int orientation = DisplayUtils.getScreenOrientation(getContext());

        // In portrait the Y plane is turned 90 degrees clockwise: pixel (x, y) of a
        // width-by-height frame lands at row x, column height - 1 - y of an image height pixels
        // wide. With width 4 and height 2, pixel x=0, y=0 goes to index 0*2 + 2 - 0 - 1 = 1, the
        // right end of the first new row. Only the first width*height bytes are moved; the rest of
        // rotatedData stays zero, and the luminance source only reads the Y plane.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            byte[] rotatedData = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
            }

            data = rotatedData;
        }

        // The swap has to follow the rotation so that cropping and decoding use the rotated
        // image's dimensions.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = width;    // rotated data has width and height swapped
            width = height;
            height = tmp;
        }

        long time2 = System.currentTimeMillis();
        Debug.verbose(TAG, "handlePreviewFrame rotate time " + (time2 - time1) + " ms");

        long time3 = System.currentTimeMillis();

        if (mCameraIsStopping) return;

        // Null when there is no framing rectangle or the crop is rejected; then nothing is
        // decoded, but the callback is still re-armed below.
        PlanarYUVLuminanceSource source = buildLuminanceSource(data, width, height);

        Result[] rawResults = null;

        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // NotFoundException is the usual result for a frame without barcodes; other errors
                // are only logged, and in both cases rawResults stays null.
                rawResults = mMultipleBarcodeReader.decodeMultiple(bitmap, mHints);
            } catch (NotFoundException e) {
                Debug.verbose(TAG, "Could not find any barcodes");
            } catch (Exception e) {
                Log.e(TAG, "Error in handlePreviewFrame(): " + e);
            } finally {

                long time4 = System.currentTimeMillis();
                Debug.verbose(TAG, "handlePreviewFrame decode time " + (time4 - time3) + " ms");

                // Reset in finally so state from this decode, whether it succeeded or threw, does
                // not carry over into the next frame.
                mMultiFormatReader.reset();
            }
        }

        if (mCameraIsStopping) return;

        // Results are reported only when some were found and a handler is set, so frames with no
        // barcodes produce no callback.
        if (rawResults != null && mResultHandler != null) {
            ArrayList<BarcodeAndSymbology> byas = new ArrayList<>();
            for (Result r : rawResults) {
                Symbology s = ZxingToEpxB(r.getBarcodeFormat());

                BarcodeAndSymbology byi = new BarcodeAndSymbology(r.getText(), s);
                Debug.verbose(TAG, "Found " + byi);
                byas.add(byi);
            }
            mResultHandler.handleResults(byas);
        }

        if (mCameraIsStopping) return;

        // The one-shot callback gives a single frame, so the next one is requested only after this
        // one is fully handled.
        camera.setOneShotPreviewCallback(this);
    }

    /**
     * Crops to the framing rectangle computed for the possibly rotated width and height; a
     * rectangle that does not fit makes the constructor throw, which is caught here and turns into
     * a null return.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);
        if (rect == null) {
            return null;
        }
        // Go ahead and assume it's YUV rather than die.
        PlanarYUVLuminanceSource source = null;

        try {
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        } catch (Exception e) {
        }

        return source;
    }

    /**
     * Each test compares against a distinct enum constant, so at most one matches; a format not
     * listed here, or a null type, stays SYMBOLOGY_UNKNOWN.
     */
    public static Symbology ZxingToEpxB(BarcodeFormat barcodeType) {
        Symbology b = Constants.Symbologies.SYMBOLOGY_UNKNOWN;

        if (barcodeType == BarcodeFormat.AZTEC)
            b = Constants.Symbologies.SYMBOLOGY_AZTEC;
        if (barcodeType == BarcodeFormat.CODABAR)
            b = Constants.Symbologies.SYMBOLOGY_CODABAR;
        if (barcodeType == BarcodeFormat.CODE_39)
            b = Constants.Symbologies.SYMBOLOGY_CODE39;
        if (barcodeType == BarcodeFormat.CODE_93)
            b = Constants.Symbologies.SYMBOLOGY_CODE93;
        if (barcodeType == BarcodeFormat.CODE_128)
            b = Constants.Symbologies.SYMBOLOGY_CODE128;
        if (barcodeType == BarcodeFormat.DATA_MATRIX)
            b = Constants.Symbologies.SYMBOLOGY_DATAMATRIX;
        if (barcodeType == BarcodeFormat.EAN_8)
            b = Constants.Symbologies.SYMBOLOGY_EAN8;
        if (barcodeType == BarcodeFormat.EAN_13)
            b = Constants.Symbologies.SYMBOLOGY_EAN13;
        if (barcodeType == BarcodeFormat.ITF)
            b = Constants.Symbologies.SYMBOLOGY_INT_2OF5;
        if (barcodeType == BarcodeFormat.MAXICODE)
            b = Constants.Symbologies.SYMBOLOGY_MAXICODE;
        if (barcodeType == BarcodeFormat.PDF_417)
            b = Constants.Symbologies.SYMBOLOGY_PDF417;
        if (barcodeType == BarcodeFormat.RSS_14)
            b = Constants.Symbologies.SYMBOLOGY_DATABAR;
        if (barcodeType == BarcodeFormat.QR_CODE)
            b = Constants.Symbologies.SYMBOLOGY_QR;
        if (barcodeType == BarcodeFormat.RSS_EXPANDED)
            b = Constants.Symbologies.SYMBOLOGY_DATABAR_EXP;
        if (barcodeType == BarcodeFormat.UPC_A)
            b = Constants.Symbologies.SYMBOLOGY_UPCA;
        if (barcodeType == BarcodeFormat.UPC_E)
            b = Constants.Symbologies.SYMBOLOGY_UPCE;

        return b;
    }

    @Override
    public void selectSymbologies(long[] symbologyIds) {
        // Ids with no ZXing format are dropped, then the reader is rebuilt so the hints match the
        // new selection.
        mFormats = new ArrayList<>();
        for (long sym : symbologyIds) {
            BarcodeFormat bcf = ALL_FORMATS.idToBarcodeFormat(sym);
            if (bcf != null)
                mFormats.add(bcf);
        }

        initMultiFormatReader();
    }

    @Override
    public Formats allFormats() {
        return ALL_FORMATS;
    }

    public static final AllFormats ALL_FORMATS = new AllFormats();

    /**
     * Table pairing each supported ZXing BarcodeFormat with its Symbology: the two lists grow in
     * step, and one map holds both directions keyed by BarcodeFormat and by Symbology. Besides the
     * formats in the Vision table it also lists RSS_14, RSS_EXPANDED and MAXICODE.
     */
    public static class AllFormats implements Formats {
        private List<BarcodeFormat> formatList = new ArrayList<>();
        private HashMap<Object, Object> formatConversion = new HashMap<>();    // BarcodeFormat to Symbology and back
        private List<Symbology> symbologyList = new ArrayList<>();

        public List<BarcodeFormat> getList() {
            return formatList;
        }

        AllFormats() {
            add(BarcodeFormat.AZTEC, Constants.Symbologies.SYMBOLOGY_AZTEC);
            add(BarcodeFormat.CODABAR, Constants.Symbologies.SYMBOLOGY_CODABAR);
            add(BarcodeFormat.CODE_39, Constants.Symbologies.SYMBOLOGY_CODE39);
            add(BarcodeFormat.CODE_93, Constants.Symbologies.SYMBOLOGY_CODE93);
            add(BarcodeFormat.CODE_128, Constants.Symbologies.SYMBOLOGY_CODE128);

            add(BarcodeFormat.RSS_14, Constants.Symbologies.SYMBOLOGY_DATABAR);
            add(BarcodeFormat.RSS_EXPANDED, Constants.Symbologies.SYMBOLOGY_DATABAR_EXP);

            add(BarcodeFormat.DATA_MATRIX, Constants.Symbologies.SYMBOLOGY_DATAMATRIX);
            add(BarcodeFormat.EAN_8, Constants.Symbologies.SYMBOLOGY_EAN8);
            add(BarcodeFormat.EAN_13, Constants.Symbologies.SYMBOLOGY_EAN13);
            add(BarcodeFormat.ITF, Constants.Symbologies.SYMBOLOGY_INT_2OF5);
            add(BarcodeFormat.MAXICODE, Constants.Symbologies.SYMBOLOGY_MAXICODE);
            add(BarcodeFormat.PDF_417, Constants.Symbologies.SYMBOLOGY_PDF417);
            add(BarcodeFormat.QR_CODE, Constants.Symbologies.SYMBOLOGY_QR);
            add(BarcodeFormat.UPC_A, Constants.Symbologies.SYMBOLOGY_UPCA);
            add(BarcodeFormat.UPC_E, Constants.Symbologies.SYMBOLOGY_UPCE);
        }

        public BarcodeFormat get(Symbology sym) {
            return (BarcodeFormat) formatConversion.get(sym);
        }

        /**
         * Reads by position in insertion order, so index 0 gives AZTEC here and SYMBOLOGY_AZTEC
         * from getSymbology(0).
         */
        public BarcodeFormat get(int index) {
            return formatList.get(index);
        }

        public Symbology getSymbology(int index) {
            return symbologyList.get(index);
        }

        public Symbology get(BarcodeFormat bcf) {
            return (Symbology) formatConversion.get(bcf);
        }

        public void add(BarcodeFormat format, Symbology symbology) {
            formatList.add(format);
            symbologyList.add(symbology);
            formatConversion.put(format, symbology);
            formatConversion.put(symbology, format);
        }

        @Override
        public int size() {
            return formatList.size();
        }

        /**
         * Returns -1 for a symbology not in the table; otherwise its position in formatList, so
         * SYMBOLOGY_DATABAR gives 5.
         */
        public int getIndex(Symbology sym) {
            BarcodeFormat bcf = get(sym);
            if (bcf == null)
                return -1;

            return formatList.indexOf(bcf);
        }

        /**
         * Null when the id's Symbology is not in the table; selectSymbologies relies on this to
         * skip unsupported ids.
         */
        public BarcodeFormat idToBarcodeFormat(long id) {
            return (BarcodeFormat) formatConversion.get(Utilities.getSymbology(id));
        }

        @Override
        public List<Symbology> getSymbologyList() {
            return symbologyList;
        }
    }
}
