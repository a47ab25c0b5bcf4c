package com.fenrozo.epx.scanning.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wrapper around any value that a Parcel can write, so it can be sent
 * through aidl calls or Java serialization.
 */
public class ParcelableObject implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;


	/**
	 * Only the outer object may be a wrapper. Passing a ParcelableObject throws here, and also
	 * through the one-argument constructor.
	 */
	public void setObject(Object object)
	{
		if(object instanceof ParcelableObject)
			throw new RuntimeException("Coding error: You can't put a ParcelableObject inside a ParcelableObject");

		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String toString()
	{
		return String.format("%s", object);
	}


	/**
	 * Write this object to a parcel.
	 *
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel p, int flags)
	{
		// Parcel.writeValue accepts only types it knows. An unsupported value is not rejected by
		// setObject; it fails here, when the wrapper is written.
		p.writeValue(object);
	}

	/**
	 * Read the wrapped value from a parcel back into this object.
	 */
	public void readFromParcel(Parcel p)
	{
		object = p.readValue(null);
	}


	/**
	 * Return a byte array by marshalling the given value through a Parcel.
	 *
	 * Be aware that this implementation always returns a new, different byte array.
	 */
	static public byte[] marshall(Object o)
	{
		Parcel p = Parcel.obtain();
		p.writeValue(o);
		byte[] ret = p.marshall();
		p.recycle();
		return ret;
	}


	/**
	 * Read a value back from a byte array produced by marshall.
	 */
	static public Object unmarshall(byte[] bytes)
	{
		Parcel p = Parcel.obtain();
		
		p.unmarshall(bytes, 0, bytes.length);
		// Parcel.unmarshall leaves the read position at the end of the data, so it must be rewound
		// before readValue.
		p.setDataPosition(0);
		
		Object o = p.readValue(null);
		p.recycle();
		return o;
	}




	/**
	 * Make this class work with Parcelable.
	 *
	 * @see android.os.Parcelable#CREATOR
	 */
	public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>()
		{
			public ParcelableObject createFromParcel(Parcel in)
			{
				ParcelableObject result = new ParcelableObject();
				result.readFromParcel(in);
				return result;
			}

			public ParcelableObject[] newArray(int size)
			{
				return new ParcelableObject[size];
			}
		};

	public ParcelableObject(Object object)
	{
		setObject(object);
	}

	public ParcelableObject()
	{
	}

	/**
	 * Java serialization hook: writes the wrapped value as a marshalled byte array.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Java serialization stores the value as marshalled parcel bytes. The wrapped value
		// therefore only needs to be writable to a Parcel, not Serializable.
		out.writeObject(marshall(object));
	}

	/**
	 * Java serialization hook: reads the wrapped value from a marshalled byte array.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		object = unmarshall((byte[])in.readObject());
	}

	private Object object;
	
	
}
