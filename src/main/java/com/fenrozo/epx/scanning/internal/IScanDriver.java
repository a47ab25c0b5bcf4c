/*
 * Marshals the calls from the scan service to a driver over Binder. asInterface gives the caller
 * either the driver's own Stub, when it lives in the same process, or a Proxy that packs the
 * arguments into a Parcel and sends them with a transaction code. The driver's Stub unpacks them
 * in onTransact, runs its own setCallback, set or get, and writes any result into the reply. Each
 * optional object travels as an int flag, 1 or 0, followed by the object only when the flag is 1,
 * so both sides must write and read fields in the same order.
 */
package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface from the scan service to a scan driver. The service hands the driver its
 * callback, then reads and writes the settings of the driver's scanners by id.
 */
public interface IScanDriver extends IInterface
{
	public abstract static class Stub extends Binder implements IScanDriver {

		/**
		 * Written as the interface token of every call and checked by enforceInterface on arrival,
		 * so a Parcel written for another interface is refused.
		 */
		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanDriver";
		/**
		 * These codes must match between Proxy and onTransact; any other code falls through to
		 * Binder's own handling at the end of onTransact.
		 */
		static final int TRANSACTION_setCallback = 1;
		static final int TRANSACTION_set = 2;
		static final int TRANSACTION_get = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IScanDriver asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface(DESCRIPTOR);
			// A local object is returned as is, so calls within one process skip parceling
			// altogether.
			if(iinterface != null && iinterface instanceof IScanDriver)
				return (IScanDriver)iinterface;
			else
				return new Proxy(binder);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
		{
			switch(code)
			{
			// interface descriptor query
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_setCallback:
				data.enforceInterface(DESCRIPTOR);
				setCallback(IScanDriverCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_set:
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the three longs are read as scanner,
				// group and setting id, in the order Proxy writes them, before the null flag.
				long result = set(data.readLong(), data.readLong(), data.readLong(),
						data.readInt() != 0 ? ParcelableObject.CREATOR.createFromParcel(data) : null);
				reply.writeNoException();
				reply.writeLong(result);
				return true;
			case TRANSACTION_get:
				data.enforceInterface(DESCRIPTOR);
				ParcelableObject value = get(data.readLong(), data.readLong(), data.readLong());
				reply.writeNoException();
				if(value != null)
				{
					reply.writeInt(1);
					value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else
				{
					reply.writeInt(0);
				}
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy
			implements IScanDriver
		{
			private IBinder mRemote;

			Proxy(IBinder ibinder) {
				mRemote = ibinder;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void setCallback(IScanDriverCallback callback)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(TRANSACTION_setCallback, data, reply, 0);
					// readException rethrows here an exception the driver wrote instead of
					// writeNoException, before any result is read.
					reply.readException();
				}
				finally
				{
					// Both Parcels come from a pool, so they are recycled on every path, including
					// a transact that throws.
					reply.recycle();
					data.recycle();
				}
			}

			public long set(long scannerId, long settingGroupId, long settingId, ParcelableObject value)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(scannerId);
					data.writeLong(settingGroupId);
					data.writeLong(settingId);
					if(value != null)
					{
						data.writeInt(1);
						value.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_set, data, reply, 0);
					reply.readException();
					return reply.readLong();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public ParcelableObject get(long scannerId, long settingGroupId, long settingId)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(scannerId);
					data.writeLong(settingGroupId);
					data.writeLong(settingId);
					mRemote.transact(TRANSACTION_get, data, reply, 0);
					reply.readException();
					// A 0 flag means the driver returned null.
					if(reply.readInt() != 0)
						return ParcelableObject.CREATOR.createFromParcel(reply);
					return null;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public abstract void setCallback(IScanDriverCallback callback)
		throws RemoteException;

	/** Sets a setting of one scanner; returns the id of the resulting Status or ScanError. */
	public abstract long set(long scannerId, long settingGroupId, long settingId, ParcelableObject value)
		throws RemoteException;

	/** Reads a setting of one scanner; scanner id 0 with SCANNERS lists the driver's scanners. */
	public abstract ParcelableObject get(long scannerId, long settingGroupId, long settingId)
		throws RemoteException;
}
