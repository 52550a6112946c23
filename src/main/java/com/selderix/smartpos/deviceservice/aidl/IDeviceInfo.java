/*
 * Reads the terminal's identity strings across a Binder link. Each of the three calls sends only
 * the interface token with its code. The receiving Stub checks the token, calls its own getter,
 * and writes a no-exception marker followed by the string. The Proxy reads the marker, which
 * rethrows any exception sent back, and then reads the string it returns.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the terminal's identity: serial number, hardware and firmware versions.
 */
public interface IDeviceInfo extends IInterface {
	public static abstract class Stub extends Binder implements IDeviceInfo {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IDeviceInfo";

		/**
		 * Codes 1 to 3 follow the order of the getters; the switch and each Proxy method must use
		 * the same code for a getter.
		 */
		static final int TRANSACTION_getSerialNo = 1;

		static final int TRANSACTION_getHardwareVersion = 2;

		static final int TRANSACTION_getFirmwareVersion = 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IDeviceInfo asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof IDeviceInfo))) {
				return ((IDeviceInfo) iin);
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
				case TRANSACTION_getSerialNo: {
					data.enforceInterface(DESCRIPTOR);
					String result = this.getSerialNo();
					// The no-exception marker must come before the result, because the Proxy calls
					// readException first and readString after it. The string is null if the
					// getter returned null.
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_getHardwareVersion: {
					data.enforceInterface(DESCRIPTOR);
					String result = this.getHardwareVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_getFirmwareVersion: {
					data.enforceInterface(DESCRIPTOR);
					String result = this.getFirmwareVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				// This fixed code is answered with only the descriptor and no token check, so any
				// caller can learn which interface the binder implements.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IDeviceInfo {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceInfo 
			public String getSerialNo() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes the call synchronous, so the reply already holds the getter's
					// result when transact returns.
					this.mRemote.transact(TRANSACTION_getSerialNo, data, reply, 0);
					reply.readException();
					// The string is read only after readException, so when the remote getter
					// threw, the exception surfaces here and no result is read.
					String result = reply.readString();
					return result;
				}
				finally {
					// The finally runs after the result has been copied out of the reply, so
					// recycling the parcels does not lose it.
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceInfo 
			public String getHardwareVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getHardwareVersion, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IDeviceInfo 
			public String getFirmwareVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getFirmwareVersion, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	String getSerialNo() throws RemoteException;

	String getHardwareVersion() throws RemoteException;

	String getFirmwareVersion() throws RemoteException;
}
