/*
 * Carries the two outcomes of a print back across processes: onFinish with no arguments and
 * onError with one int. IPrinter.Stub wraps the listener binder it receives through asInterface,
 * so the printing side holds a Proxy. That Proxy writes the token and any argument and sends the
 * call. The Stub in the listener's process checks the token, reads the int and calls the
 * implementation.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of IPrinter.startPrint: the print finished, or failed with an error code.
 */
public interface PrinterListener extends IInterface {
	public static abstract class Stub extends Binder implements PrinterListener {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.PrinterListener";

		static final int TRANSACTION_onFinish = 1;

		static final int TRANSACTION_onError = 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PrinterListener asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof PrinterListener))) {
				return ((PrinterListener) iin);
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
				// onFinish carries only the token, so the code alone tells it apart from onError.
				case TRANSACTION_onFinish: {
					data.enforceInterface(DESCRIPTOR);
					this.onFinish();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onError: {
					data.enforceInterface(DESCRIPTOR);
					int error = data.readInt();
					this.onError(error);
					reply.writeNoException();
					return true;
				}
				// Answers the interface query with the descriptor, without a token check.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements PrinterListener {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.PrinterListener 
			public void onFinish() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onFinish, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.PrinterListener 
			public void onError(int error) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(error);
					// This is a two-way call, so the sender waits until the listener's onError
					// returns. readException rethrows any exception the listener threw.
					this.mRemote.transact(TRANSACTION_onError, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void onFinish() throws RemoteException;

	void onError(int error) throws RemoteException;
}
