/*
 * Two-way lookup built from parallel arrays; in maps forward, out maps backward, and unknown
 * values give null.
 */
package com.fenrozo.epx.scanning.service.internal;

import android.annotation.SuppressLint;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ValueMap
{
	HashMap<Object, Object> inMap = new HashMap<Object, Object>();
	HashMap<Object, Object> outMap = new HashMap<Object, Object>();

	public ValueMap(Object[] mapIn, Object[] mapOut)
	{
		// Null or unequal-length arrays leave both maps empty.
		if (mapIn == null || mapOut == null || mapIn.length != mapOut.length)
		{
			// Return an empty map if the parameters are incorrect.
			return;
		}

		for (int i = 0; i < mapIn.length; i++)
		{
			inMap.put(mapIn[i], mapOut[i]);
			// A repeated value keeps its last pairing.
			outMap.put(mapOut[i], mapIn[i]);
		}
	}

	public Object in(Object value)
	{
		return inMap.get(value);
	}

	public Object out(Object value)
	{
		return outMap.get(value);
	}
}
