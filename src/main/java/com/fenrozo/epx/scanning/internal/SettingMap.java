package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.util.Collection;
import java.util.HashMap;

/**
 * A class that stores settings. It is not thread-safe.
 * 
 * <p>
 * For additional features such as tracking deleted settings you
 * probably want a {@link SettingCache}.
 * </p>
 * 
 */

public class SettingMap {

	private HashMap<String, SettingAndValue> settings = new HashMap<String, SettingAndValue>();

	private static String key(SettingGroup settingGroup, Setting setting) {
		// For example, group 3 and setting 17 give the key "3/17". Unlike SettingCache, a null
		// group or setting throws NullPointerException here.
		return settingGroup.getId() + "/" + setting.getId();
	}

	/**
	 * Remove the Setting and Group.
	 * 
	 * @param settingGroup
	 *            The SettingGroup in question.
	 * @param setting
	 *            The Setting in question.
	 */
	public void remove(SettingGroup settingGroup, Setting setting) {
		settings.remove(key(settingGroup, setting));
	}

	/**
	 * Store the given setting with its value and flags.
	 * 
	 * @param sav
	 *            The SettingAndValue to store.
	 */
	public void put(SettingAndValue sav) {
		settings.put(key(sav.group, sav.setting), sav);
	}

	public SettingAndValue get(SettingGroup settingGroup, Setting setting) {
		return settings.get(key(settingGroup, setting));
	}

	/**
	 * Retrieve the value from the given settingGroup and setting from
	 * this Map.
	 * 
	 * @param settingGroup
	 *            The SettingGroup.
	 * @param setting
	 *            The Setting.
	 * @return The value associated with the given SettingGroup and
	 *         Setting, or <code>null</code> if there is no value.
	 */
	public Object getValue(SettingGroup settingGroup, Setting setting) {
		SettingAndValue vas;
		if (null != (vas = settings.get(key(settingGroup, setting)))) {
			// The field is read directly, the same as getValue() in SettingAndValue.
			return vas.value;
		}
		return null;
	}

	/**
	 * Retrieve the flags from the given settingGroup and setting from
	 * this Map.
	 * 
	 * @param settingGroup
	 *            The SettingGroup.
	 * @param setting
	 *            The Setting.
	 * @return The flags associated with the given SettingGroup and
	 *         Setting, or <code>null</code> if there are no flags.
	 */
	public Integer getFlags(SettingGroup settingGroup, Setting setting) {
		SettingAndValue vas;
		if (null != (vas = settings.get(key(settingGroup, setting)))) {
			return vas.flags;
		}
		return null;
	}

	/**
	 * @return The set of settings associated with the map.
	 */
	public Collection<SettingAndValue> values() {
		return settings.values();
	}

	/**
	 * Clear the map.
	 */
	public void clear() {
		settings.clear();
	}

	/**
	 * Returns the size of the map.
	 * 
	 * @return The size of the map.
	 */
	public int size() {
		return settings.size();
	}

}
