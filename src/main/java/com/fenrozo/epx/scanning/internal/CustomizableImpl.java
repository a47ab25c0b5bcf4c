package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Constants.ScanErrors;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.Constants.Symbologies;
import com.fenrozo.epx.scanning.api.Constants.Types;
import com.fenrozo.epx.scanning.api.Customizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of all Customizables. Objects are equal by id, and every one is kept in a process-wide
 * registry, so an id read from a parcel, a file or another process finds its object.
 */
public class CustomizableImpl implements Customizable, Serializable {

	private static final long serialVersionUID = 1L;

	/** All known Customizables by id, in the order they were registered. */
	private static final Map<Long, Customizable> registry = new LinkedHashMap<Long, Customizable>();

	private final long id;
	private final String name;
	private final String description;
	private final String shortDescription;

	/**
	 * Creates and registers a Customizable. An id that is already registered keeps its first
	 * object.
	 */
	protected CustomizableImpl(long id, String name, String description, String shortDescription) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.shortDescription = shortDescription;
		// The registry is shared by every thread of the process, so each read and write of it is
		// made under its own lock.
		synchronized (registry) {
			// The first object for an id stays the one get() returns. A later object built with
			// the same id is still usable but is never registered, and add() is the only path that
			// rejects duplicates.
			if (!registry.containsKey(id)) {
				registry.put(id, this);
			}
		}
	}

	/**
	 * Registers a Customizable that was not constructed here, such as one read from a parcel.
	 *
	 * @throws IllegalArgumentException if its id is already registered
	 */
	public static void add(Customizable c) throws IllegalArgumentException {
		// The constants load before the check, so their ids are already taken. Otherwise an object
		// read from a parcel could take a constant's slot, and the constant, built later, would
		// silently stay unregistered.
		loadConstants();
		synchronized (registry) {
			if (registry.containsKey(c.getId())) {
				throw new IllegalArgumentException("Duplicate id " + c.getId() + " for " + c);
			}
			registry.put(c.getId(), c);
		}
	}

	/** Returns the registered Customizable with this id, or null. */
	public static Customizable get(long id) {
		loadConstants();
		synchronized (registry) {
			return registry.get(id);
		}
	}

	/** Returns a copy of all registered Customizables. */
	public static Collection<Customizable> getAll() {
		loadConstants();
		synchronized (registry) {
			// The copy lets callers iterate without holding the lock while others register.
			return new ArrayList<Customizable>(registry.values());
		}
	}

	/**
	 * Interface constants are created when their interface is first used; touching one field of
	 * each registers them all before the first lookup.
	 */
	private static void loadConstants() {
		// The array is never read. Only the field reads matter, because they force each interface
		// to initialize and so construct and register all of its constants.
		Object[] constants = { Types.BOOLEAN, Settings.ENABLE, ScanErrors.ERROR_GENERIC,
				SettingGroups.SCANNER, Symbologies.SYMBOLOGY_UNKNOWN, Constants.SUCCESS };
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** Falls back to the description when no short description was given. */
	@Override
	public String getShortDescription() {
		return shortDescription != null ? shortDescription : description;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by id only, whatever the class, so an object read from a parcel equals the
		// constant with the same id.
		return o instanceof Customizable && ((Customizable) o).getId() == id;
	}

	@Override
	public int hashCode() {
		// This folds the id as Long.hashCode does, so the hash agrees with equals. For example, id
		// (1L << 32) | 5 gives 1 ^ 5 = 4.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return name;
	}
}
