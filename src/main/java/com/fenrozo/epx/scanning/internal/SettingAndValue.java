package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.SettingInfo;

/**
 * A class that contains a SettingGroup, Setting, its value, and its
 * flags. The Group ID and the Setting ID form a combined ID that is
 * used for internal bookkeeping.
 * 
 */

public class SettingAndValue implements SettingInfo {

	public final SettingGroup group;

	public final Setting setting;

	protected int flags;

	protected Object value;

	/** The last time the value or flags were set. */
	public long lastUpdate;

	/** The last time that the value or flags got changed. */
	public long lastChange;

	/**
	 * Instantiates the Value/Setting data with the given settingGroup,
	 * setting, value and flags.
	 * 
	 * @param settingGroup
	 *            The SettingGroup for this Setting.
	 * @param setting
	 *            The Setting.
	 * @param value
	 *            The Setting's value. Can be <code>null</code>.
	 * @param flags
	 *            The flags associated with the Setting.
	 */
	public SettingAndValue(SettingGroup settingGroup, Setting setting, Object value, int flags) {
		
		if (settingGroup == null) {
			throw new RuntimeException("SettingGroup must not be null");
		}
		if (setting == null) {
			throw new RuntimeException("Setting must not be null");
		}
		
		// Use the registered instances where they are available.
		SettingGroup registeredGroup = Utilities.getSettingGroup(settingGroup.getId());
		// Swapping in the registered instance means two objects built from equal IDs share the
		// same group and setting objects; if none is registered, the argument is kept.
		settingGroup = registeredGroup != null ? registeredGroup : settingGroup;
		Setting registeredSetting = Utilities.getSetting(setting.getId());
		setting = registeredSetting != null ? registeredSetting : setting;
		
		this.group = settingGroup;
		this.setting = setting;
		this.flags = flags;
		this.value = value;

		// Both timestamps start at creation time, so a new object counts as changed for
		// getChangesSince with any earlier cutoff.
		lastUpdate = lastChange = System.currentTimeMillis();
	}

	/**
	 * Copy constructor. Makes a new copy of the given Value/Setting
	 * contents.
	 * 
	 * @param copyOf
	 *            The Value/Setting being copied.
	 */
	public SettingAndValue(SettingAndValue copyOf) {
		// This goes back through the main constructor, so the copy gets fresh timestamps and
		// re-resolved registered instances, and the value object itself is shared, not cloned.
		this(copyOf.group, copyOf.setting, copyOf.value, copyOf.flags);
	}

	/**
	 * Create a SettingAndValue from the given Value/Setting Parcel.
	 * <strong>The SettingGroup and Setting must be registered with
	 * {@link Utilities} at the time this method is executed.</strong>
	 * 
	 * @param parcel
	 *            The Value/Setting Parcel.
	 */
	public SettingAndValue(SettingParcel parcel) {

		// Unlike the main constructor there is no fallback here; an unregistered ID throws instead
		// of producing a partial object, and the timestamps stay at 0.
		group = Utilities.getSettingGroup(parcel.groupId);
		if (group == null) {
			throw new RuntimeException(String.format("Could not find SettingGroup for ID 0x%XL", parcel.groupId));
		}

		setting = Utilities.getSetting(parcel.settingId);
		if (setting == null) {
			throw new RuntimeException(String.format("Could not find Setting for ID 0x%XL", parcel.settingId));
		}

		// The value is unwrapped from the parcel's holder, so what comes back is whatever
		// ParcelableObject.getObject returns.
		this.value = parcel.getValue();
		this.flags = parcel.flags;
	}

	/** {@inheritDoc} */
	@Override
	public SettingGroup getSettingGroup() {
		return group;
	}

	/** {@inheritDoc} */
	@Override
	public Setting getSetting() {
		return setting;
	}

	/** {@inheritDoc} */
	@Override
	public int getFlags() {
		return flags;
	}
	
	/**
	 * Set the flags of this object.
	 * 
	 * @param flags
	 *            The flags for this object.
	 */
	public void setFlags(int flags) {
		// Record the update time before checking for a change.
		long now = lastUpdate = System.currentTimeMillis();
		
		// lastUpdate moves on every call, but lastChange only moves when the flags really differ,
		// so setting the same flags twice is not reported as a change.
		if (this.flags != flags) {
			this.flags = flags;
			lastChange = now;
		}
	}
	
	/**
	 * Add the given flags to the current flags.
	 * 
	 * @param toAdd
	 *            The flags to add.
	 */
	public void addFlags(int toAdd) {
		setFlags(flags | toAdd);
	}

	/**
	 * Removes the given flags from the current flags.
	 * 
	 * @param toRemove
	 *            The flag mask.
	 */
	public void removeFlags(int toRemove) {
		setFlags(flags & ~toRemove);
	}

	/**
	 * Set the value of this object.
	 * 
	 * @param value
	 *            The value of this object.
	 */
	public void setValue(Object value) {
		// Record the update time before checking for a change.
		long now = lastUpdate = System.currentTimeMillis();
		
		// Utilities.eq decides equality here, so the null-to-null case and equal values do not
		// move lastChange.
		if (!Utilities.eq(this.value, value)) {
			this.value = value;
			lastChange = now;
		}
	}

	/**
	 * Get the value of this object.
	 * 
	 * @return The value of this object.
	 */
	@Override
	public Object getValue() {
		return value;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean hasFlag(int flag) {
		// Every bit of flag must be set; with flag 0 this always returns true.
		return ((flags & flag) == flag); 
	}

	/**
	 * @param mask The flag mask.
	 * @return <code>true</code> if this setting has any of the given flags.
	 */
	public boolean hasAnyFlag(int mask) {
		// With mask 0 this always returns false.
		return ((mask & flags) != 0);
	}

	/**
	 * @param mask The flag mask.
	 * @return <code>true</code> if this setting has all of the given flags.
	 */
	public boolean hasAllFlags(int mask) {
		return ((flags & mask) == mask);
	}


	@Override
	public boolean equals(Object obj) {
		try {
			SettingAndValue vas = (SettingAndValue)obj;
			// Group and setting are not compared; two entries for different settings with the same
			// flags and value are equal. A null value throws, the catch turns that into false, so
			// two deleted entries are never equal. hashCode is not overridden to match.
			return flags == vas.flags && value.equals(vas.value);
		} catch (Exception e) {
			// If the cast failed or we got a null object, then  these are not the same.
			return false;
		}
	}

	public String toString() {
		String flagString = "";

		// Bits 1, 2, 4 and 8 are named only for display; for example flags 0x5 prints as
		// "SUPPORTED READONLY".
		if (hasAllFlags(FLAG_SUPPORTED)) {
			flagString += " SUPPORTED";
		}
		if (hasAllFlags(FLAG_PERSISTENT)) {
			flagString += " PERSISTENT";
		}
		if (hasAllFlags(FLAG_READONLY)) {
			flagString += " READONLY";
		}
		if (hasAllFlags(FLAG_HIDDEN)) {
			flagString += " HIDDEN";
		}
		flagString = flagString.trim();
		
		return String.format("{ %s, %s, flags 0x%X [%s], value %s }", group, setting, flags, flagString, value);
	}

	/**
	 * A helper method that tells if this Value/Setting is deleted.
	 * 
	 * @return <code>true</code> if this setting is deleted.
	 */
	public boolean isDeleted() {
		// Deleted means flags 0 and a null value together; either one alone still counts as live
		// here.
		return (flags == 0 && value == null);
	}

	public SettingInfo getSettingInfo() {
		return this;
	}
}
