package com.fenrozo.epx.scanning.api;

/**
 * An identifier / name pair. Having an identifier prevents issues when
 * customizing names and facilitates different locales.  The identifiers should not be localized.
 */
public interface Customizable {

    /** Returns the default name of the object */
    String getName();

    /** Returns the unique identifier of the object */
    long getId();

    /** Returns the description of the object. */
    String getDescription();

    /** Returns a short form of the description. */
    String getShortDescription();
}
