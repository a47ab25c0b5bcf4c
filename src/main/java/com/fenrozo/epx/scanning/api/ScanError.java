package com.fenrozo.epx.scanning.api;

/**
 * Errors that may be encountered while interacting with the scanner service
 */
public interface ScanError extends Customizable {

}
