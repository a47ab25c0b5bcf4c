package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface from the scan service to a scan driver. The service hands the driver its
 * callback, then reads and writes the settings of the driver's scanners by id.
 */
public interface IScanDriver extends IInterface
{
	public abstract static class Stub extends Binder implements IScanDriver {

		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanDriver";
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
			if(iinterface != null && iinterface instanceof IScanDriver)
				return (IScanDriver)iinterface;
			else
				return new Proxy(binder);
		}

		public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
			throws RemoteException
		{
			switch(i)
			{
			// interface descriptor query
			case 1598968902:
				parcel1.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_setCallback:
				parcel.enforceInterface(DESCRIPTOR);
				setCallback(IScanDriverCallback.Stub.asInterface(parcel.readStrongBinder()));
				parcel1.writeNoException();
				return true;
			case TRANSACTION_set:
				parcel.enforceInterface(DESCRIPTOR);
				long l = set(parcel.readLong(), parcel.readLong(), parcel.readLong(),
						parcel.readInt() != 0 ? ParcelableObject.CREATOR.createFromParcel(parcel) : null);
				parcel1.writeNoException();
				parcel1.writeLong(l);
				return true;
			case TRANSACTION_get:
				parcel.enforceInterface(DESCRIPTOR);
				ParcelableObject parcelableobject = get(parcel.readLong(), parcel.readLong(), parcel.readLong());
				parcel1.writeNoException();
				if(parcelableobject != null)
				{
					parcel1.writeInt(1);
					parcelableobject.writeToParcel(parcel1, 1);
				} else
				{
					parcel1.writeInt(0);
				}
				return true;
			}
			return super.onTransact(i, parcel, parcel1, j);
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
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(TRANSACTION_setCallback, parcel, parcel1, 0);
					parcel1.readException();
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public long set(long l, long l1, long l2, ParcelableObject parcelableobject)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeLong(l);
					parcel.writeLong(l1);
					parcel.writeLong(l2);
					if(parcelableobject != null)
					{
						parcel.writeInt(1);
						parcelableobject.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					mRemote.transact(TRANSACTION_set, parcel, parcel1, 0);
					parcel1.readException();
					return parcel1.readLong();
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public ParcelableObject get(long l, long l1, long l2)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeLong(l);
					parcel.writeLong(l1);
					parcel.writeLong(l2);
					mRemote.transact(TRANSACTION_get, parcel, parcel1, 0);
					parcel1.readException();
					if(parcel1.readInt() != 0)
						return ParcelableObject.CREATOR.createFromParcel(parcel1);
					return null;
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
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
