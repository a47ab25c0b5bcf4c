// Stand-in for Google Play Services: its client library answers only through the Play Services
// app on the device, which the Robolectric device does not have. Here: finds barcodes in a camera frame, decoding it with zxing core.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {
    /**
     * zxing format for each Barcode format flag.
     */
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put(Barcode.CODE_128, BarcodeFormat.CODE_128);
        FORMATS.put(Barcode.CODE_39, BarcodeFormat.CODE_39);
        FORMATS.put(Barcode.CODE_93, BarcodeFormat.CODE_93);
        FORMATS.put(Barcode.CODABAR, BarcodeFormat.CODABAR);
        FORMATS.put(Barcode.DATA_MATRIX, BarcodeFormat.DATA_MATRIX);
        FORMATS.put(Barcode.EAN_13, BarcodeFormat.EAN_13);
        FORMATS.put(Barcode.EAN_8, BarcodeFormat.EAN_8);
        FORMATS.put(Barcode.ITF, BarcodeFormat.ITF);
        FORMATS.put(Barcode.QR_CODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Barcode.UPC_A, BarcodeFormat.UPC_A);
        FORMATS.put(Barcode.UPC_E, BarcodeFormat.UPC_E);
        FORMATS.put(Barcode.PDF417, BarcodeFormat.PDF_417);
        FORMATS.put(Barcode.AZTEC, BarcodeFormat.AZTEC);
    }

    private final GenericMultipleBarcodeReader mReader;
    /**
     * Passed on every decode: a decode without hints would reset the reader to every format.
     */
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet()) {
            if (formats == Barcode.ALL_FORMATS || (formats & entry.getKey()) != 0) {
                possible.add(entry.getValue());
            }
        }
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader = new GenericMultipleBarcodeReader(new MultiFormatReader());
    }

    /**
     * The barcodes in the frame, keyed 0, 1, ...; empty when there are none. Like the real
     * detector it finds barcodes in either orientation: the frame is tried turned by its
     * rotation first, then a quarter turn the other way.
     */
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.rewind();
        data.get(luminance);

        byte[] turned = new byte[luminance.length];
        // A quarter turn clockwise: pixel (x, y) goes to row x, column height-1-y.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + height - 1 - y] = luminance[x + y * width];
            }
        }
        boolean turnFirst = metadata.getRotation() % 2 != 0;
        Result[] results = decode(turnFirst ? turned : luminance, turnFirst ? height : width, turnFirst ? width : height);
        if (results == null) {
            results = decode(turnFirst ? luminance : turned, turnFirst ? width : height, turnFirst ? height : width);
        }

        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (results != null) {
            for (Result result : results) {
                for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet()) {
                    if (entry.getValue() == result.getBarcodeFormat()) {
                        barcodes.append(barcodes.size(), new Barcode(entry.getKey(), result.getText(), result.getText()));
                    }
                }
            }
        }
        return barcodes;
    }

    private Result[] decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return mReader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), mHints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    public static class Builder {
        private int mFormats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored here, unlike Play Services, whose detector needs it.
         */
        public Builder(Context context) {
        }

        /**
         * OR-ed Barcode format flags; ALL_FORMATS (0) for every format.
         */
        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
