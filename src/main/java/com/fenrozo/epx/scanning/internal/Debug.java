package com.fenrozo.epx.scanning.internal;

import android.util.Log;

/**
 * Debug logging for all scanning parts. debugLevel holds one of android.util.Log's levels;
 * debug() logs only when it is DEBUG or lower, verbose() only when it is VERBOSE.
 */
public class Debug {

	/** The level set by setDefaultDebugLevel(): debug and verbose messages are off. */
	public static final int DEFAULT_DEBUG_LEVEL = Log.INFO;

	/** The current level, one of Log.VERBOSE, Log.DEBUG, Log.INFO, ... */
	public static int debugLevel = DEFAULT_DEBUG_LEVEL;

	public static void setDefaultDebugLevel() {
		debugLevel = DEFAULT_DEBUG_LEVEL;
	}

	public static void debug(String tag, String msg) {
		// Log levels rise from VERBOSE through DEBUG to INFO, so a lower debugLevel logs more.
		// With the default INFO, both debug() and verbose() stay silent.
		if (debugLevel <= Log.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg, Throwable tr) {
		if (debugLevel <= Log.DEBUG) {
			Log.d(tag, msg, tr);
		}
	}

	public static void verbose(String tag, String msg) {
		if (debugLevel <= Log.VERBOSE) {
			Log.v(tag, msg);
		}
	}

	public static void verbose(String tag, String msg, Throwable tr) {
		if (debugLevel <= Log.VERBOSE) {
			Log.v(tag, msg, tr);
		}
	}
}
