/*
 * Defines a Binder interface for starting and stopping a scan run by another process. startScan
 * carries an optional Bundle of settings, a timeout and a ScannerListener. The Proxy writes these
 * into a Parcel, and Stub.onTransact reads them back in the same order before calling the
 * service's implementation. stopScan carries no arguments.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanner extends IInterface {
	public static abstract class Stub extends Binder implements IScanner {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IScanner";

		static final int TRANSACTION_startScan = 1;

		static final int TRANSACTION_stopScan = 2;

		public Stub() {
			// Registers this object so that a caller in the same process gets it back from
			// asInterface without a Proxy.
			this.attachInterface(this, "com.selderix.smartpos.deviceservice.aidl.IScanner");
		}

		/**
		 * Returns null for a null binder, the local Stub when one is registered in this process,
		 * and otherwise a Proxy that forwards calls over Binder.
		 */
		public static IScanner asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface("com.selderix.smartpos.deviceservice.aidl.IScanner");
			if((iin != null) && ((iin instanceof IScanner))) {
				return ((IScanner) iin);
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
				case 1: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IScanner");
					// Reads the null flag first, then the Bundle only when the flag is nonzero,
					// then the timeout and the listener; Java's left-to-right argument evaluation
					// keeps this in the order the Proxy wrote.
					this.startScan((data.readInt() == 0 ? null : android.os.Bundle.CREATOR.createFromParcel(data)), data.readLong(), ScannerListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 2: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IScanner");
					this.stopScan();
					reply.writeNoException();
					return true;
				}
				// Answers Binder's interface-descriptor query without calling the implementation.
				case 1598968902: {
					reply.writeString("com.selderix.smartpos.deviceservice.aidl.IScanner");
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IScanner {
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
				return "com.selderix.smartpos.deviceservice.aidl.IScanner";
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IScanner 
			public void startScan(Bundle param, long timeout, ScannerListener listener) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IScanner";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					// A leading 1 or 0 tells the receiver whether Bundle data follows, so a null
					// param is sent as a single 0 and arrives as null.
					if(param != null) {
						data.writeInt(1);
						param.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}

					data.writeLong(timeout);
					// A null listener is sent as a null binder, and the service's asInterface
					// turns that back into null.
					IBinder binder = listener != null ? listener.asBinder() : null;
					data.writeStrongBinder(binder);
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IScanner 
			public void stopScan() throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IScanner";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}

	void startScan(Bundle param, long timeout, ScannerListener listener) throws RemoteException;

	void stopScan() throws RemoteException;
}
