/*
 * Pairs a decoded barcode string with its symbology; toString joins the two with a space and
 * prints "null" for either field that is unset.
 */
package com.fenrozo.epx.scanning.zxing_driver2;

import com.fenrozo.epx.scanning.api.Symbology;

public class BarcodeAndSymbology {
    public String barcode;
    public Symbology symbology;

    public BarcodeAndSymbology(String barcode, Symbology symbology) {
        this.barcode = barcode;
        this.symbology = symbology;
    }

    @Override
    public String toString() {
        return "" + barcode + " "+ symbology;
    }
}
