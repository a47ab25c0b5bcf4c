package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls from the service back to the client. All three methods are one-way: the caller does not
 * wait, and no reply or exception comes back.
 */
public interface IScanServiceCallback
	extends IInterface
{

	public abstract static class Stub extends Binder implements IScanServiceCallback {

		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanServiceCallback";
		static final int TRANSACTION_onScanStatus = 1;
		static final int TRANSACTION_onScannersAvailable = 2;
		static final int TRANSACTION_onSettingsChanged = 3;

		public Stub() {
			attachInterface(this, "com.fenrozo.epx.scanning.internal.IScanServiceCallback");
		}

		public static IScanServiceCallback asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
			if(iinterface != null && iinterface instanceof IScanServiceCallback)
				return (IScanServiceCallback)iinterface;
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
				parcel1.writeString("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
				return true;
				
			// One-way calls have no reply to write into, so none of these cases writes a result or
			// a no-exception marker.
			case 1:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
				Intent intent = null;
				// The scanner id is read before the intent flag because the proxy writes the long
				// first.
				long scannerId = parcel.readLong();
				if(parcel.readInt() != 0)
					intent = Intent.CREATOR.createFromParcel(parcel);
				              
				onScanStatus(scannerId, intent);
				return true;
				
			case 2:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
				ParcelableObject parcelableobject = null;
				if(parcel.readInt() != 0)
					parcelableobject = ParcelableObject.CREATOR.createFromParcel(parcel);
				onScannersAvailable(parcelableobject);
				return true;
				
			case 3:
				parcel.enforceInterface("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
				
				ParcelableObject parcelableobject1 = null;
				long l = parcel.readLong();
				if(parcel.readInt() != 0)
					parcelableobject1 = ParcelableObject.CREATOR.createFromParcel(parcel);
				onSettingsChanged(l, parcelableobject1);
				return true;
			}

			return super.onTransact(i, parcel, parcel1, j);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy
			implements IScanServiceCallback
		{

			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * A null intent is sent as flag 0 and reaches onScanStatus as null.
			 */
			public void onScanStatus(long l, Intent intent)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				
				try
				{
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
					parcel.writeLong(l);
					
					if(intent != null)
					{
						parcel.writeInt(1);
						intent.writeToParcel(parcel, 0);
					}
					else
						parcel.writeInt(0);
					// Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting. That is
					// why only one parcel is obtained and the reply is null.
					mRemote.transact(1, parcel, null, 1);
				}
				finally
				{
					parcel.recycle();
				}
			}

			public void onScannersAvailable(ParcelableObject parcelableobject)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				
				try
				{
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
					if(parcelableobject != null)
					{
						parcel.writeInt(1);
						parcelableobject.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					mRemote.transact(2, parcel, null, 1);
				}
				finally
				{
					parcel.recycle();
				}
			}

			public void onSettingsChanged(long l, ParcelableObject parcelableobject)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				
				try
				{
					parcel.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanServiceCallback");
					parcel.writeLong(l);
					if(parcelableobject != null)
					{
						parcel.writeInt(1);
						parcelableobject.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					mRemote.transact(3, parcel, null, 1);
				}
				finally
				{
					parcel.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return "com.fenrozo.epx.scanning.internal.IScanServiceCallback";
			}

			private IBinder mRemote;

			Proxy(IBinder ibinder) {
				mRemote = ibinder;
			}
		}

	}
	public abstract void onScannersAvailable(ParcelableObject parcelableobject)
		throws RemoteException;

	public abstract void onScanStatus(long l, Intent intent)
		throws RemoteException;

	public abstract void onSettingsChanged(long l, ParcelableObject parcelableobject)
		throws RemoteException;

}
