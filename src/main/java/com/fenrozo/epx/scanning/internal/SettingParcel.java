package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.io.Serializable;

/**
 * A SettingParcel is composed of the IDs of the SettingGroup and its
 * Setting, as well as the Setting's flags and value.
 * 
 */
public class SettingParcel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the SettingGroup. */
	public long groupId;

	/** The ID of the Setting. */
	public long settingId;

	/** The value, wrapped as an {@link ParcelableObject}. */
	private ParcelableObject value;

	/** The flags of the SettingGroup and Setting. */
	public int flags;

	/**
	 * Gets the stored value.
	 * 
	 * @return The value being stored.
	 */
	Object getValue() {
		// This throws NullPointerException only if value was never set; both constructors always
		// set it.
		return value.getObject();
	}

	public SettingParcel(SettingAndValue zis) {
		groupId = zis.group.getId();
		settingId = zis.setting.getId();
		// The value is wrapped as it stands; a null value is wrapped too and comes back as
		// whatever the wrapper yields.
		value = new ParcelableObject(zis.value);
		flags = zis.flags;
	}

	public SettingParcel(SettingGroup settingGroup, Setting setting,
			Object value_arg, int flags_arg) {
		groupId = settingGroup.getId();
		settingId = setting.getId();
		value = new ParcelableObject(value_arg);
		flags = flags_arg;
	}

	public String toString() {
		// This goes through SettingAndValue, so it throws RuntimeException if the group or setting
		// ID is not registered with Utilities.
		return new SettingAndValue(this).toString();
	}

}
