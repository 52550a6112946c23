/*
 * Carries card detection and EMV kernel calls between the app and the device service over Binder.
 * Each Proxy method writes the interface token, then its arguments in a fixed order, sends a
 * blocking transaction, and reads back an optional exception and then the result. Stub.onTransact
 * reads the same fields in the same order and calls the abstract method. Callbacks cross as
 * binders: the caller's listener, EMV handler or online-result handler is written as a strong
 * binder and rebuilt on the service side with that callback's Stub.asInterface, so the service's
 * later calls land back in the caller's process. A nullable Bundle travels behind an int flag.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the card detection and the EMV kernel. checkCard waits for a card and answers
 * through the CheckCardListener; startEMV runs a transaction whose steps come back through the
 * EMVHandler and go on with the import calls; inputOnlineResult hands in the host's answer.
 * updateAID/updateRID load AIDs (type 1 contact, 2 contactless) and CA keys (pboc.Constant.Operation).
 */
public interface IEMV extends IInterface {
	public static abstract class Stub extends Binder implements IEMV {
		/**
		 * Every request's token is checked against this string, and asInterface looks up the local
		 * object under the same string.
		 */
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IEMV";

		/**
		 * Codes shared by Proxy and Stub; renumbering one side alone sends calls to the wrong
		 * method, such as an abort arriving as an AID update.
		 */
		static final int TRANSACTION_checkCard = 1;

		static final int TRANSACTION_stopCheckCard = 2;

		static final int TRANSACTION_startEMV = 3;

		static final int TRANSACTION_abortEMV = 4;

		static final int TRANSACTION_updateAID = 5;

		static final int TRANSACTION_updateRID = 6;

		static final int TRANSACTION_importAmount = 7;

		static final int TRANSACTION_importAppSelect = 8;

		static final int TRANSACTION_importCardConfirmResult = 9;

		static final int TRANSACTION_importPin = 10;

		static final int TRANSACTION_procActAnaly = 11;

		static final int TRANSACTION_inputOnlineResult = 12;

		static final int TRANSACTION_getAppTLVList = 13;

		static final int TRANSACTION_getEMVData = 14;

		public Stub() {
			// Lets asInterface return this object itself in the same process, so calls then run
			// directly without parcels.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IEMV asInterface(IBinder obj) {
			// A null binder gives null, not a Proxy.
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check keeps a local object registered under the same string but of
			// another type from being cast.
			if((iin != null) && ((iin instanceof IEMV))) {
				return ((IEMV) iin);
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
				case TRANSACTION_checkCard: {
					data.enforceInterface(DESCRIPTOR);
					// Flag 0 means the caller passed null; otherwise the Bundle's contents follow,
					// just as Proxy.checkCard writes them.
					Bundle cardOption = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					int timeout = data.readInt();
					// Rebuilds the caller's listener as a Proxy back into the caller's process, or
					// null when the caller passed none.
					CheckCardListener listener = CheckCardListener.Stub.asInterface(data.readStrongBinder());
					// The reply carries only the no-exception header, so the caller learns the
					// card outcome through the listener, not from this call's return.
					this.checkCard(cardOption, timeout, listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stopCheckCard: {
					data.enforceInterface(DESCRIPTOR);
					this.stopCheckCard();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_startEMV: {
					data.enforceInterface(DESCRIPTOR);
					int processType = data.readInt();
					// Read as a Bundle after processType and before the handler binder, matching
					// the order in Proxy.startEMV.
					Bundle intent = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					// Rebuilt like the checkCard listener; a null handler binder stays null.
					EMVHandler handler = EMVHandler.Stub.asInterface(data.readStrongBinder());
					this.startEMV(processType, intent, handler);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_abortEMV: {
					data.enforceInterface(DESCRIPTOR);
					this.abortEMV();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_updateAID: {
					data.enforceInterface(DESCRIPTOR);
					int operation = data.readInt();
					int aidType = data.readInt();
					String aid = data.readString();
					// The three fields arrive in the order Proxy.updateAID writes them: operation,
					// then aidType, then aid.
					boolean result = this.updateAID(operation, aidType, aid);
					reply.writeNoException();
					// Booleans cross as ints, 1 or 0, and the Proxy treats any nonzero value as
					// true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_updateRID: {
					data.enforceInterface(DESCRIPTOR);
					int operation = data.readInt();
					// Unlike updateAID, there is no type field here; the string follows the
					// operation directly.
					String rid = data.readString();
					boolean result = this.updateRID(operation, rid);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_importAmount: {
					data.enforceInterface(DESCRIPTOR);
					// Both amounts are 64-bit and read in sequence, so swapping the write order on
					// one side would swap amount and otherAmount.
					long amount = data.readLong();
					long otherAmount = data.readLong();
					this.importAmount(amount, otherAmount);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_importAppSelect: {
					data.enforceInterface(DESCRIPTOR);
					int index = data.readInt();
					this.importAppSelect(index);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_importCardConfirmResult: {
					data.enforceInterface(DESCRIPTOR);
					// Any nonzero int counts as true; the Proxy writes 1 or 0.
					boolean pass = data.readInt() != 0;
					this.importCardConfirmResult(pass);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_importPin: {
					data.enforceInterface(DESCRIPTOR);
					int option = data.readInt();
					// createByteArray gives null when the Proxy passed a null array, so importPin
					// can receive null.
					byte[] pin = data.createByteArray();
					this.importPin(option, pin);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_procActAnaly: {
					data.enforceInterface(DESCRIPTOR);
					// A single byte, matching writeByte on the Proxy side.
					byte aacFlag = data.readByte();
					this.procActAnaly(aacFlag);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_inputOnlineResult: {
					data.enforceInterface(DESCRIPTOR);
					// Same flag-then-Bundle layout as checkCard, with the handler binder after it.
					Bundle onlineResult = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					OnlineResultHandler handler = OnlineResultHandler.Stub.asInterface(data.readStrongBinder());
					this.inputOnlineResult(onlineResult, handler);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getAppTLVList: {
					data.enforceInterface(DESCRIPTOR);
					// A null tag array from the caller arrives as null.
					String[] tagList = data.createStringArray();
					String result = this.getAppTLVList(tagList);
					reply.writeNoException();
					// The result string may be null; writeString and readString carry null through
					// unchanged.
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_getEMVData: {
					data.enforceInterface(DESCRIPTOR);
					String tagName = data.readString();
					String result = this.getEMVData(tagName);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				// Answers with the descriptor only, without a token check or a no-exception
				// header.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IEMV {
			/**
			 * Binder of the service process, returned by asBinder.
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

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void checkCard(Bundle cardOption, int timeout, CheckCardListener listener) throws RemoteException {
				// Both parcels come from a pool, and the finally block recycles them whatever
				// transact or readException does.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writing 1 and then the Bundle, or 0 alone, lets the Stub tell an empty
					// Bundle apart from null.
					if(cardOption != null) {
						data.writeInt(1);
						cardOption.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeInt(timeout);
					// Sends the listener's binder so the service can call back; a null listener
					// sends a null binder.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// A two-way call: it returns only after the service's onTransact has run
					// checkCard and written the header.
					this.mRemote.transact(TRANSACTION_checkCard, data, reply, 0);
					// Rethrows any service-side exception; there is no result to read after it.
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void stopCheckCard() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_stopCheckCard, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void startEMV(int processType, Bundle intent, EMVHandler handler) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// processType goes first, before the Bundle flag, which is the order
					// onTransact reads.
					data.writeInt(processType);
					if(intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeStrongBinder(handler != null ? handler.asBinder() : null);
					this.mRemote.transact(TRANSACTION_startEMV, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void abortEMV() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_abortEMV, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public boolean updateAID(int operation, int aidType, String aid) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(operation);
					data.writeInt(aidType);
					data.writeString(aid);
					this.mRemote.transact(TRANSACTION_updateAID, data, reply, 0);
					reply.readException();
					// Reads the 1 or 0 that onTransact writes after the header.
					boolean result = reply.readInt() != 0;
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public boolean updateRID(int operation, String rid) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(operation);
					data.writeString(rid);
					this.mRemote.transact(TRANSACTION_updateRID, data, reply, 0);
					reply.readException();
					boolean result = reply.readInt() != 0;
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void importAmount(long amount, long otherAmount) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// amount first, then otherAmount, each as a long.
					data.writeLong(amount);
					data.writeLong(otherAmount);
					this.mRemote.transact(TRANSACTION_importAmount, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void importAppSelect(int index) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(index);
					this.mRemote.transact(TRANSACTION_importAppSelect, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void importCardConfirmResult(boolean pass) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// true becomes 1 and false becomes 0.
					data.writeInt(((pass)?(1):(0)));
					this.mRemote.transact(TRANSACTION_importCardConfirmResult, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void importPin(int option, byte[] pin) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(option);
					// A null pin is written as a null array, which the Stub reads back as null.
					data.writeByteArray(pin);
					this.mRemote.transact(TRANSACTION_importPin, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void procActAnaly(byte aacFlag) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByte(aacFlag);
					this.mRemote.transact(TRANSACTION_procActAnaly, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Same presence flag as in checkCard, so a null onlineResult reaches the
					// service as null.
					if(onlineResult != null) {
						data.writeInt(1);
						onlineResult.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeStrongBinder(handler != null ? handler.asBinder() : null);
					this.mRemote.transact(TRANSACTION_inputOnlineResult, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public String getAppTLVList(String[] tagList) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Sends the whole tag array in one request; the reply is a single string, not
					// one string per tag.
					data.writeStringArray(tagList);
					this.mRemote.transact(TRANSACTION_getAppTLVList, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IEMV 
			public String getEMVData(String tagName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// One tag name goes in and one string comes out; a null answer comes back as
					// null.
					data.writeString(tagName);
					this.mRemote.transact(TRANSACTION_getEMVData, data, reply, 0);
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

	void checkCard(Bundle cardOption, int timeout, CheckCardListener listener) throws RemoteException;

	void stopCheckCard() throws RemoteException;

	void startEMV(int processType, Bundle intent, EMVHandler handler) throws RemoteException;

	void abortEMV() throws RemoteException;

	boolean updateAID(int operation, int aidType, String aid) throws RemoteException;

	boolean updateRID(int operation, String rid) throws RemoteException;

	void importAmount(long amount, long otherAmount) throws RemoteException;

	void importAppSelect(int index) throws RemoteException;

	void importCardConfirmResult(boolean pass) throws RemoteException;

	void importPin(int option, byte[] pin) throws RemoteException;

	void procActAnaly(byte aacFlag) throws RemoteException;

	void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler) throws RemoteException;

	String getAppTLVList(String[] tagList) throws RemoteException;

	String getEMVData(String tagName) throws RemoteException;
}
