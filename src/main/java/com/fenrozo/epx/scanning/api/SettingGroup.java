package com.fenrozo.epx.scanning.api;

/**
 * A collection of related Settings.
 */
public interface SettingGroup extends Customizable {

}
