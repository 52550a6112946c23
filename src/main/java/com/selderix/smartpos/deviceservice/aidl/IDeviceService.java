/*
 * Hands out the terminal's device binders over Binder IPC. A caller wraps the service binder with
 * Stub.asInterface and gets the local Stub itself in the same process, or a Proxy otherwise. Each
 * Proxy getter writes the interface token (plus an int index for the pinpad), sends a blocking
 * transaction and reads back one binder. On the service side, Stub.onTransact checks the token,
 * calls the matching abstract getter and writes that binder into the reply. Proxy and Stub must
 * agree on the transaction codes and on the order of the fields they write and read.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's device service, the one binder the app binds to. Each getter
 * returns the binder of one device (wrap it with that interface's Stub.asInterface); the pinpad
 * getter takes the pinpad's index.
 */
public interface IDeviceService extends IInterface {
	public static abstract class Stub extends Binder implements IDeviceService {
		/**
		 * The Proxy writes this token first in every request, and onTransact checks it with
		 * enforceInterface. attachInterface and queryLocalInterface also use it as their key, so
		 * changing it breaks both the in-process shortcut and remote calls from clients that send
		 * a different string.
		 */
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IDeviceService";

		/**
		 * Codes that pick the method in onTransact. Proxy and Stub must number each call the same
		 * way, and a code neither side knows falls through to Binder's default handling.
		 */
		static final int TRANSACTION_getBeeper = 1;

		static final int TRANSACTION_getDeviceInfo = 2;

		static final int TRANSACTION_getEmv = 3;

		static final int TRANSACTION_getInsertCardReader = 4;

		static final int TRANSACTION_getLed = 5;

		static final int TRANSACTION_getPinpad = 6;

		static final int TRANSACTION_getPrinter = 7;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
			// object itself and asInterface can skip parceling in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IDeviceService asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy around nothing, so callers must check
			// the result.
			if(obj == null) {
				return null;
			}

			// Returns the Stub directly only when the binder lives in this process and was
			// attached under this descriptor; the instanceof check stops a different type
			// registered under the same string from being cast.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof IDeviceService))) {
				return ((IDeviceService) iin);
			}

			// For a binder in another process, every call goes through the Proxy's parcels.
			return new Proxy(obj);
		}

		@Override // android.os.IInterface 
		public IBinder asBinder() {
			return this;
		}

		@Override // android.os.Binder 
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
				case TRANSACTION_getBeeper: {
					// Throws SecurityException when the request's token differs from DESCRIPTOR,
					// so a caller speaking another interface never reaches the getter.
					data.enforceInterface(DESCRIPTOR);
					IBinder result = this.getBeeper();
					// Written before the result because the Proxy calls readException first. A
					// null binder from the getter is written as null and read back as null.
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_getDeviceInfo: {
					data.enforceInterface(DESCRIPTOR);
					IBinder result = this.getDeviceInfo();
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_getEmv: {
					data.enforceInterface(DESCRIPTOR);
					IBinder result = this.getEmv();
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_getInsertCardReader: {
					data.enforceInterface(DESCRIPTOR);
					IBinder result = this.getInsertCardReader();
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_getLed: {
					data.enforceInterface(DESCRIPTOR);
					IBinder result = this.getLed();
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_getPinpad: {
					data.enforceInterface(DESCRIPTOR);
					// The only argument any getter takes. It is read right after the token, in the
					// order the Proxy writes it.
					int kapId = data.readInt();
					IBinder result = this.getPinpad(kapId);
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_getPrinter: {
					data.enforceInterface(DESCRIPTOR);
					IBinder result = this.getPrinter();
					reply.writeNoException();
					reply.writeStrongBinder(result);
					return true;
				}
				// Answers with the descriptor alone, without checking a token or writing the
				// no-exception header, so a caller can learn which interface this binder serves.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IDeviceService {
			/**
			 * Binder of the service process; asBinder hands it back so the proxy can be passed on
			 * in other calls.
			 */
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

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getBeeper() throws RemoteException {
				// Parcels come from a shared pool. The finally block returns both to the pool even
				// when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a two-way call: the thread blocks until onTransact on the
					// service side has written the reply.
					this.mRemote.transact(TRANSACTION_getBeeper, data, reply, 0);
					// Rethrows any exception the service wrote in place of writeNoException,
					// before the binder is read.
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getDeviceInfo() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getDeviceInfo, data, reply, 0);
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getEmv() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getEmv, data, reply, 0);
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getInsertCardReader() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getInsertCardReader, data, reply, 0);
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getLed() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getLed, data, reply, 0);
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getPinpad(int kapId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The pinpad index goes right after the token, where onTransact reads it.
					data.writeInt(kapId);
					this.mRemote.transact(TRANSACTION_getPinpad, data, reply, 0);
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceService 
			public IBinder getPrinter() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getPrinter, data, reply, 0);
					reply.readException();
					IBinder result = reply.readStrongBinder();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	IBinder getBeeper() throws RemoteException;

	IBinder getDeviceInfo() throws RemoteException;

	IBinder getEmv() throws RemoteException;

	IBinder getInsertCardReader() throws RemoteException;

	IBinder getLed() throws RemoteException;

	IBinder getPinpad(int kapId) throws RemoteException;

	IBinder getPrinter() throws RemoteException;
}
