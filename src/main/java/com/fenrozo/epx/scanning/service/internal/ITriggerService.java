/*
 * Defines a Binder service with two synchronous calls. enable passes an on/off flag. setCallback
 * registers an ITriggerCallback through which the service can later call startScan. Clients wrap
 * the service binder with Stub.asInterface and call through the Proxy. The service subclasses
 * Stub, and onTransact dispatches each transaction code to the matching method after checking the
 * interface token. setCallback sends the callback's binder rather than the object, so the service
 * receives a proxy to an object that stays in the client's process.
 */
package com.fenrozo.epx.scanning.service.internal;

/*
 * AIDL interface definition
 */
public interface ITriggerService extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements ITriggerService
	{
		private static final java.lang.String DESCRIPTOR = "com.fenrozo.epx.scanning.service.internal.ITriggerService";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ITriggerService interface,
		 * generating a proxy if needed.
		 */
		public static ITriggerService asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITriggerService)))
			{
				return (ITriggerService) iin;
			}
			return new ITriggerService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements ITriggerService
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
			public void enable(boolean enable) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt((enable ? 1 : 0));
					mRemote.transact(Stub.TRANSACTION_enable, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setCallback(ITriggerCallback callback) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is written as a null binder; asInterface on the receiving
					// side turns that back into null.
					_data.writeStrongBinder((((callback != null) ? callback.asBinder() : null)));
					mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_enable = (android.os.IBinder.FIRST_CALL_TRANSACTION);
		/**
		 * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order. Proxy and Stub must
		 * use the same numbering, or a call reaches the wrong method.
		 */
		static final int TRANSACTION_setCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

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
			case TRANSACTION_enable: {
				data.enforceInterface(DESCRIPTOR);
				this.enable((0 != data.readInt()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setCallback: {
				data.enforceInterface(DESCRIPTOR);
				ITriggerCallback _arg0;
				// Gives the caller's own object when both sides share a process, otherwise a proxy
				// whose startScan calls go back one-way to the client.
				_arg0 = ITriggerCallback.Stub.asInterface(data.readStrongBinder());
				this.setCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void enable(boolean enable) throws android.os.RemoteException;

	public void setCallback(ITriggerCallback callback) throws android.os.RemoteException;
}
