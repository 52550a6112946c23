/*
 * Relays the pinpad's PIN entry events across processes, with one transaction code per callback. A
 * Proxy writes each event's arguments into a Parcel and sends it. The Stub's onTransact checks the
 * interface token, reads the arguments back in the same order and calls the matching method.
 * asInterface returns the local implementation when the binder belongs to this process, so no
 * parceling happens there. Every call is two-way, so the sender waits for each callback to return
 * before going on.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the pinpad's PIN entry: each key press, the confirmed entry (or none), a cancel,
 * an error, and the DUKPT PIN block with its key serial number.
 */
public interface PinInputListener extends IInterface {
	public static abstract class Stub extends Binder implements PinInputListener {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.PinInputListener";

		/**
		 * Codes 1 to 5 select the callback, and both processes must agree on them. Any other code
		 * falls through to Binder's own handling.
		 */
		static final int TRANSACTION_onInput = 1;

		static final int TRANSACTION_onConfirm = 2;

		static final int TRANSACTION_onCancel = 3;

		static final int TRANSACTION_onError = 4;

		static final int TRANSACTION_onConfirm_dukpt = 5;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PinInputListener asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof PinInputListener))) {
				return ((PinInputListener) iin);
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
				case TRANSACTION_onInput: {
					data.enforceInterface(DESCRIPTOR);
					// len is read before key, the order in which Proxy.onInput writes them.
					int len = data.readInt();
					int key = data.readInt();
					this.onInput(len, key);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onConfirm: {
					data.enforceInterface(DESCRIPTOR);
					// createByteArray gives null when a null array was written, so pin can be null
					// as well as empty.
					byte[] pin = data.createByteArray();
					// The boolean travels as an int. Proxy.onConfirm writes 1 for true and 0 for
					// false, and any nonzero value reads as true.
					boolean isNonePin = data.readInt() != 0;
					this.onConfirm(pin, isNonePin);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onCancel: {
					data.enforceInterface(DESCRIPTOR);
					this.onCancel();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onError: {
					data.enforceInterface(DESCRIPTOR);
					int errorCode = data.readInt();
					this.onError(errorCode);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onConfirm_dukpt: {
					data.enforceInterface(DESCRIPTOR);
					// The PIN block comes first and the key serial number second. Swapping the
					// writes in onConfirm_dukpt without the reads would hand each value to the
					// other parameter.
					byte[] pinBlock = data.createByteArray();
					byte[] ksn = data.createByteArray();
					this.onConfirm_dukpt(pinBlock, ksn);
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

		public static class Proxy implements PinInputListener {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.PinInputListener 
			public void onInput(int len, int key) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(len);
					data.writeInt(key);
					// Blocks until the far side's onInput returns, then readException rethrows any
					// exception sent back. The finally block recycles both Parcels either way.
					this.mRemote.transact(TRANSACTION_onInput, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.PinInputListener 
			public void onConfirm(byte[] pin, boolean isNonePin) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(pin);
					data.writeInt(((isNonePin)?(1):(0)));
					this.mRemote.transact(TRANSACTION_onConfirm, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.PinInputListener 
			public void onCancel() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onCancel, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.PinInputListener 
			public void onError(int errorCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					this.mRemote.transact(TRANSACTION_onError, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.PinInputListener 
			public void onConfirm_dukpt(byte[] pinBlock, byte[] ksn) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(pinBlock);
					data.writeByteArray(ksn);
					this.mRemote.transact(TRANSACTION_onConfirm_dukpt, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void onInput(int len, int key) throws RemoteException;

	void onConfirm(byte[] pin, boolean isNonePin) throws RemoteException;

	void onCancel() throws RemoteException;

	void onError(int errorCode) throws RemoteException;

	void onConfirm_dukpt(byte[] pinBlock, byte[] ksn) throws RemoteException;
}
