package com.fenrozo.epx.scanning.api;

import java.util.List;

/**
 * A simple interface describing a setting. Settings have names and values and are used
 * by clients to configure scanners and the scanner service.
 */
public interface Setting extends Customizable {

    /**
     * A Setting type
     */
    interface Type extends Customizable {
        /** Returns the Java type that keeps track of the value */
        Class<?> myClass();
    }

    /**
     * A setting with discrete values and their associated names.
     */
    interface Choice extends Setting {
        /** Returns the choices */
        List<Object> getValues();

        /** Returns the labels for each choice */
        List<String> getNames();
    }

    /**
     * A setting with a range of values
     */
    interface Range extends Setting {
        /** Returns the minimum value */
        int getMin();
        /** Returns the maximum value */
        int getMax();

    }

    /**
     * Returns the type of this setting.
     */
    Type getType();

    /**
     * Redeclared from Customizable; Setting adds no new rule here.
     */
    String getDescription();

    /**
     * Shares one id space with types, groups and errors only by convention; keep ids unique.
     */
    long getId();

    /**
     * The default, non-localized name, such as "ENABLE".
     */
    String getName();

    /**
     * Some settings supply their own short form, for example "Serial #" for SERIAL_NUMBER.
     */
    String getShortDescription();

    /**
     * Redeclaring toString makes implementations' text part of the visible contract.
     */
    String toString();
}
