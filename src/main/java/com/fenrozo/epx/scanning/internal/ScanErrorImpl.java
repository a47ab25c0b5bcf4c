/*
 * Error status that adds only the ScanError type to StatusImpl; the three-argument constructor
 * reuses the status text as the description.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.ScanError;

public class ScanErrorImpl
	extends StatusImpl
	implements ScanError
{
	private static final long serialVersionUID = 1L;

	public ScanErrorImpl(long id, String name, String statusText)
	{
		this(id, name, statusText, statusText);
	}

	public ScanErrorImpl(long id, String name, String statusText, String description)
		throws IllegalArgumentException
	{
		super(id, name, statusText, description);
	}
}
