package com.fenrozo.epx.scanning.api;

/**
 * A runtime scanner exception that can be thrown
 */
public class ScanRuntimeException extends RuntimeException {
	/**
	 * Serialized form version; change it if the fields change.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the ScanError constructor; otherwise null.
	 */
	private ScanError scanError;

	/**
	 * Constructor
	 */
	public ScanRuntimeException() {
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param message the message describing the exception
	 */
	public ScanRuntimeException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * 
	 * @param cause the underlying cause of the exception
	 */
	public ScanRuntimeException(Throwable cause) {
		super(cause);
	}
	
    /**
     * Constructor
	 * 
     * @param message the message specifying the reason for the exception
     * @param cause the underlying cause of the exception
     */
    public ScanRuntimeException(String message, Throwable cause) {
    	super(message, cause);
    }
    
    /**
     * Constructor
     * 
     * @param scanError the status code specifying the reason for the exception
     */
    public ScanRuntimeException(ScanError scanError) {
    	// scanError must not be null, because getDescription() is called to build the message.
    	super(scanError.getDescription());
    	this.scanError = scanError;
    }
    
    /**
     * Returns null unless the exception was built from a ScanError, so check for null before use.
     */
    public ScanError getScanError() {
    	return this.scanError;
    }
}
