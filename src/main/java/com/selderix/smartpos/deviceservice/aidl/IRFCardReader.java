/*
 * Defines a Binder interface for driving a contactless card reader from another process: card
 * search with a listener callback, activation, APDU exchange, block and sector authentication,
 * block read and write, and value changes. Callers get an IRFCardReader from Stub.asInterface.
 * Across processes this is a Proxy that writes each call's arguments into a Parcel and sends them
 * under a numeric transaction code. The service's Stub subclass receives them in onTransact, reads
 * the arguments back in the same order, calls its own implementation and writes the result into
 * the reply. Codes, argument order and types must agree on both sides, or the receiver reads the
 * wrong values.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRFCardReader extends IInterface {
	public static abstract class Stub extends Binder implements IRFCardReader {
		/**
		 * Interface token that each Proxy call writes first and that enforceInterface checks on
		 * the receiving side; the methods below repeat it as a literal, so a change has to be made
		 * in every copy.
		 */
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";

		/**
		 * Transaction codes, one per method; onTransact and the Proxy use the same numbers as
		 * literals rather than these constants, so the two sides must be kept equal by hand.
		 */
		static final int TRANSACTION_activate = 3;

		static final int TRANSACTION_authBlock = 8;

		static final int TRANSACTION_authSector = 9;

		static final int TRANSACTION_cardReset = 7;

		static final int TRANSACTION_decreaseValue = 13;

		static final int TRANSACTION_exchangeApdu = 6;

		static final int TRANSACTION_halt = 4;

		static final int TRANSACTION_increaseValue = 12;

		static final int TRANSACTION_isExist = 5;

		static final int TRANSACTION_readBlock = 10;

		static final int TRANSACTION_searchCard = 1;

		static final int TRANSACTION_setCardType = 14;

		static final int TRANSACTION_stopSearch = 2;

		static final int TRANSACTION_writeBlock = 11;

		public Stub() {
			// Registers this object under the descriptor so that queryLocalInterface in the same
			// process hands back this object itself.
			attachInterface(this, "com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
		}

		/**
		 * Returns null for a null binder. When the binder belongs to a Stub in this process it
		 * returns that object, and calls then run directly without parceling. Otherwise it returns
		 * a new Proxy that forwards each call over Binder.
		 */
		public static IRFCardReader asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
			if ((iin != null) && ((iin instanceof IRFCardReader))) {
				return ((IRFCardReader) iin);
			}
			return new Proxy(obj);
		}

		@Override // android.os.IInterface 
		public IBinder asBinder() {
			return this;
		}

		@Override // android.os.Binder 
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Shared by cases 3 and 10: it stays null when the caller sent length -1, so the
			// implementation receives null and the reply carries a null array.
			byte[] buffer = null;
			switch(code) {
				case 1: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					// A null binder from the caller becomes a null listener here.
					this.searchCard(RFSearchListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 2: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					this.stopSearch();
					reply.writeNoException();
					return true;
				}
				case 3: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					String name = data.readString();
					int length = data.readInt();
					// a negative length means the caller passed no output buffer
					if(length >= 0) {
						// A fresh zeroed array of the caller's size, which the implementation
						// fills and which is sent back whole; for example, a 16-byte caller array
						// arrives as length 16 and gives new byte[16] here.
						buffer = new byte[length];
					}

					int result = this.activate(name, buffer);
					reply.writeNoException();
					reply.writeInt(result);
					// Written after the int result because the Proxy reads the result first and
					// the array second.
					reply.writeByteArray(buffer);
					return true;
				}
				case 4: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					this.halt();
					reply.writeNoException();
					return true;
				}
				case 5: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					// The boolean travels as an int, 1 for true and 0 for false.
					int exist = this.isExist() ? 1 : 0;
					reply.writeNoException();
					reply.writeInt(exist);
					return true;
				}
				case 6: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					byte[] response = this.exchangeApdu(data.createByteArray());
					reply.writeNoException();
					reply.writeByteArray(response);
					return true;
				}
				case 7: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					byte[] response = this.cardReset(data.readInt());
					reply.writeNoException();
					reply.writeByteArray(response);
					return true;
				}
				case 8: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					// Java evaluates arguments left to right, so the two ints and the byte array
					// are read in the order the Proxy wrote them.
					int result = this.authBlock(data.readInt(), data.readInt(), data.createByteArray());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 9: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					int result = this.authSector(data.readInt(), data.readInt(), data.createByteArray());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 10: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					int block = data.readInt();
					int length = data.readInt();
					// a negative length means the caller passed no output buffer
					if(length >= 0) {
						buffer = new byte[length];
					}

					int result = this.readBlock(block, buffer);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeByteArray(buffer);
					return true;
				}
				case 11: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					int result = this.writeBlock(data.readInt(), data.createByteArray());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 12: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					int result = this.increaseValue(data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 13: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					int result = this.decreaseValue(data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case 14: {
					data.enforceInterface("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					this.setCardType(data.readInt());
					reply.writeNoException();
					return true;
				}
				// Binder's interface-descriptor query: it answers with the descriptor without
				// enforceInterface and without calling the implementation.
				case 1598968902: {
					reply.writeString("com.selderix.smartpos.deviceservice.aidl.IRFCardReader");
					return true;
				}
			}

			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side of the interface. Each method obtains two pooled Parcels, writes the token
		 * and arguments, and makes a transact call with flags 0, so it waits for the reply. It
		 * then lets readException rethrow any exception the service reported before reading a
		 * result. The finally block recycles both Parcels even when the call throws.
		 */
		public static class Proxy implements IRFCardReader {
			/**
			 * Binder that every call is sent through; asBinder also returns it.
			 */
			private IBinder mRemote;

			public Proxy(IBinder remote) {
				super();
				this.mRemote = remote;
			}

			/**
			 * Sends only the length of info, not its contents, or -1 when info is null. After the
			 * call, the service's filled copy is read back into info, so the results land in the
			 * caller's own array.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int activate(String code, byte[] info) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeString(code);
					if(info == null) {
						data.writeInt(-1);
					}else {
						data.writeInt(info.length);
					}

					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
					int result = reply.readInt();
					reply.readByteArray(info);
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // android.os.IInterface 
			public IBinder asBinder() {
				return this.mRemote;
			}

			/**
			 * Sends i, ops and buffer in that order, matching the reads in onTransact case 8, and
			 * returns the service's int result.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int authBlock(int i, int ops, byte[] buffer) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(i);
					data.writeInt(ops);
					data.writeByteArray(buffer);
					this.mRemote.transact(8, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Same layout as authBlock, but sent under code 9.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int authSector(int i, int ops, byte[] buffer) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(i);
					data.writeInt(ops);
					data.writeByteArray(buffer);
					this.mRemote.transact(9, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Returns a new array built from the reply instead of filling one the caller passes
			 * in.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public byte[] cardReset(int ops) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(ops);
					this.mRemote.transact(7, data, reply, 0);
					reply.readException();
					return reply.createByteArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Sends i and then ops; onTransact case 13 reads them in the same order.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int decreaseValue(int i, int ops) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(i);
					data.writeInt(ops);
					this.mRemote.transact(13, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Sends the command bytes whole and returns the response as a new array built from the
			 * reply.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public byte[] exchangeApdu(byte[] apdu) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeByteArray(apdu);
					this.mRemote.transact(6, data, reply, 0);
					reply.readException();
					return reply.createByteArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public void halt() throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Sends i and then ops under code 12; onTransact case 12 reads them in the same order.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int increaseValue(int i, int ops) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(i);
					data.writeInt(ops);
					this.mRemote.transact(12, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Any nonzero reply maps to true; only 0 gives false.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public boolean isExist() throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = true;
				try {
					data.writeInterfaceToken(descriptor);
					this.mRemote.transact(5, data, reply, 0);
					reply.readException();
					if(reply.readInt() == 0) {
						result = false;
					}

					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Uses the same out-buffer scheme as activate: it sends buffer's length, or -1 for
			 * null, and copies the service's filled array back into buffer after reading the int
			 * result.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int readBlock(int i, byte[] buffer) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(i);
					if(buffer == null) {
						data.writeInt(-1);
					}else {
						data.writeInt(buffer.length);
					}

					this.mRemote.transact(10, data, reply, 0);
					reply.readException();
					int result = reply.readInt();
					reply.readByteArray(buffer);
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Passes the listener as a binder so the service can call back into this process; a
			 * null listener is sent as a null binder.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public void searchCard(RFSearchListener listener) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IBinder binder = null;
				try {
					data.writeInterfaceToken(descriptor);
					if(listener != null) {
						binder = listener.asBinder();
					}

					data.writeStrongBinder(binder);
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Sends the type as a single int and expects no result, only a possible exception.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public void setCardType(int type) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(type);
					this.mRemote.transact(14, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public void stopSearch() throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Sends i and then the contents of info, unlike readBlock, which sends only a length.
			 */
			@Override // com.selderix.smartpos.deviceservice.aidl.IRFCardReader 
			public int writeBlock(int i, byte[] info) throws RemoteException {
				String descriptor = "com.selderix.smartpos.deviceservice.aidl.IRFCardReader";
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					data.writeInt(i);
					data.writeByteArray(info);
					this.mRemote.transact(11, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}

	/**
	 * Through a Proxy, activate and readBlock report their data by filling the array passed in,
	 * while cardReset and exchangeApdu return a new array.
	 */
	int activate(String code, byte[] info) throws RemoteException;

	int authBlock(int i, int ops, byte[] buffer) throws RemoteException;

	int authSector(int i, int ops, byte[] buffer) throws RemoteException;

	byte[] cardReset(int ops) throws RemoteException;

	int decreaseValue(int i, int ops) throws RemoteException;

	byte[] exchangeApdu(byte[] apdu) throws RemoteException;

	void halt() throws RemoteException;

	int increaseValue(int i, int ops) throws RemoteException;

	boolean isExist() throws RemoteException;

	int readBlock(int i, byte[] buffer) throws RemoteException;

	void searchCard(RFSearchListener listener) throws RemoteException;

	void setCardType(int type) throws RemoteException;

	void stopSearch() throws RemoteException;

	int writeBlock(int i, byte[] info) throws RemoteException;
}
