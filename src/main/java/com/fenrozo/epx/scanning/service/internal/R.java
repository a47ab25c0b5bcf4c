package com.fenrozo.epx.scanning.service.internal;

public final class R
{

	/**
	 * The mipmap resources containing the app/service icon.
	 * 
	 */
	public static final class mipmap
	{
		/**
		 * Icon for the service.
		 */
		public static final int ic_launcher = 0x7f0c0001;
	}
}
