/*
 * Carries the EMV kernel's callbacks across a Binder link. The sending side holds a Proxy obtained
 * through Stub.asInterface. Each Proxy method writes the interface token and its arguments into a
 * Parcel and sends it with the method's transaction code. On the receiving side the Stub checks
 * the token in onTransact, reads the arguments back in the same order and calls its own
 * implementation. Calls are synchronous: the sender waits for the handler method to return, and an
 * exception raised there comes back through the reply and is rethrown by the Proxy. No call
 * returns a value.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Binder callback of IEMV.startEMV: the kernel's requests (application choice, card confirmation,
 * amount, PIN, final confirmation, online processing), its messages and the transaction result.
 */
public interface EMVHandler extends IInterface {
	public static abstract class Stub extends Binder implements EMVHandler {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.EMVHandler";

		/**
		 * Codes run from 1 to 10 in method order. The switch in onTransact and each Proxy method
		 * must agree on the code for every method, or a request is dispatched to the wrong
		 * callback.
		 */
		static final int TRANSACTION_onRequestAmount = 1;

		static final int TRANSACTION_onSelectApplication = 2;

		static final int TRANSACTION_onConfirmCardInfo = 3;

		static final int TRANSACTION_onRequestInputPIN = 4;

		static final int TRANSACTION_onConfirmCertInfo = 5;

		static final int TRANSACTION_onRequestGarviTra = 6;

		static final int TRANSACTION_onRequestFinalConfirm = 7;

		static final int TRANSACTION_onRequestProcGPO = 8;

		static final int TRANSACTION_onShowMessage = 9;

		static final int TRANSACTION_onTransactionResult = 10;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
			// process returns it and asInterface skips the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static EMVHandler asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			// Inside one process the binder is the Stub itself, so the handler is returned and
			// called directly without parceling; across processes a Proxy wraps the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof EMVHandler))) {
				return ((EMVHandler) iin);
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
				case TRANSACTION_onRequestAmount: {
					// enforceInterface reads the token that writeInterfaceToken put first in the
					// parcel and throws if it is not DESCRIPTOR, so a parcel meant for another
					// interface is refused before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					this.onRequestAmount();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onSelectApplication: {
					data.enforceInterface(DESCRIPTOR);
					// createStringArrayList rebuilds the list that writeStringList wrote in the
					// Proxy; a null list reads back as null and an empty one as an empty list.
					List<String> appList = data.createStringArrayList();
					this.onSelectApplication(appList);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onConfirmCardInfo: {
					data.enforceInterface(DESCRIPTOR);
					// A nullable Bundle travels as a presence flag followed by its contents: 0
					// gives null, and any other value means a Bundle follows.
					Bundle info = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					this.onConfirmCardInfo(info);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onRequestInputPIN: {
					data.enforceInterface(DESCRIPTOR);
					// A boolean travels as an int: the Proxy writes 1 for true and 0 for false,
					// and any nonzero value reads as true. For onRequestInputPIN(true, 3) the
					// parcel holds the token, then 1, then 3, which read back as isOnlinePin true
					// and retryTimes 3.
					boolean isOnlinePin = data.readInt() != 0;
					int retryTimes = data.readInt();
					this.onRequestInputPIN(isOnlinePin, retryTimes);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onConfirmCertInfo: {
					data.enforceInterface(DESCRIPTOR);
					// The two strings are read in the order they were written, certType before
					// certInfo, and either may be null.
					String certType = data.readString();
					String certInfo = data.readString();
					this.onConfirmCertInfo(certType, certInfo);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onRequestGarviTra: {
					data.enforceInterface(DESCRIPTOR);
					Bundle aaResult = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					this.onRequestGarviTra(aaResult);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onRequestFinalConfirm: {
					data.enforceInterface(DESCRIPTOR);
					this.onRequestFinalConfirm();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onRequestProcGPO: {
					data.enforceInterface(DESCRIPTOR);
					this.onRequestProcGPO();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onShowMessage: {
					data.enforceInterface(DESCRIPTOR);
					String message = data.readString();
					this.onShowMessage(message);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onTransactionResult: {
					data.enforceInterface(DESCRIPTOR);
					// The int result comes before the Bundle's presence flag, matching the Proxy.
					// A call onTransactionResult(r, null) writes the token, r and then 0, which
					// reads back as result r and a null resultData.
					int result = data.readInt();
					Bundle resultData = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					this.onTransactionResult(result, resultData);
					reply.writeNoException();
					return true;
				}
				// This fixed code is answered with only the descriptor and no token check, so any
				// caller can learn which interface the binder implements.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			// Codes not listed above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements EMVHandler {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onRequestAmount() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes the call synchronous: transact returns only after the handler
					// method has run, and readException rethrows here an exception it sent back.
					this.mRemote.transact(TRANSACTION_onRequestAmount, data, reply, 0);
					reply.readException();
				}
				finally {
					// The parcels come from a pool and are handed back in finally, even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onSelectApplication(List<String> appList) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// writeStringList writes the list's size and then each string, the layout that
					// createStringArrayList in onTransact reads.
					data.writeStringList(appList);
					this.mRemote.transact(TRANSACTION_onSelectApplication, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onConfirmCardInfo(Bundle info) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 and then the Bundle's contents, or only 0 for null. This is the
					// layout that the Stub's readInt check expects.
					if(info != null) {
						data.writeInt(1);
						info.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_onConfirmCardInfo, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The boolean is sent as 1 or 0 because the Stub reads it back with readInt.
					data.writeInt(((isOnlinePin)?(1):(0)));
					data.writeInt(retryTimes);
					this.mRemote.transact(TRANSACTION_onRequestInputPIN, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onConfirmCertInfo(String certType, String certInfo) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(certType);
					data.writeString(certInfo);
					this.mRemote.transact(TRANSACTION_onConfirmCertInfo, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onRequestGarviTra(Bundle aaResult) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if(aaResult != null) {
						data.writeInt(1);
						aaResult.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_onRequestGarviTra, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onRequestFinalConfirm() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onRequestFinalConfirm, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onRequestProcGPO() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onRequestProcGPO, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onShowMessage(String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(message);
					this.mRemote.transact(TRANSACTION_onShowMessage, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.EMVHandler 
			public void onTransactionResult(int result, Bundle resultData) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(result);
					if(resultData != null) {
						data.writeInt(1);
						resultData.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_onTransactionResult, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void onRequestAmount() throws RemoteException;

	void onSelectApplication(List<String> appList) throws RemoteException;

	void onConfirmCardInfo(Bundle info) throws RemoteException;

	void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException;

	void onConfirmCertInfo(String certType, String certInfo) throws RemoteException;

	void onRequestGarviTra(Bundle aaResult) throws RemoteException;

	void onRequestFinalConfirm() throws RemoteException;

	void onRequestProcGPO() throws RemoteException;

	void onShowMessage(String message) throws RemoteException;

	void onTransactionResult(int result, Bundle resultData) throws RemoteException;
}
