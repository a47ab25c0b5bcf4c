package com.fenrozo.epx.scanning.internal;

/**
 * 
 * Implementation of a {@link Status} within the Scanner Device.
 * 
 */
public class StatusImpl extends CustomizableImpl implements Status {


	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new Status with the requested parameters.
	 * 
	 * @param id
	 *            ID of the status.
	 * @param name
	 *            Name of the status.
	 * @param description
	 *            Description of the status, also used as the short
	 *            description.
	 */

	/* package */StatusImpl(long id, String name, String description) {
		// The description is reused as the short description. This constructor is package-private,
		// so Statuses are created only inside this package or by subclasses.
		this(id, name, description, description);
	}

	/**
	 * Creates a new Status with the requested parameters.
	 * 
	 * @param id
	 *            ID of the status.
	 * @param name
	 *            Name of the status.
	 * @param description
	 *            Description of the status.
	 * @param shortDescription
	 *            Short description of the status.
	 */

	protected StatusImpl(long id, String name, String description, String shortDescription) {
		super(id, name, description, shortDescription);
	}

}
