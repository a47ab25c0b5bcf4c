/*
 * Defines a Binder callback with one call, startScan, that carries an on/off flag to the other
 * side. Unlike the calls in the other interfaces here, the Proxy sends it one-way: it obtains no
 * reply Parcel, transact returns without waiting, and remote exceptions are not carried back.
 * Stub.asInterface returns the local object or a Proxy. onTransact checks the token, decodes the
 * flag and calls startScan.
 */
package com.fenrozo.epx.scanning.service.internal;

import android.os.IBinder;

public interface ITriggerCallback extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements ITriggerCallback
	{
		private static final java.lang.String DESCRIPTOR = "com.fenrozo.epx.scanning.service.internal.ITriggerCallback";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ITriggerCallback interface,
		 * generating a proxy if needed.
		 */
		public static ITriggerCallback asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITriggerCallback)))
			{
				return (ITriggerCallback) iin;
			}
			return new ITriggerCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements ITriggerCallback
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void startScan(boolean isOn) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// The boolean travels as an int, 1 for true and 0 for false; onTransact treats
					// any nonzero value as true.
					_data.writeInt((isOn ? 1 : 0));
					mRemote.transact(Stub.TRANSACTION_startScan, _data, null, IBinder.FLAG_ONEWAY);
				} finally
				{
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_startScan = (android.os.IBinder.FIRST_CALL_TRANSACTION);

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException
		{

			switch (code)
			{
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startScan: {
				data.enforceInterface(DESCRIPTOR);
				this.startScan((0 != data.readInt()));
				// No reply is written, because the caller sent FLAG_ONEWAY and passed a null reply
				// Parcel.
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void startScan(boolean isOn) throws android.os.RemoteException;
}
