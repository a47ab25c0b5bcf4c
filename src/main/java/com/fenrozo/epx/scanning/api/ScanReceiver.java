package com.fenrozo.epx.scanning.api;

/**
 * Scanning can receive scan data in many different forms. This structure
 * describes how to treat the data once received.
 */
public interface ScanReceiver extends Setting {

	/** This {@link ScanReceiver} is a broadcast receiver */
    public final static int TYPE_BROADCAST_RECEIVER = 0x01;
    /** This {@link ScanReceiver} is an activity */
    public final static int TYPE_ACTIVITY = 0x02;
    /** This {@link ScanReceiver} is a callback function */
    public final static int TYPE_CALLBACK = 0x03;

    /** Receiver should get data as if it were typed by a keyboard */
    public final static int FLAG_KEYBOARD_WEDGE = 0x01;

    /**
     * Returns how this {@link ScanReceiver} should treat the data
     *
     * @return #TYPE_BROADCAST_RECEIVER, #TYPE_ACTIVITY, or #TYPE_CALLBACK
     */
    public int getReceiverType();

    /**
     * Returns any additional flags that configure this {@link ScanReceiver}
     * 
     * @return an {@code OR}'d combination of FLAG_ values.
     */
    public int getReceiverFlags();
	
}
