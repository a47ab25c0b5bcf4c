/*
 * Defines a Binder interface with one synchronous call, sendText, that passes a string to another
 * process. A caller wraps a received IBinder with Stub.asInterface and gets either the local
 * object or a Proxy. The Proxy writes the interface token and the text into a Parcel and
 * transacts. A service subclasses Stub and implements sendText, which onTransact calls after it
 * checks the token. Both sides must agree on DESCRIPTOR and on the transaction code.
 */
package com.fenrozo.epx.scanning.service.internal;

/*
 * AIDL interface definition
 */
public interface IKeyboardWedge extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements IKeyboardWedge
	{
		private static final java.lang.String DESCRIPTOR = "com.fenrozo.epx.scanning.service.internal.IKeyboardWedge";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IKeyboardWedge interface,
		 * generating a proxy if needed.
		 */
		public static IKeyboardWedge asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IKeyboardWedge)))
			{
				return (IKeyboardWedge) iin;
			}
			// Reached when the binder has no local interface for this descriptor, so every call
			// goes through transact instead of a direct method call.
			return new IKeyboardWedge.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements IKeyboardWedge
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
			public void sendText(java.lang.String text) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(text);
					mRemote.transact(Stub.TRANSACTION_sendText, _data, _reply, 0);
					// Flags are 0, so transact waits for the reply. This rethrows on the caller's
					// side any exception the remote sendText reported in place of
					// writeNoException.
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_sendText = (android.os.IBinder.FIRST_CALL_TRANSACTION);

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
			case TRANSACTION_sendText: {
				// Rejects a Parcel whose interface token is not this DESCRIPTOR before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				this.sendText(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void sendText(String text) throws android.os.RemoteException;
}
