package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Used to describe Scanner and Symbology Settings of the Scanner Device.
 * </p>
 * 
 */

public class SettingImpl extends CustomizableImpl implements Setting {


	private static final long serialVersionUID = 1L;

	/**
	 * The Type of this Setting.
	 */
	private Setting.Type type;

	/**
	 * Generate a Setting with the requested data.
	 * 
	 * @param id
	 *            The ID for this Setting.
	 * @param name
	 *            The name of this Setting.
	 * @param description
	 *            The description of this Setting.
	 * @param type
	 *            The type of this Setting.
	 */

	public SettingImpl(long id, String name, String description, Setting.Type type) {
		// The description doubles as the short description when none is given.
		this(id, name, description, description, type);
	}

	/**
	 * Generate a Setting with the requested data.
	 * 
	 * @param id
	 *            The ID for this Setting.
	 * @param name
	 *            The name of this Setting.
	 * @param description
	 *            The description of this Setting.
	 * @param shortDescription
	 *            The short description of this Setting.
	 * @param type
	 *            The type of this Setting.
	 */
	public SettingImpl(long id, String name, String description, String shortDescription,
			Setting.Type type) throws IllegalArgumentException {
		super(id, name, description, shortDescription);
		this.type = type;
	}

	/**
	 * This appends the Name and Type fields together. ("Interleaved
	 * 2-of-5 [BOOLEAN]" for example)
	 * 
	 * @return "${NAME}[${TYPE}]"
	 */
	@Override
	public String toString() {
		return getName() + "[" + type + "]";
	}

	/** {@inheritDoc} */
	@Override
	public Setting.Type getType() {
		return type;
	}

	/**
	 * A RANGE Setting with a minimum and maximum value.
	 * 
	 */
	public static class RangeImpl extends SettingImpl implements Setting.Range {
		
		private static final long serialVersionUID = -8786310986783031578L;

		private int min;

		private int max; 

		/**
		 * Creates a RANGE Setting with the requested data.
		 * 
		 * @param id
		 *            The ID for this Setting.
		 * @param name
		 *            The name for this Setting.
		 * @param description
		 *            The description of this Setting.
		 * @param shortDescription
		 *            The short description of this Setting.
		 * @param min
		 *            The minimum value for this Setting.
		 * @param max
		 *            The maximum value for this Setting.
		 */
		public RangeImpl(long id, String name, String description, String shortDescription, int min, int max)
				throws IllegalArgumentException {
			// The type is always RANGE here; min and max are stored as given and not checked
			// against each other.
			super(id, name, description, shortDescription, com.fenrozo.epx.scanning.api.Constants.Types.RANGE);
			this.min = min;
			this.max = max;
		}

		/** {@inheritDoc} */
		@Override
		public int getMin() {
			return min;
		}

		/** {@inheritDoc} */
		@Override
		public int getMax() {
			return max;
		}

	}

	/**
	 * A CHOICE Setting with a list of named values.
	 * 
	 */
	public static class ChoiceImpl extends SettingImpl implements Setting.Choice {

		private static final long serialVersionUID = 1L;

		/** Names for this Setting. */
		private ArrayList<String> names;

		/** Value for this Setting. */
		private ArrayList<Serializable> values;

		/**
		 * Create a new choice type setting with the requested data.
		 * 
		 * Options for this object are in pairs of (Name, Value).
		 * 
		 * @param id
		 *            The ID for this Setting.
		 * @param name
		 *            The name for this Setting.
		 * @param description
		 *            The description for this Setting.
		 * @param shortDescription
		 *            The short description for this Setting.
		 * @param object
		 *            An array of pairs of Strings/Serializables that
		 *            pair the name with the value used for this Setting.
		 */
		public ChoiceImpl(long id, String name, String description, String shortDescription, Serializable... object)
				throws IllegalArgumentException {
			super(id, name, description, shortDescription, com.fenrozo.epx.scanning.api.Constants.Types.CHOICE);
			names = new ArrayList<String>();
			values = new ArrayList<Serializable>();
			// Even positions are names and odd positions are values, so name i pairs with value i.
			// An odd-length array leaves the last name without a value, and a non-String at an
			// even position throws ClassCastException.
			for (int i = 0; i < object.length; i++) {
				if (i % 2 == 0) {
					names.add((String) object[i]);
				} else {
					values.add(object[i]);
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		public List<String> getNames() {
			// The internal lists are returned directly, so callers can change the choices.
			return names;
		}

		/** {@inheritDoc} */
		@Override
		public List<Object> getValues() {
			// The double cast widens the element type without copying; adding a non-Serializable
			// through the returned list would break the Serializable contract of the stored list.
			return (List<Object>) (List<?>) values;
		}

	}

	/**
	 * Types are concrete, immutable, and uniquely identified by their
	 * IDs.
	 * 
	 */
	public static class TypeImpl extends CustomizableImpl implements Setting.Type {

		private static final long serialVersionUID = 1L;
		private Class<?> myClass;

		/**
		 * Creates a Type with the requested properties.
		 * 
		 * @param id
		 *            The ID for this Type.
		 * @param name
		 *            The name for this Type.
		 * @param myClass
		 *            The class object for this Type.
		 * @param description
		 *            The description of this Type.
		 */
		public TypeImpl(long id, String name, Class<?> myClass, String description) {
			// The description is also used as the short description.
			super(id, name, description, description);
			this.myClass = myClass;
		}

		/** {@inheritDoc} */
		@Override
		public Class<?> myClass() {
			return myClass;
		}
	}

}
