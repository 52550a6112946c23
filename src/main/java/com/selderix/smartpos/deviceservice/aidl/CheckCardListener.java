/*
 * Carries the card-detection callbacks across a Binder link. The sending side holds a Proxy
 * obtained through Stub.asInterface. Each Proxy method writes the interface token and its
 * arguments into a Parcel and calls transact with that method's code. The receiving Stub subclass
 * gets onTransact, checks the token, reads the arguments back in the same order and calls its own
 * implementation. Every call is synchronous, so the sender waits until the listener method
 * returns, and an exception it raises comes back through the reply.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of IEMV.checkCard: a card was swiped (its tracks in the Bundle), powered up in the
 * slot or activated in the field, or the wait ended in an error or a timeout.
 */
public interface CheckCardListener extends IInterface {
	public static abstract class Stub extends Binder implements CheckCardListener {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.CheckCardListener";

		/**
		 * Codes run from 1 in the order of the methods. The switch in onTransact and each Proxy
		 * method must use the same code for a method, or a call lands on the wrong one.
		 */
		static final int TRANSACTION_onCardSwiped = 1;

		static final int TRANSACTION_onCardPowerUp = 2;

		static final int TRANSACTION_onCardActivate = 3;

		static final int TRANSACTION_onTimeout = 4;

		static final int TRANSACTION_onError = 5;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
			// process returns it and asInterface skips the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static CheckCardListener asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			// Inside one process the binder is the Stub itself, so it is returned and calls reach
			// it directly without parceling; across processes a Proxy wraps the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof CheckCardListener))) {
				return ((CheckCardListener) iin);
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
				case TRANSACTION_onCardSwiped: {
					// enforceInterface reads the token that writeInterfaceToken put first in the
					// parcel and throws if it is not DESCRIPTOR, so a parcel meant for another
					// interface is refused before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					// A nullable Bundle travels as a presence flag followed by its contents: 0
					// gives null, and any other value means a Bundle follows.
					Bundle track = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					this.onCardSwiped(track);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onCardPowerUp: {
					data.enforceInterface(DESCRIPTOR);
					this.onCardPowerUp();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onCardActivate: {
					data.enforceInterface(DESCRIPTOR);
					this.onCardActivate();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onTimeout: {
					data.enforceInterface(DESCRIPTOR);
					this.onTimeout();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onError: {
					data.enforceInterface(DESCRIPTOR);
					// Arguments are read in the order the Proxy's onError writes them, the int
					// code first and then the message; changing the order on one side only breaks
					// the call.
					int error = data.readInt();
					String message = data.readString();
					this.onError(error, message);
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

		public static class Proxy implements CheckCardListener {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.CheckCardListener 
			public void onCardSwiped(Bundle track) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if(track != null) {
						data.writeInt(1);
						track.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// Flags 0 makes the call synchronous: transact returns only after the
					// listener's onCardSwiped has run, and readException rethrows here an
					// exception it sent back.
					this.mRemote.transact(TRANSACTION_onCardSwiped, data, reply, 0);
					reply.readException();
				}
				finally {
					// The parcels come from a pool and are handed back in finally, even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.CheckCardListener 
			public void onCardPowerUp() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onCardPowerUp, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.CheckCardListener 
			public void onCardActivate() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onCardActivate, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.CheckCardListener 
			public void onTimeout() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onTimeout, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.CheckCardListener 
			public void onError(int error, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(error);
					data.writeString(message);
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

	void onCardSwiped(Bundle track) throws RemoteException;

	void onCardPowerUp() throws RemoteException;

	void onCardActivate() throws RemoteException;

	void onTimeout() throws RemoteException;

	void onError(int error, String message) throws RemoteException;
}
