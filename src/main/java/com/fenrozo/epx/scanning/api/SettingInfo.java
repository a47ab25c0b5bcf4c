package com.fenrozo.epx.scanning.api;

/**
 * A scanner setting plus: a) Whether it's supported by the assoc Scanner. b)
 * The current value of the setting. IE: the one in use by the Scanner.
 */
public interface SettingInfo {

    /** The setting is supported by the scanner. */
    public static final int FLAG_SUPPORTED = 0x01;
    /** The setting is stored in non-volatile memory. */
    public static final int FLAG_PERSISTENT = 0x02;
    /** The setting is read-only. */
    public static final int FLAG_READONLY = 0x04;
    /** The setting is hidden. */
    public static final int FLAG_HIDDEN = 0x08;

    /** Returns the Setting. */
    Setting getSetting();

    /** Returns the current value of the setting or null if it's not supported */
    Object getValue();

    /** Returns any flags */
    int getFlags();

    /** Returns the setting group. */
    SettingGroup getSettingGroup();

    /** Returns true iff the specified flags are set. */
    boolean hasFlag(int flag);
}
