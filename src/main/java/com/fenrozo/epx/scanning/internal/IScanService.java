/*
 * Binder IPC interface for a scan service that gets and sets per-scanner settings, registers a
 * callback and scan receivers, and fetches customizable data and changes. On the client, Proxy
 * writes the interface token and the arguments into a parcel and makes a blocking transact. On the
 * service side, Stub.onTransact reads the arguments back in the same order, calls the abstract
 * method and writes a no-exception header plus any result. Optional ParcelableObject values travel
 * as an int flag, 1 followed by the object or 0 alone. Callback and receiver objects travel as
 * binders and are wrapped again through their own Stub.asInterface.
 */
package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IScanService extends IInterface
{
	public abstract static class Stub extends Binder implements IScanService {

		/**
		 * Proxy writes this token first in every call and onTransact checks it with
		 * enforceInterface, so both sides must hold the same string or the call fails before any
		 * argument is read.
		 */
		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanService";
		/**
		 * Proxy and onTransact must share these codes; changing one side alone sends calls to the
		 * wrong method or to super.onTransact.
		 */
		static final int TRANSACTION_set = 1;
		static final int TRANSACTION_get = 2;
		static final int TRANSACTION_setCallback = 3;
		static final int TRANSACTION_addScanReceiver = 4;
		static final int TRANSACTION_getCustomizable = 5;
		static final int TRANSACTION_getChangesSince = 6;

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// find it when client and service share a process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from the same process returns the Stub itself, so
		 * calls are plain Java calls with no parceling. Any other binder is wrapped in a Proxy.
		 */
		public static IScanService asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if(iinterface != null && iinterface instanceof IScanService)
				return (IScanService)iinterface;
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
			case TRANSACTION_set:
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the three longs are read before the
				// flag int and the optional object, which matches Proxy.set's write order; a flag
				// of 0 passes null.
				long result = set(data.readLong(), data.readLong(), data.readLong(),
						data.readInt() != 0 ? ParcelableObject.CREATOR.createFromParcel(data) : null);
				// The header must come before the result because Proxy calls readException before
				// readLong.
				reply.writeNoException();
				reply.writeLong(result);
				return true;
			case TRANSACTION_get:
				data.enforceInterface(DESCRIPTOR);
				ParcelableObject value = get(data.readLong(), data.readLong(), data.readLong());
				reply.writeNoException();
				// The flag lets Proxy tell a null result from an object; for example, a null value
				// writes only 0 and Proxy returns null.
				if(value != null)
				{
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks the object as a reply value.
					value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else
				{
					reply.writeInt(0);
				}
				return true;
			case TRANSACTION_setCallback:
				data.enforceInterface(DESCRIPTOR);
				// The binder is read before the string, matching Proxy.setCallback; a null binder
				// becomes a null callback because asInterface returns null for it.
				setCallback(IScanServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_addScanReceiver:
				data.enforceInterface(DESCRIPTOR);
				// The read order is name, flags, then receiver binder, as Proxy.addScanReceiver
				// writes them.
				addScanReceiver(data.readString(), data.readInt(), IScanReceiver.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_getCustomizable:
				data.enforceInterface(DESCRIPTOR);
				ParcelableObject customizable = getCustomizable(data.readLong());
				reply.writeNoException();
				if(customizable != null)
				{
					reply.writeInt(1);
					customizable.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else
				{
					reply.writeInt(0);
				}
				return true;
			case TRANSACTION_getChangesSince:
				data.enforceInterface(DESCRIPTOR);
				// since is read before scannerId; swapping either side silently exchanges the two
				// values.
				ParcelableObject changes = getChangesSince(data.readLong(), data.readLong());
				reply.writeNoException();
				if(changes != null)
				{
					reply.writeInt(1);
					changes.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else
				{
					reply.writeInt(0);
				}
				return true;
			}
			// Codes not handled above, including unknown ones, go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy
			implements IScanService
		{

			public IBinder asBinder() {
				return mRemote;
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
						// Flag 0 marks this as an argument write, unlike the
						// PARCELABLE_WRITE_RETURN_VALUE the service uses for results.
						value.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					// Flags 0 make the call block until the service's onTransact has returned and
					// filled the reply.
					mRemote.transact(TRANSACTION_set, data, reply, 0);
					// readException throws again any exception the service wrote into the reply,
					// and it consumes the header so the next read starts at the result.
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
				Parcel data;
				Parcel reply;
				
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					ParcelableObject value;
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(scannerId);
					data.writeLong(settingGroupId);
					data.writeLong(settingId);
					mRemote.transact(TRANSACTION_get, data, reply, 0);
					reply.readException();
					
					// A flag of 0 means the service returned null and nothing else follows.
					if(reply.readInt() != 0)
						value = ParcelableObject.CREATOR.createFromParcel(reply);
					else
						value = null;
					return value;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public void setCallback(IScanServiceCallback callback, String appName)
				throws RemoteException
			{
				Parcel data;
				Parcel reply;
				IBinder ibinder;
				
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which the service side turns back
					// into null.
					ibinder = null;
					if(callback != null)
						ibinder = callback.asBinder();
					data.writeStrongBinder(ibinder);
					data.writeString(appName);
					mRemote.transact(TRANSACTION_setCallback, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public void addScanReceiver(String name, int flags, IScanReceiver receiver)
				throws RemoteException
			{
				Parcel data;
				Parcel reply;
				IBinder ibinder;
				
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeInt(flags);
					ibinder = null;
					if(receiver != null)
						ibinder = receiver.asBinder();
					data.writeStrongBinder(ibinder);
					mRemote.transact(TRANSACTION_addScanReceiver, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public ParcelableObject getCustomizable(long id)
				throws RemoteException
			{
				Parcel data;
				Parcel reply;
				
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					ParcelableObject customizable;
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(id);
					mRemote.transact(TRANSACTION_getCustomizable, data, reply, 0);
					reply.readException();
					
					if(reply.readInt() != 0)
						customizable = ParcelableObject.CREATOR.createFromParcel(reply);
					else
						customizable = null;
					return customizable;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public ParcelableObject getChangesSince(long since, long scannerId)
				throws RemoteException
			{
				Parcel data;
				Parcel reply;
				
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					ParcelableObject changes;
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(since);
					data.writeLong(scannerId);
					mRemote.transact(TRANSACTION_getChangesSince, data, reply, 0);
					reply.readException();
					
					if(reply.readInt() != 0)
						changes = ParcelableObject.CREATOR.createFromParcel(reply);
					else
						changes = null;
					return changes;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * The remote service binder that every method transacts on and that asBinder returns.
			 */
			private IBinder mRemote;

			Proxy(IBinder ibinder) {
				mRemote = ibinder;
			}
		}

	}
	/**
	 * The service implements these by subclassing Stub; Proxy implements them by forwarding over
	 * mRemote.
	 */
	public abstract void addScanReceiver(String name, int flags, IScanReceiver receiver)
		throws RemoteException;

	public abstract ParcelableObject get(long scannerId, long settingGroupId, long settingId)
		throws RemoteException;

	public abstract ParcelableObject getChangesSince(long since, long scannerId)
		throws RemoteException;

	public abstract ParcelableObject getCustomizable(long id)
		throws RemoteException;

	public abstract long set(long scannerId, long settingGroupId, long settingId, ParcelableObject value)
		throws RemoteException;

	public abstract void setCallback(IScanServiceCallback callback, String appName)
		throws RemoteException;
}
