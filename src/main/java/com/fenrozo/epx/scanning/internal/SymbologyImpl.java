package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Symbology;

/**
 * The Symbology type for the scanner device.
 * 
 */
public class SymbologyImpl extends SettingGroupImpl implements Symbology {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a Symbology object with the given data.
	 * 
	 * @param id
	 *            The symbology's ID.
	 * @param name
	 *            A name for this symbology.
	 * @param description
	 *            The description of this symbology.
	 */
	public SymbologyImpl(long id, String name, String description) {
		// With no short description, null is passed for it, the same as in SettingGroupImpl.
		this(id, name, description, null);
	}

	/**
	 * Create a Symbology object with the given data.
	 * 
	 * @param id
	 *            The symbology's ID.
	 * @param name
	 *            A name for this symbology.
	 * @param description
	 *            The description of this symbology.
	 * @param shortDescription
	 *            The short description of this symbology.
	 */
	public SymbologyImpl(long id, String name, String description, String shortDescription)
			throws IllegalArgumentException {
		super(id, name, description, shortDescription);
	}

	/**
	 * This copies the fields of any Symbology into a new SymbologyImpl with the same ID, so the
	 * copy counts as the same Customizable.
	 */
	public SymbologyImpl(Symbology symbology) {
		this(symbology.getId(), symbology.getName(), symbology.getDescription(),
				symbology.getShortDescription());
	}
}
