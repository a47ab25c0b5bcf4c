package com.fenrozo.epx.scanning.api;

/**
 * Information about a particular scanner.
 */
public interface ScannerInfo {

	/** Scanner is implemented using the camera */
	int FLAG_USES_CAMERA = 0x01;
	/** Scanner is a USB device */
	int FLAG_USB = 0x02;
	
    /**
     * Returns unique numeric id for this scanner.
     */
    long getId();
    
    /**
     * Returns the name to be presented to the User.
     * 
     */
    String getName();
    
	/**
	 * Returns the manufacturer of the scanner.
	 * 
	 */
    String getManufacturerName();

	/**
	 * Returns the model number of the scanner.
	 * 
	 */
    String getModelNumber();

	/**
	 * Returns the scanner's Serial Number
	 * 
	 */
    String getSerialNumber();
    
    /**
     * Returns the product name of the scanner.
     * 
     */
    String getProductName();

    /**
     * Returns the Vendor Id of the scanner (if applicable).
     * 
     */
    int getVendorId();

    /**
     * Returns the Product Id of the scanner (if applicable).
     * 
     */
    int getProductId();
    
    /**
     * Returns any additional flags describing characteristics of this
     * scanner.
     * 
	 * @return an {@code OR}'d combination of FLAG_ values.
     */
    int getFlags();

}
