/*
 * Switches the terminal's LEDs through the device service over Binder. Both calls carry one int
 * LED id after the interface token and return nothing but a possible exception. The Proxy writes
 * the id and blocks on the transaction, and Stub.onTransact checks the token, reads the id and
 * calls turnOn or turnOff.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the LEDs; a LED is named by its id (led.Constant.Light).
 */
public interface ILed extends IInterface {
	public static abstract class Stub extends Binder implements ILed {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.ILed";

		/**
		 * Proxy and Stub must share these codes; swapping them would turn a LED off when it was
		 * asked to turn on.
		 */
		static final int TRANSACTION_turnOn = 1;

		static final int TRANSACTION_turnOff = 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ILed asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof ILed))) {
				return ((ILed) iin);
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
				case TRANSACTION_turnOn: {
					data.enforceInterface(DESCRIPTOR);
					// The id is handed to turnOn exactly as read; any range rule lives in the
					// implementation.
					int led = data.readInt();
					this.turnOn(led);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_turnOff: {
					data.enforceInterface(DESCRIPTOR);
					int led = data.readInt();
					this.turnOff(led);
					reply.writeNoException();
					return true;
				}
				// Replies with the descriptor only, without a token check.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements ILed {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.ILed 
			public void turnOn(int led) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(led);
					// A two-way call: it returns once the service has run turnOn, or throws from
					// readException if the service wrote an exception.
					this.mRemote.transact(TRANSACTION_turnOn, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override // com.selderix.smartpos.deviceservice.aidl.ILed 
			public void turnOff(int led) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(led);
					this.mRemote.transact(TRANSACTION_turnOff, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void turnOn(int led) throws RemoteException;

	void turnOff(int led) throws RemoteException;
}
