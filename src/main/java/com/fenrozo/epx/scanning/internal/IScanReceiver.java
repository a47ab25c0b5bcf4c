/*
 * Carries a scan status Intent to a receiver registered at run time, with the same Stub and Proxy
 * marshalling as the other interfaces here. The sender calls onScanStatus on a Proxy, which writes
 * the optional Intent as a 1 or 0 flag followed by the Intent. The receiver's Stub rebuilds the
 * Intent in onTransact and calls its own onScanStatus.
 */
package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A dynamic scan receiver, registered through IScanService.addScanReceiver. Its one method is
 * one-way, as in IScanServiceCallback.
 */
public interface IScanReceiver
	extends IInterface
{

	public abstract static class Stub extends Binder implements IScanReceiver {

		private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanReceiver";
		static final int TRANSACTION_onScanStatus = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, so a caller must check the result before use.
		 */
		public static IScanReceiver asInterface(IBinder binder) {
			IInterface iinterface;
			if(binder == null)
				return null;
			iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if(iinterface != null && iinterface instanceof IScanReceiver)
				return (IScanReceiver)iinterface;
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
				// A 0 flag means the sender passed null, and the receiver gets null too.
				if(data.readInt() != 0)
					intent = Intent.CREATOR.createFromParcel(data);
				onScanStatus(intent);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy
			implements IScanReceiver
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

			public void onScanStatus(Intent intent)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if(intent != null)
					{
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					// No reply Parcel is passed, and the sender does not wait for the receiver to
					// handle the Intent.
					mRemote.transact(TRANSACTION_onScanStatus, data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					data.recycle();
				}
			}
		}
	}

	public abstract void onScanStatus(Intent intent)
		throws RemoteException;
}
