package com.fenrozo.epx.scanning.service.internal;

/**
 * Defines the service actions (and therefore intents) for the driver service
 *
 */
public class Constants {
	/*
	 * Action to bind the internal driver service
	 */
	public static final String ACTION_BIND_DRIVER_SERVICE = "com.fenrozo.epx.scanning.intent.action.BIND_DRIVER_SERVICE";
}
