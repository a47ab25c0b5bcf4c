package com.fenrozo.epx.scanning.service.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.util.Collection;
import java.util.HashMap;

/**
 * Two-way lookup between a group/setting pair and a protocol code of type E, with an optional
 * value mapping for each entry.
 */
public class ParamInfo<E>
{
	private HashMap<String, Info> stringHash = new HashMap<String, Info>();
	private HashMap<E, Info> codeHash = new HashMap<E, Info>();

	public class Info
	{
		public final SettingGroup group;
		public final Setting setting;
		public final E code;
		public final ValueMap map;

		public Info(SettingGroup group, Setting setting, E code, ValueMap map)
		{
			this.group = group;
			this.setting = setting;
			this.code = code;
			this.map = map;
		}
	}

	private static String paramKey(SettingGroup group, Setting setting)
	{
		// The key is the two ids joined by a slash. For example, group id "a" and setting id "b"
		// give "a/b".
		return group.getId() + "/" + setting.getId();
	}

	private Info getInfo(SettingGroup group, Setting setting)
	{
		try
		{
			// A null group or setting makes paramKey throw, and that case is reported as not
			// found.
			return stringHash.get(paramKey(group, setting));
		} catch (Exception exception)
		{
			// The way we store the param key can toss an exception.
			// If no key was found it returns null.
			return null;
		}
	}

	/**
	 * Obtain the code for a setting
	 * 
	 * @param group
	 *            The group in which the setting resides
	 * @param setting
	 *            The setting to look for
	 * @return The associated code or null if no code is associated
	 */
	public E getCode(SettingGroup group, Setting setting)
	{
		Info i = getInfo(group, setting);
		return i == null ? null : i.code;
	}

	/**
	 * Obtain the setting group for a code
	 * @param code The code to look for
	 * @return The associated setting group or null if no code is associated
	 */
	public SettingGroup getGroup(E code)
	{
		Info i = codeHash.get(code);
		return i == null ? null : i.group;
	}

	/**
	 * Obtain the setting for a code
	 * @param code The code to look for
	 * @return The associated setting or null if no code is associated
	 */
	public Setting getSetting(E code)
	{
		Info i = codeHash.get(code);
		return i == null ? null : i.setting;
	}

	/**
	 * Map an API value to the representation needed by the hardware. For example, a boolean might need to map to 1 or 0 to be sent to the hardware.
	 * 
	 * @param group
	 *            The group in which the setting resides
	 * @param setting
	 *            The setting to look for
	 * @param value
	 *            The API value to be mapped
	 * @return The mapped hardware value for success. If the group/setting combination is unknown null is returned. If the group/setting combination can map values, the mapped value (which might also be null), is returned. If the group/setting combination does not do any mapping the original value is returned.
	 */
	public Object mapIn(SettingGroup group, Setting setting, Object value)
	{
		Info i = getInfo(group, setting);

		if (i == null)
		{
			return null;
		} else
		{
			// ValueMap.in returns null for a value it has no entry for, so a null result can mean
			// either an unknown pair or an unmapped value.
			return i.map != null ? i.map.in(value) : value;
		}
	}

	/**
	 * Map a hardware value to the representation needed by the API. For example, a value of 1 or 0 from the hardware would need to map to boolean to be returned in the API.
	 * 
	 * @param group
	 *            The group in which the setting resides
	 * @param setting
	 *            The setting to look for
	 * @param value
	 *            The hardware value to be mapped
	 * @return The mapped API value for success. If the group/setting combination is unknown null is returned. If the group/setting combination can map values, the mapped value (which might also be null), is returned. If the group/setting combination does not do any mapping the original value is returned.
	 */
	public Object mapOut(SettingGroup group, Setting setting, Object value)
	{
		Info i = getInfo(group, setting);

		if (i == null)
		{
			return null;
		} else
		{
			return i.map != null ? i.map.out(value) : value;
		}
	}

	/**
	 * Add a group/setting combination (with optional value mapping)
	 * 
	 * @param group
	 *            Setting group object
	 * @param setting
	 *            Setting object
	 * @param code
	 *            Protocol-specific code for the setting
	 * @param map
	 *            ValueMap specifying input/output value mappings or null if no mappings are needed.
	 */
	public void put(SettingGroup group, Setting setting, E code, ValueMap map)
	{
		Info i = new Info(group, setting, code, map);

		// Both maps point at the same Info. Putting the same pair again replaces the string entry
		// but leaves the old code mapped to the old Info. Putting the same code again does the
		// reverse.
		stringHash.put(paramKey(group, setting), i);
		codeHash.put(code, i);
	}

	/**
	 * 
	 * @return Collection of all stored info objects. From the collection the group, setting, code, and map members can be examined.
	 */
	public Collection<Info> getAll()
	{
		// Holds one Info per group/setting pair. This is the HashMap's live view, so later put
		// calls show up in it.
		return stringHash.values();
	}
}
