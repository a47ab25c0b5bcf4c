package com.fenrozo.epx.scanning.service.internal;

import android.content.Intent;

import com.fenrozo.epx.scanning.api.Symbology;

import java.io.Serializable;
import java.util.UUID;

public class Utilities
{
	public static Intent createScanStatusIntent(String action, String barcode, Symbology symbology)
	{
		Intent intent = new Intent();

		intent.setAction(action);

		if (symbology != null)
		{
			// Throws ClassCastException if the symbology is not Serializable. A null barcode or
			// symbology leaves its extras out.
			intent.putExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_OBJECT", (Serializable) symbology);
			intent.putExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_NAME", symbology.getShortDescription());
		}

		if (barcode != null)
		{
			intent.putExtra("com.fenrozo.epx.scanning.intent.extra.BARCODE", barcode);
		}

		return intent;
	}

	/**
	 * Generates a 64bit UUID
	 * 
	 * @return A 64bit UUID
	 */
	public static long getUUID()
	{
		// Returns the low 64 bits of a random UUID, whose top two bits are fixed by the UUID
		// variant.
		return UUID.randomUUID().getLeastSignificantBits();
	}

	/**
	 * Converts two bytes in a byte array from big endian format to a short
	 * 
	 * @param array
	 *            Byte array that contains the bytes to be converted
	 * @param start
	 *            The offset in the array that contains the most significant byte.
	 * @return A short representation of bytes located at start and start+1 with big endian format
	 */
	public static short bytesToShortBigEndian(byte[] array, int start)
	{
		// The & 0xFF stops sign extension, since byte 0x80 would otherwise set the upper bits. For
		// example, {0x12, 0x34} gives 0x1234. Needs start + 1 < array.length.
		return (short) (((array[start] & 0xFF) << 8) | (array[start + 1] & 0xFF));
	}

	/**
	 * Converts four bytes in a byte array from little endian format to an int
	 * 
	 * @param array
	 *            Byte array that contains the bytes to be converted
	 * @param start
	 *            The offset in the array that contains the least significant byte.
	 * @return A int representation of bytes located in reverse order at start + 0 through 3
	 */
	public static int bytesToIntLittleEndian(byte[] array, int start)
	{
		// For example, {0x78, 0x56, 0x34, 0x12} at start 0 gives 0x12345678. Needs four bytes from
		// start.
		return (((array[start + 3] & 0xFF) << 24) //
				| ((array[start + 2] & 0xFF) << 16) //
				| ((array[start + 1] & 0xFF) << 8) //
				| (array[start] & 0xFF));
	}

	/**
	 * Converts two bytes in a byte array from little endian format to a short
	 * 
	 * @param array
	 *            Byte array that contains the bytes to be converted
	 * @param start
	 *            The offset in the array that contains the least significant byte.
	 * @return A short representation of bytes located in reverse order at start + 0 and start + 1
	 */
	public static short bytesToShortLittleEndian(byte[] array, int start)
	{
		return (short) (((array[start + 1] & 0xFF) << 8) | (array[start] & 0xFF));
	}

	public static boolean toBoolean(Object value) throws ClassCastException
	{
		if (value instanceof Integer)
		{
			return (((Integer) value).intValue() != 0);
		} else
		{
			// A null value throws NullPointerException, and any type other than Integer or Boolean
			// throws ClassCastException.
			return ((Boolean) value).booleanValue();
		}
	}

	public static int toInteger(Object value) throws ClassCastException
	{
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1 : 0;
		} else
		{
			return ((Integer) value).intValue();
		}
	}

	// Misc conversions
	public static byte getHighByte(short s)
	{
		// For example, 0x1234 gives 0x12. The cast keeps only the low eight bits of the shifted
		// value.
		return (byte) (s >> 8);
	}

	public static byte getLowByte(short s)
	{
		return (byte) s;
	}
}
