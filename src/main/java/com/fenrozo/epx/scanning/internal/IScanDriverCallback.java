/*
 * Marshals the driver's reports to the service: a scan status for one scanner, a scanner becoming
 * ready or unavailable, and changed settings. It uses the same Stub and Proxy pair as IScanDriver,
 * with the driver holding a Proxy and the service implementing the Stub. Each Proxy call is sent
 * with FLAG_ONEWAY and no reply Parcel, so transact returns without waiting for the service to run
 * the method, and onTransact writes nothing back for these codes.
 */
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
		/**
		 * The three codes must stay in step with the Proxy methods below; an unknown code is
		 * passed on to Binder.onTransact.
		 */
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

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
		{
			switch(code)
			{
			// interface descriptor query
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onScanStatus:
				data.enforceInterface(DESCRIPTOR);
				long scannerId = data.readLong();
				Intent intent = null;
				if(data.readInt() != 0)
					intent = Intent.CREATOR.createFromParcel(data);
				onScanStatus(scannerId, intent);
				return true;
			case TRANSACTION_onScannerReady:
				data.enforceInterface(DESCRIPTOR);
				ParcelableObject scannerInfo = null;
				if(data.readInt() != 0)
					scannerInfo = ParcelableObject.CREATOR.createFromParcel(data);
				// The available flag comes after the optional ScannerInfo, so it is found at the
				// right place only because the object, when present, has already been read in
				// full.
				onScannerReady(scannerInfo, data.readInt() != 0);
				return true;
			case TRANSACTION_onSettingsChanged:
				data.enforceInterface(DESCRIPTOR);
				long settingsScannerId = data.readLong();
				ParcelableObject settings = null;
				if(data.readInt() != 0)
					settings = ParcelableObject.CREATOR.createFromParcel(data);
				onSettingsChanged(settingsScannerId, settings);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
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

			public void onScanStatus(long scannerId, Intent intent)
				throws RemoteException
			{
				// Only a request Parcel is needed; a one-way call has no reply to read, so no
				// exception from the service can come back to the driver.
				Parcel data = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(scannerId);
					if(intent != null)
					{
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					// The reply argument is null because a one-way call gets none, and the call
					// does not block on the service.
					mRemote.transact(TRANSACTION_onScanStatus, data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Recycled even if writing the Intent or the transact throws.
					data.recycle();
				}
			}

			public void onScannerReady(ParcelableObject scannerInfo, boolean available)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if(scannerInfo != null)
					{
						data.writeInt(1);
						scannerInfo.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					// The boolean goes as 1 or 0 and is read back as nonzero meaning true.
					data.writeInt(available ? 1 : 0);
					mRemote.transact(TRANSACTION_onScannerReady, data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					data.recycle();
				}
			}

			public void onSettingsChanged(long scannerId, ParcelableObject settings)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(scannerId);
					if(settings != null)
					{
						data.writeInt(1);
						settings.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onSettingsChanged, data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					data.recycle();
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
