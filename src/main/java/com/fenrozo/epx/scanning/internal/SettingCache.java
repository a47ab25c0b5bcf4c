package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A class that stores settings. It is a superset of {@link SettingMap},
 * in that it provides additional features:
 * <ul>
 * <li>Findable "deleted" (flags = 0, value = null) Settings
 * <li>Tracking of the Settings in each SettingGroup
 * </ul>
 * 
 */

public class SettingCache {

	/**
	 * The key packs the group ID into the high 64 bits and the setting ID into the low 64 bits, so
	 * each pair maps to exactly one entry, with no string building.
	 */
	private HashMap<UUID, SettingAndValue> settings = new HashMap<UUID, SettingAndValue>();

	private HashMap<SettingGroup, HashSet<Setting>> children = new HashMap<SettingGroup, HashSet<Setting>>();

	/**
	 * A null key is allowed as a HashMap key, but put never stores one, so lookups with a null
	 * group or setting find nothing.
	 */
	private static UUID key(SettingGroup settingGroup, Setting setting) {
		if (settingGroup == null || setting == null) {
			// A null key makes the lookup return null.
			return null;
		}
		return new UUID(settingGroup.getId(), setting.getId());
	}

	/**
	 * Mark the Setting as deleted by setting the flags to 0x0, and value
	 * to <code>null</code>.
	 * 
	 * @param settingGroup
	 *            The SettingGroup in question.
	 * @param setting
	 *            The Setting in question.
	 */
	public void delete(SettingGroup settingGroup, Setting setting) {
		// Deleting keeps the entry in both maps, so it stays findable and reports a change through
		// getChangesSince; remove drops it entirely.
		SettingAndValue tmp = get(settingGroup, setting);
		if (tmp != null) {
			tmp.setFlags(0);
			tmp.setValue(null);
		}
	}

	/**
	 * Remove the Setting and Group from the Map.
	 * 
	 * @param settingGroup
	 *            The SettingGroup in question.
	 * @param setting
	 *            The Setting in question.
	 */
	public void remove(SettingGroup settingGroup, Setting setting) {
		get(settingGroup, setting);
		HashSet<Setting> tmpChildren = children.get(settingGroup);
		if (tmpChildren != null) {
			tmpChildren.remove(setting);
		}
		// The entry goes from both the settings map and the group's child set, keeping the two in
		// step; an empty child set is left behind for the group.
		settings.remove(key(settingGroup, setting));
	}

	/**
	 * Store the given setting with its value and flags.
	 * 
	 * @param sav
	 *            The SettingAndValue to store.
	 */
	public void put(SettingAndValue sav) {
		if (sav.group == null) {
			throw new RuntimeException("SettingGroup must not be null");
		}
		if (sav.setting == null) {
			throw new RuntimeException("Setting must not be null");
		}
		// A later put for the same group and setting replaces the earlier object rather than
		// merging into it.
		settings.put(key(sav.group, sav.setting), sav);

		HashSet<Setting> tmp = children.get(sav.group);
		if (tmp == null) {
			tmp = new HashSet<Setting>();
			children.put(sav.group, tmp);
		}
		tmp.add(sav.setting);
	}

	/**
	 * Get this Setting and value from this Map.
	 * 
	 * @param settingGroup
	 *            The SettingGroup.
	 * @param setting
	 *            The Setting.
	 * @return The SettingAndValue data, or <code>null</code> if there is
	 *         no data.
	 */
	public SettingAndValue get(SettingGroup settingGroup, Setting setting) {
		if (settingGroup == null || setting == null) {
			return null;
		}
		return settings.get(key(settingGroup, setting));
	}

	public Set<Setting> getAllChildren(SettingGroup settingGroup) {
		HashSet<Setting> tmp = children.get(settingGroup);
		if (tmp == null) {
			return Collections.emptySet();
		}
		// This is the live internal set, not a copy; changes made through it alter the cache's
		// bookkeeping.
		return tmp;
	}

	public Set<Setting> getLiveChildren(SettingGroup settingGroup) {
		HashSet<Setting> tmp = children.get(settingGroup);
		if (tmp == null) {
			return Collections.emptySet();
		}

		HashSet<Setting> toReturn = new HashSet<Setting>();

		// Copy over only the settings that are not deleted.
		for (Setting setting : tmp) {
			// A child with no entry in the settings map also counts as deleted and is left out.
			if (!isDeleted(settingGroup, setting)) {
				toReturn.add(setting);
			}
		}

		return toReturn;
	}

	public boolean isDeleted(SettingGroup settingGroup, Setting setting) {
		SettingAndValue sav = get(settingGroup, setting);
		return sav == null ? true : sav.isDeleted();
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
			return vas.getValue();
		}
		return null;
	}

	public Object getValue(SettingGroup settingGroup, Setting setting, Object defaultValue) {
		Object toReturn = getValue(settingGroup, setting);
		return toReturn == null ? defaultValue : toReturn;
	}

	public boolean getBooleanValue(SettingGroup settingGroup, Setting setting, boolean defaultValue) {
		try {
			// A missing value yields the default; a value of the wrong type makes the cast throw,
			// and the default is returned instead.
			return (Boolean) getValue(settingGroup, setting, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A null defaultValue with a missing or mistyped value throws NullPointerException on
	 * unboxing, inside the catch where nothing handles it.
	 */
	public int getIntValue(SettingGroup settingGroup, Setting setting, Integer defaultValue) {
		try {
			return (Integer) getValue(settingGroup, setting, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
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
			return vas.getFlags();
		}
		return null;
	}

	/**
	 * @return The setting groups associated with the map.
	 */
	public Collection<SettingGroup> getSettingGroups() {
		return children.keySet();
	}

	/**
	 * @return All settings stored in this map.
	 */
	public Collection<SettingAndValue> getAllSettings() {
		return settings.values();
	}

	/**
	 * Filters out all of the 'deleted' settings.
	 * 
	 * @return A collection of non-deleted SettingAndValue pairs.
	 */
	public Collection<SettingAndValue> getLiveSettings() {
		Collection<SettingAndValue> zis = getAllSettings();
		Collection<SettingAndValue> toReturn = new ArrayList<SettingAndValue>();
		
		for (SettingAndValue sav : zis) {
			// Skip settings whose value is null or whose flags are 0x0.
			if (sav.getValue() != null && sav.getFlags() != 0) {
				toReturn.add(sav);
			}
		}
		
		return toReturn;
	}

	public List<SettingParcel> getChangesSince(long whenThen) {

		ArrayList<SettingParcel> toReturn = new ArrayList<SettingParcel>();

		for (SettingAndValue sav : settings.values()) {
			// The test is inclusive, so a change made in the very millisecond of whenThen is still
			// reported.
			if (sav.lastChange >= whenThen) {
				toReturn.add(new SettingParcel(sav));
			}
		}

		return toReturn;
	}

	/**
	 * Clear the map.
	 */
	public void clear() {
		// Both maps are cleared, so no group or child is reported without its entry.
		settings.clear();
		children.clear();
	}

	public void deleteAllSettings() {
		// Every entry is marked deleted rather than removed, so all of them show up in the next
		// getChangesSince.
		for (SettingAndValue sav : settings.values()) {
			sav.setFlags(0);
			sav.setValue(null);
		}
	}

}
