package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Customizable;

/**
 * 
 * Defining what a status is within the Scanner Device.
 * 
 * <p>
 * Statuses are unique {@link Customizable}s, and hence are uniquely
 * identified by their ID.
 * </p>
 * 
 */
public interface Status extends Customizable {}
