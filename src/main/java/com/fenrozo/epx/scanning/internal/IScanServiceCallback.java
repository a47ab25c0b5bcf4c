/*
 * Binder callback interface through which the service pushes scan status intents, scanner lists
 * and settings changes to a client. Every Proxy call is one-way: it sends FLAG_ONEWAY with no
 * reply parcel and returns without waiting. The Stub writes nothing back, so a failure in the
 * handler is not reported to the caller. Optional Intent and ParcelableObject arguments use the
 * same 1/0 flag int as IScanService.
 */
package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanServiceCallback
	extends IInterface
{

	public abstract static class Stub extends Binder implements IScanServiceCallback {

		/**
		 * Token written by each Proxy call and checked by enforceInterface; both sides must use
		 * the same string.
		 */
		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanServiceCallback";
		static final int TRANSACTION_onScanStatus = 1;
		static final int TRANSACTION_onScannersAvailable = 2;
		static final int TRANSACTION_onSettingsChanged = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local Stub within one process, and otherwise a
		 * Proxy.
		 */
		public static IScanServiceCallback asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if(iinterface != null && iinterface instanceof IScanServiceCallback)
				return (IScanServiceCallback)iinterface;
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
				Intent intent = null;
				// scannerId is read before the presence flag, matching the write order in
				// Proxy.onScanStatus.
				long scannerId = data.readLong();
				if(data.readInt() != 0)
					intent = Intent.CREATOR.createFromParcel(data);
				              
				// No reply is written, because a one-way caller passes no reply parcel.
				onScanStatus(scannerId, intent);
				return true;
				
			case TRANSACTION_onScannersAvailable:
				data.enforceInterface(DESCRIPTOR);
				// The value stays null when the flag is 0.
				ParcelableObject scanners = null;
				if(data.readInt() != 0)
					scanners = ParcelableObject.CREATOR.createFromParcel(data);
				onScannersAvailable(scanners);
				return true;
				
			case TRANSACTION_onSettingsChanged:
				data.enforceInterface(DESCRIPTOR);
				
				ParcelableObject settings = null;
				// The id is read before the flag, as Proxy.onSettingsChanged writes them.
				long settingsScannerId = data.readLong();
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
			implements IScanServiceCallback
		{

			public IBinder asBinder() {
				return mRemote;
			}

			public void onScanStatus(long scannerId, Intent intent)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(scannerId);
					
					if(intent != null)
					{
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					}
					else
						data.writeInt(0);
					// FLAG_ONEWAY makes transact return without waiting. That is why only one
					// parcel is obtained and the reply is null.
					mRemote.transact(TRANSACTION_onScanStatus, data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					data.recycle();
				}
			}

			public void onScannersAvailable(ParcelableObject scanners)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if(scanners != null)
					{
						data.writeInt(1);
						scanners.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onScannersAvailable, data, null, IBinder.FLAG_ONEWAY);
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

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * The client's callback binder; asBinder returns it, not the proxy.
			 */
			private IBinder mRemote;

			Proxy(IBinder ibinder) {
				mRemote = ibinder;
			}
		}

	}
	/**
	 * The client implements these by subclassing Stub; the service calls them through Proxy.
	 */
	public abstract void onScannersAvailable(ParcelableObject scanners)
		throws RemoteException;

	public abstract void onScanStatus(long scannerId, Intent intent)
		throws RemoteException;

	public abstract void onSettingsChanged(long scannerId, ParcelableObject settings)
		throws RemoteException;

}
