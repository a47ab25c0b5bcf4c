/*
 * Pairs a value with a time in milliseconds, taken from the system clock when none is given.
 */
package com.fenrozo.epx.scanning.service.internal;

public class TimedObject<E>
{
	public final E object;
	public final long time;
	
	public TimedObject(E object, long time)
	{
		 this.object = object;
		 this.time = time;
	}
	
	public TimedObject(E object)
	{
		 this.object = object;
		 this.time = System.currentTimeMillis();
	}
}
