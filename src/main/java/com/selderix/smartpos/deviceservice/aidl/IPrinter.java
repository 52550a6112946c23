/*
 * Sends two printer calls across processes. Stub.asInterface gives a caller either the local
 * IPrinter or a Proxy. The Proxy writes each call into a Parcel, and the receiving Stub's
 * onTransact reads the Parcel back in the same order and dispatches to addImage or startPrint. The
 * PrinterListener travels with startPrint as a binder so the printer side can call it. Each call
 * is synchronous, and an exception thrown on the far side comes back through the reply.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the printer: images are added with their format Bundle (offset, width,
 * height) and printed by startPrint, which answers through the PrinterListener.
 */
public interface IPrinter extends IInterface {
	public static abstract class Stub extends Binder implements IPrinter {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IPrinter";

		/**
		 * Transaction codes pick the case in onTransact, and the process at the other end must use
		 * the same numbers.
		 */
		static final int TRANSACTION_addImage = 1;

		static final int TRANSACTION_startPrint = 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder in this process yields the Stub itself through
		 * queryLocalInterface, so calls skip parceling. Any other binder is wrapped in a Proxy.
		 */
		public static IPrinter asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof IPrinter))) {
				return ((IPrinter) iin);
			}

			return new Proxy(obj);
		}

		@Override // android.os.IInterface 
		public IBinder asBinder() {
			return this;
		}

		@Override // android.os.Binder 
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
				case TRANSACTION_addImage: {
					data.enforceInterface(DESCRIPTOR);
					// A leading 0 means a null Bundle, and any other value means the Bundle
					// follows. This matches what Proxy.addImage writes.
					Bundle format = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					byte[] image = data.createByteArray();
					this.addImage(format, image);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_startPrint: {
					data.enforceInterface(DESCRIPTOR);
					// A null binder here becomes a null listener.
					PrinterListener listener = PrinterListener.Stub.asInterface(data.readStrongBinder());
					this.startPrint(listener);
					reply.writeNoException();
					return true;
				}
				// Answers the binder's interface query (IBinder.INTERFACE_TRANSACTION) with the
				// descriptor, without a token check.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IPrinter {
			private IBinder mRemote;

			public Proxy(IBinder remote) {
				super();
				this.mRemote = remote;
			}

			@Override // android.os.IInterface 
			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IPrinter 
			public void addImage(Bundle format, byte[] image) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if(format != null) {
						data.writeInt(1);
						format.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeByteArray(image);
					// Flags 0 makes the call two-way, so transact blocks until the remote
					// onTransact returns. readException then rethrows any exception written into
					// the reply.
					this.mRemote.transact(TRANSACTION_addImage, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IPrinter 
			public void startPrint(PrinterListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_startPrint, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void addImage(Bundle format, byte[] image) throws RemoteException;

	void startPrint(PrinterListener listener) throws RemoteException;
}
