package com.fenrozo.epx.scanning.api;

import android.graphics.Bitmap;

/**
 * Status information for scan results.
 */
public interface ScanStatus {
	
	/** Scan has been successfully performed */
	public static final int STATUS_SUCCEEDED = 1;
	/** Scan has failed */
	public static final int STATUS_FAILED = 2;
    /** Scan has stopped */
    public static final int STATUS_STOPPED = 3;
	/** Preview image. */
	public static final int STATUS_PREVIEW_IMAGE = 4;
	/** Image scanned. */
	public static final int STATUS_IMAGE_SCANNED = 5;

	/**
	 * Returns the result code accompanying the scan result. This value will be
	 * {@link #STATUS_SUCCEEDED} if the scan was successful or one of the {@code STATUS_}
	 * constants defined above if the scan failed or was cancelled.
	 * 
	 * @return see documentation
	 */
	int getStatus();

    /**
     * Returns the barcode result, if any.
     */
	String getBarcode();

	/**
	 * Returns the bitmap image result, if any.
	 */
	Bitmap getImage();

    /**
     * Returns the symbology of the barcode result, if any.
     */
	Symbology getSymbology();

	/**
	 * Returns the name of the symbology of the barcode result, if any.
	 */
	String getSymbologyName();

	/**
	 * Returns any prefix data.
	 */
	String getPrefix();

	/**
	 * Returns any suffix data.
	 */
	String getSuffix();

	/**
	 * Returns the {@link ScannerInfo} that performed the scan or
	 * {@code null} if the scan was cancelled or failed without
	 * having a scanner object specified.
	 */
	ScannerInfo getScannerInfo();
}
