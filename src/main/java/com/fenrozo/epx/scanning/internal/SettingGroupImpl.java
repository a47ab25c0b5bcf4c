package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.SettingGroup;

/**
 * <p>
 * Used by the Scanner Device to describe a group of Settings.
 * </p>
 * 
 */
public class SettingGroupImpl extends CustomizableImpl implements SettingGroup {


	/**
	 * Serializable through CustomizableImpl; keep this fixed so stored or sent instances still
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a SettingGroup with the requested data.
	 * 
	 * @param id
	 *            The ID for this SettingGroup.
	 * @param name
	 *            The name of this SettingGroup.
	 * @param description
	 *            The description of this SettingGroup.
	 */
	public SettingGroupImpl(long id, String name, String description) {
		// A group built without a short description passes null for it, unlike SettingImpl, which
		// reuses the description.
		this(id, name, description, null);
	}

	/**
	 * Create a SettingGroup with the requested data.
	 * 
	 * @param id
	 *            The ID for this {@link SettingGroup}.
	 * @param name
	 *            The name of this {@link SettingGroup}.
	 * @param description
	 *            The description of this {@link SettingGroup}.
	 * @param shortDescription
	 * 			  The short description of this {@link SettingGroup} 
	 */
	public SettingGroupImpl(long id, String name, String description, String shortDescription)
			throws IllegalArgumentException {
		super(id, name, description, shortDescription);
	}
	
}
