package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls from a scan driver back to the scan service. All three methods are one-way, as in
 * IScanServiceCallback.
 */
public interface IScanDriverCallback
	extends IInterface
{

	public abstract static class Stub extends Binder implements IScanDriverCallback {

		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanDriverCallback";
		static final int TRANSACTION_onScanStatus = 1;
		static final int TRANSACTION_onScannerReady = 2;
		static final int TRANSACTION_onSettingsChanged = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IScanDriverCallback asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if(iinterface != null && iinterface instanceof IScanDriverCallback)
				return (IScanDriverCallback)iinterface;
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
			case TRANSACTION_onScanStatus:
				parcel.enforceInterface(DESCRIPTOR);
				long scannerId = parcel.readLong();
				Intent intent = null;
				if(parcel.readInt() != 0)
					intent = Intent.CREATOR.createFromParcel(parcel);
				onScanStatus(scannerId, intent);
				return true;
			case TRANSACTION_onScannerReady:
				parcel.enforceInterface(DESCRIPTOR);
				ParcelableObject scannerInfo = null;
				if(parcel.readInt() != 0)
					scannerInfo = ParcelableObject.CREATOR.createFromParcel(parcel);
				onScannerReady(scannerInfo, parcel.readInt() != 0);
				return true;
			case TRANSACTION_onSettingsChanged:
				parcel.enforceInterface(DESCRIPTOR);
				long l = parcel.readLong();
				ParcelableObject settings = null;
				if(parcel.readInt() != 0)
					settings = ParcelableObject.CREATOR.createFromParcel(parcel);
				onSettingsChanged(l, settings);
				return true;
			}
			return super.onTransact(i, parcel, parcel1, j);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy
			implements IScanDriverCallback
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

			public void onScanStatus(long l, Intent intent)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeLong(l);
					if(intent != null)
					{
						parcel.writeInt(1);
						intent.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onScanStatus, parcel, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					parcel.recycle();
				}
			}

			public void onScannerReady(ParcelableObject parcelableobject, boolean available)
				throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					if(parcelableobject != null)
					{
						parcel.writeInt(1);
						parcelableobject.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					parcel.writeInt(available ? 1 : 0);
					mRemote.transact(TRANSACTION_onScannerReady, parcel, null, IBinder.FLAG_ONEWAY);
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
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeLong(l);
					if(parcelableobject != null)
					{
						parcel.writeInt(1);
						parcelableobject.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onSettingsChanged, parcel, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					parcel.recycle();
				}
			}
		}
	}

	public abstract void onScanStatus(long scannerId, Intent intent)
		throws RemoteException;

	public abstract void onScannerReady(ParcelableObject scannerInfo, boolean available)
		throws RemoteException;

	public abstract void onSettingsChanged(long scannerId, ParcelableObject settings)
		throws RemoteException;
}
