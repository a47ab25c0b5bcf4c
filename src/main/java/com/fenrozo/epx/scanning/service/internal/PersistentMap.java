package com.fenrozo.epx.scanning.service.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrozo.epx.scanning.internal.ParcelableObject;

/**
 * PersistentMap allows persistent storage and retrieval of objects using String keys. The SharedPreferences object is used to perform the backing storage.
 * 
 * Objects are marshalled into strings before they are saved and unmarshalled when they are loaded.
 * 
 * To use, simply construct an instance of PersistentMap passing in your package context and a name for your storage. PersistentMap uses the SharedPreferences object under the covers and therefore uses the same shared preference name convention.
 * 
 *
 */
public class PersistentMap
{
	private String TAG = "PersistentMap";

	private SharedPreferences sharedPreferences;
	/**
	 * One editor is created per instance and reused by every put and remove.
	 */
	SharedPreferences.Editor editor;

	public PersistentMap(Context context, String preferenceName)
	{
		sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		TAG = "PersistentMap for " + context.getPackageName();
	}

	public PersistentMap(Context context, String preferenceName, String tag)
	{
		sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		TAG = tag;
	}

	private static String Object_to_String(Object o)
	{
		// With hibyte 0, each byte becomes one char from 0 to 255, so the string length equals the
		// byte count.
		return new String(ParcelableObject.marshall(o), 0);
	}

	private static Object String_to_Object(String s)
	{
		int len = s.length();
		byte[] data = new byte[len];
		// Takes the low byte of each char, which undoes Object_to_String byte for byte.
		s.getBytes(0, len, data, 0);

		return ParcelableObject.unmarshall(data);
	}

	/**
	 * Saves value for key in the SharedPreferences object.
	 * 
	 * @param key
	 *            The key that will be used for retrieval
	 * @param value
	 *            The value to be stored.
	 * @return true on successfully saving the value under the key.
	 */
	public boolean put(String key, Object value)
	{
		String string;

		try
		{
			string = Object_to_String(value);
		} catch (Exception e)
		{
			Log.e(TAG, "Failed to marshall value for " + key, e);
			return false;
		}

		editor.putString(key, string);

		// commit writes synchronously and returns false if the write to storage failed.
		if (!editor.commit())
		{
			Log.e(TAG, "Failed to write value for " + key + " to shared preferences");
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Get a previously saved object using its String key.
	 * 
	 * @param key
	 *            The key used to save the value
	 * @param default_value
	 *            A default value to use if no object is found for this key.
	 * @return Returns the previously saved object or the default_value on failure to recover a value (or if it was never set).
	 */
	public Object get(String key, Object default_value)
	{
		String result = this.sharedPreferences.getString(key, null);

		if (result == null)
		{
			return default_value;
		} else
		{
			Object o;

			try
			{
				o = String_to_Object(result);
			} catch (Exception e)
			{
				Log.e(TAG, "Failed to unmarshall value for " + key, e);
				return default_value;
			}

			// A stored value that unmarshalls to null also yields default_value.
			if (o == null)
			{
				return default_value;
			} else
			{
				return o;
			}
		}
	}

	/**
	 * Remove the object associated with the key
	 * 
	 * @param key
	 *            The key used to save the value
	 * @return True if the removal was committed to the shared preferences, false otherwise
	 */
	public boolean remove(String key)
	{
		editor.remove(key);

		if (!editor.commit())
		{
			Log.e(TAG, "Failed to delete value " + key);
			return false;
		} else
		{
			return true;
		}
	}
}
