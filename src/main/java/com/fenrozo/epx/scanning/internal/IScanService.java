package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the scan service. Every method can throw RemoteException, for example when
 * the service process has died.
 */
public interface IScanService extends IInterface
{
	public abstract static class Stub extends Binder implements IScanService {

		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanService";
		/**
		 * These codes are the wire contract. Stub.onTransact and Proxy must use the same number
		 * for each method, and onTransact must read the arguments in the order Proxy writes them.
		 */
		static final int TRANSACTION_set = 1;
		static final int TRANSACTION_get = 2;
		static final int TRANSACTION_setCallback = 3;
		static final int TRANSACTION_addScanReceiver = 4;
		static final int TRANSACTION_getCustomizable = 5;
		static final int TRANSACTION_getChangesSince = 6;

		public Stub() {
			attachInterface(this, "com.fenrozo.epx.scanning.internal.IScanService");
		}

		/**
		 * When the binder lives in this process, this returns the Stub itself, so calls skip
		 * parceling. Otherwise it wraps the binder in a Proxy. A null binder yields null.
		 */
		public static IScanService asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface("com.fenrozo.epx.scanning.internal.IScanService");
			if(iinterface != null && iinterface instanceof IScanService)
				return (IScanService)iinterface;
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
				parcel1.writeString("com.fenrozo.epx.scanning.internal.IScanService");
				return true;
			case 1:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanService");
				// Java evaluates arguments left to right, so the three longs and then the presence
				// flag are read in the order Proxy.set writes them.
				long l = set(parcel.readLong(), parcel.readLong(), parcel.readLong(),
						parcel.readInt() != 0 ? ParcelableObject.CREATOR.createFromParcel(parcel) : null);
				parcel1.writeNoException();
				parcel1.writeLong(l);
				return true;
			case 2:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanService");
				ParcelableObject parcelableobject1 = get(parcel.readLong(), parcel.readLong(), parcel.readLong());
				parcel1.writeNoException();
				// A leading int of 1 or 0 tells Proxy.get whether an object follows. This lets a
				// null result cross the call and come back as null.
				if(parcelableobject1 != null)
				{
					parcel1.writeInt(1);
					// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the object
					// as a reply value.
					parcelableobject1.writeToParcel(parcel1, 1);
				} else
				{
					parcel1.writeInt(0);
				}
				return true;
			case 3:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanService");
				setCallback(IScanServiceCallback.Stub.asInterface(parcel.readStrongBinder()), parcel.readString());
				parcel1.writeNoException();
				return true;
			case 4:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanService");
				addScanReceiver(parcel.readString(), parcel.readInt(), IScanReceiver.Stub.asInterface(parcel.readStrongBinder()));
				parcel1.writeNoException();
				return true;
			case 5:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanService");
				ParcelableObject parcelableobject2 = getCustomizable(parcel.readLong());
				parcel1.writeNoException();
				if(parcelableobject2 != null)
				{
					parcel1.writeInt(1);
					parcelableobject2.writeToParcel(parcel1, 1);
				} else
				{
					parcel1.writeInt(0);
				}
				return true;
			case 6:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanService");
				ParcelableObject parcelableobject3 = getChangesSince(parcel.readLong(), parcel.readLong());
				parcel1.writeNoException();
				if(parcelableobject3 != null)
				{
					parcel1.writeInt(1);
					parcelableobject3.writeToParcel(parcel1, 1);
				} else
				{
					parcel1.writeInt(0);
				}
				return true;
			}
			// Any other code goes to Binder's own handling.
			return super.onTransact(i, parcel, parcel1, j);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Client side for a binder in another process. Each method packs its arguments, blocks in
		 * transact until the service replies, then unpacks the result.
		 */
		private static class Proxy
			implements IScanService
		{

			public IBinder asBinder() {
				return mRemote;
			}

			public long set(long l, long l1, long l2, ParcelableObject parcelableobject)
				throws RemoteException
			{
				// Both parcels come from a pool and must be recycled exactly once. The finally
				// block does this even when transact or readException throws.
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				
				try
				{
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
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
					mRemote.transact(1, parcel, parcel1, 0);
					// This must run before reading the result, because the service writes its
					// exception marker ahead of the return value. If the service reported an
					// exception, it is rethrown here.
					parcel1.readException();
					long l3 = parcel1.readLong();
					return l3;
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
				Parcel parcel;
				Parcel parcel1;
				
				parcel = Parcel.obtain();
				parcel1 = Parcel.obtain();
				try
				{
					ParcelableObject parcelableobject;
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
					parcel.writeLong(l);
					parcel.writeLong(l1);
					parcel.writeLong(l2);
					mRemote.transact(2, parcel, parcel1, 0);
					parcel1.readException();
					
					if(parcel1.readInt() != 0)
						parcelableobject = ParcelableObject.CREATOR.createFromParcel(parcel1);
					else
						parcelableobject = null;
					return parcelableobject;
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public void setCallback(IScanServiceCallback iscanservicecallback, String s)
				throws RemoteException
			{
				Parcel parcel;
				Parcel parcel1;
				IBinder ibinder;
				
				parcel = Parcel.obtain();
				parcel1 = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
					// A null callback is sent as a null binder, and asInterface on the service
					// side turns it back into null.
					ibinder = null;
					if(iscanservicecallback != null)
						ibinder = iscanservicecallback.asBinder();
					parcel.writeStrongBinder(ibinder);
					parcel.writeString(s);
					mRemote.transact(3, parcel, parcel1, 0);
					parcel1.readException();
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public void addScanReceiver(String s, int i, IScanReceiver iscanreceiver)
				throws RemoteException
			{
				Parcel parcel;
				Parcel parcel1;
				IBinder ibinder;
				
				parcel = Parcel.obtain();
				parcel1 = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
					parcel.writeString(s);
					parcel.writeInt(i);
					ibinder = null;
					if(iscanreceiver != null)
						ibinder = iscanreceiver.asBinder();
					parcel.writeStrongBinder(ibinder);
					mRemote.transact(4, parcel, parcel1, 0);
					parcel1.readException();
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public ParcelableObject getCustomizable(long l)
				throws RemoteException
			{
				Parcel parcel;
				Parcel parcel1;
				
				parcel = Parcel.obtain();
				parcel1 = Parcel.obtain();
				try
				{
					ParcelableObject parcelableobject;
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
					parcel.writeLong(l);
					mRemote.transact(5, parcel, parcel1, 0);
					parcel1.readException();
					
					if(parcel1.readInt() != 0)
						parcelableobject = ParcelableObject.CREATOR.createFromParcel(parcel1);
					else
						parcelableobject = null;
					return parcelableobject;
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public ParcelableObject getChangesSince(long l, long l1)
				throws RemoteException
			{
				Parcel parcel;
				Parcel parcel1;
				
				parcel = Parcel.obtain();
				parcel1 = Parcel.obtain();
				try
				{
					ParcelableObject parcelableobject;
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
					parcel.writeLong(l);
					parcel.writeLong(l1);
					mRemote.transact(6, parcel, parcel1, 0);
					parcel1.readException();
					
					if(parcel1.readInt() != 0)
						parcelableobject = ParcelableObject.CREATOR.createFromParcel(parcel1);
					else
						parcelableobject = null;
					return parcelableobject;
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return "com.fenrozo.epx.scanning.internal.IScanService";
			}

			private IBinder mRemote;

			Proxy(IBinder ibinder) {
				mRemote = ibinder;
			}
		}

	}
	public abstract void addScanReceiver(String s, int i, IScanReceiver iscanreceiver)
		throws RemoteException;

	public abstract ParcelableObject get(long l, long l1, long l2)
		throws RemoteException;

	public abstract ParcelableObject getChangesSince(long l, long l1)
		throws RemoteException;

	public abstract ParcelableObject getCustomizable(long l)
		throws RemoteException;

	public abstract long set(long l, long l1, long l2, ParcelableObject parcelableobject)
		throws RemoteException;

	public abstract void setCallback(IScanServiceCallback iscanservicecallback, String s)
		throws RemoteException;
}
