package com.fenrozo.epx.scanning.api;

/**
 * A checked scanner exception that can be thrown
 */
public class ScanException extends Exception {

	/**
	 * Serialized form version; change it if the fields change.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null unless the ScanError constructor was used.
	 */
	private ScanError scanError;
	
	/**
	 * Constructor
	 */
	public ScanException() {
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param message the message describing the exception
	 */
	public ScanException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * 
	 * @param cause the underlying cause of the exception
	 */
	public ScanException(Throwable cause) {
		super(cause);
	}
	
    /**
     * Constructor
	 * 
     * @param message the message specifying the reason for the exception
     * @param cause the underlying cause of the exception
     */
    public ScanException(String message, Throwable cause) {
    	super(message, cause);
    }
    
    /**
     * Constructor
     * 
     * @param scanError the error code specifying the reason for the exception
     */
    public ScanException(ScanError scanError) {
    	// scanError must not be null, since its description becomes the message.
    	super(scanError.getDescription());
    	this.scanError = scanError;
    }
    
    /**
     * Returns null when the exception was built from a message or cause alone.
     */
    public ScanError getScanError() {
        return scanError;
    }
}
