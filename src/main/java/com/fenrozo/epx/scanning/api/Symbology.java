package com.fenrozo.epx.scanning.api;

/**
 * A bar code symbology; also serves as the group for its settings.
 */
public interface Symbology extends SettingGroup {

}
