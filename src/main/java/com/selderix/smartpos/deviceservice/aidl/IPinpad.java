/*
 * Passes pinpad requests from the app to the device service over Binder. Proxy methods write the
 * interface token and their arguments in a fixed order and block on a transaction, and
 * Stub.onTransact reads them back in the same order before calling the abstract method. PIN entry
 * returns only an exception header, and its outcome reaches the caller through the listener
 * binder. getLastError returns a string. encryptWithPEK returns an int plus four arrays whose
 * values are copied back into the caller's own arrays.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the pinpad: DUKPT PIN entry, answered through the PinInputListener, the last
 * error text, and data encryption with a PIN-entry key. encryptWithPEK writes its results into the
 * caller's out arrays (data and its length, KSN and its length), so their lengths travel to the
 * service and their contents come back in the reply.
 */
public interface IPinpad extends IInterface {
	public static abstract class Stub extends Binder implements IPinpad {
		/**
		 * Checked against every request's token and used as the key for the in-process lookup in
		 * asInterface.
		 */
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IPinpad";

		static final int TRANSACTION_GetDukptPinBlock = 1;

		static final int TRANSACTION_getLastError = 2;

		static final int TRANSACTION_encryptWithPEK = 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPinpad asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof IPinpad))) {
				return ((IPinpad) iin);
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
				case TRANSACTION_GetDukptPinBlock: {
					data.enforceInterface(DESCRIPTOR);
					// The ten fields are read in the exact order Proxy.GetDukptPinBlock writes
					// them; reordering on one side alone shifts every later read.
					boolean isOnlinePin = data.readInt() != 0;
					int keyIndex = data.readInt();
					int minLen = data.readInt();
					int maxLen = data.readInt();
					// cardLen travels as its own byte, separate from the length prefix of cardNo,
					// so the two values can differ.
					byte cardLen = data.readByte();
					byte[] cardNo = data.createByteArray();
					boolean bypass = data.readInt() != 0;
					int waitTimeoutMs = data.readInt();
					Bundle param = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					// Rebuilt as a Proxy into the caller's process, or null when no listener was
					// passed.
					PinInputListener listener = PinInputListener.Stub.asInterface(data.readStrongBinder());
					this.GetDukptPinBlock(isOnlinePin, keyIndex, minLen, maxLen, cardLen, cardNo, bypass, waitTimeoutMs, param, listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getLastError: {
					data.enforceInterface(DESCRIPTOR);
					String result = this.getLastError();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_encryptWithPEK: {
					data.enforceInterface(DESCRIPTOR);
					int keyType = data.readInt();
					int keySetNum = data.readInt();
					byte[] rawData = data.createByteArray();
					// rawDataLen is sent separately from rawData's own array length, so the
					// service receives both.
					int rawDataLen = data.readInt();
					// Only the lengths of the out arrays arrive, not their contents. -1 means the
					// caller passed null; otherwise a zero-filled array of that size is made here
					// for the service to fill. For example, a 16-byte outData sends 16, the
					// service writes into a new byte[16], and those 16 bytes go back in the reply.
					int outDataLength = data.readInt();
					byte[] outData = outDataLength < 0 ? null : new byte[outDataLength];
					int outDataLenLength = data.readInt();
					int[] outDataLen = outDataLenLength < 0 ? null : new int[outDataLenLength];
					int outKsnLength = data.readInt();
					byte[] outKsn = outKsnLength < 0 ? null : new byte[outKsnLength];
					int outKsnLenLength = data.readInt();
					int[] outKsnLen = outKsnLenLength < 0 ? null : new int[outKsnLenLength];
					// The service fills the fresh arrays in place. They are then sent after the
					// result int, in the order data, data length, KSN, KSN length.
					int result = this.encryptWithPEK(keyType, keySetNum, rawData, rawDataLen, outData, outDataLen, outKsn, outKsnLen);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeByteArray(outData);
					reply.writeIntArray(outDataLen);
					reply.writeByteArray(outKsn);
					reply.writeIntArray(outKsnLen);
					return true;
				}
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IPinpad {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.IPinpad 
			public void GetDukptPinBlock(boolean isOnlinePin, int keyIndex, int minLen, int maxLen, byte cardLen, byte[] cardNo, boolean bypass, int waitTimeoutMs, Bundle param, PinInputListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Booleans go as 1 or 0, and the Stub reads any nonzero value as true.
					data.writeInt(((isOnlinePin)?(1):(0)));
					data.writeInt(keyIndex);
					data.writeInt(minLen);
					data.writeInt(maxLen);
					data.writeByte(cardLen);
					data.writeByteArray(cardNo);
					data.writeInt(((bypass)?(1):(0)));
					data.writeInt(waitTimeoutMs);
					if(param != null) {
						data.writeInt(1);
						param.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// A null listener is sent as a null binder.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_GetDukptPinBlock, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IPinpad 
			public String getLastError() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getLastError, data, reply, 0);
					reply.readException();
					// May be null, since writeString and readString carry null through.
					String result = reply.readString();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IPinpad 
			public int encryptWithPEK(int keyType, int keySetNum, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] outKsnLen) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(keyType);
					data.writeInt(keySetNum);
					data.writeByteArray(rawData);
					data.writeInt(rawDataLen);
					// Sends -1 for a null array, or otherwise its length; the caller's array
					// contents are never sent.
					data.writeInt(outData == null ? -1 : outData.length);
					data.writeInt(outDataLen == null ? -1 : outDataLen.length);
					data.writeInt(outKsn == null ? -1 : outKsn.length);
					data.writeInt(outKsnLen == null ? -1 : outKsnLen.length);
					this.mRemote.transact(TRANSACTION_encryptWithPEK, data, reply, 0);
					reply.readException();
					// The int result is read before the arrays because onTransact writes it first.
					int result = reply.readInt();
					// Each read copies the returned values into the caller's own array, so results
					// arrive through the arguments. The reply arrays have the lengths that were
					// sent, so each copy fits.
					reply.readByteArray(outData);
					reply.readIntArray(outDataLen);
					reply.readByteArray(outKsn);
					reply.readIntArray(outKsnLen);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void GetDukptPinBlock(boolean isOnlinePin, int keyIndex, int minLen, int maxLen, byte cardLen, byte[] cardNo, boolean bypass, int waitTimeoutMs, Bundle param, PinInputListener listener) throws RemoteException;

	String getLastError() throws RemoteException;

	int encryptWithPEK(int keyType, int keySetNum, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] outKsnLen) throws RemoteException;
}
