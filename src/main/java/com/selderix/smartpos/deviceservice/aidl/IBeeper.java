/*
 * Sends a beep request across a Binder link. A Proxy obtained through Stub.asInterface writes the
 * interface token and the length in milliseconds, then calls transact with the startBeep code. The
 * receiving Stub checks the token, reads the int and calls its own startBeep. The call is
 * synchronous and returns nothing, and an exception raised by the implementation is sent back in
 * the reply and rethrown by the Proxy.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the beeper, with one call: a beep of the given length in milliseconds.
 */
public interface IBeeper extends IInterface {
	public static abstract class Stub extends Binder implements IBeeper {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IBeeper";

		static final int TRANSACTION_startBeep = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IBeeper asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof IBeeper))) {
				return ((IBeeper) iin);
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
				case TRANSACTION_startBeep: {
					data.enforceInterface(DESCRIPTOR);
					// msec is passed on as it arrives; no range is checked here.
					int msec = data.readInt();
					this.startBeep(msec);
					reply.writeNoException();
					return true;
				}
				// This fixed code is answered with only the descriptor and no token check.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IBeeper {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.IBeeper 
			public void startBeep(int msec) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(msec);
					// Flags 0 makes the call synchronous, so startBeep returns here only after the
					// implementation's startBeep has returned.
					this.mRemote.transact(TRANSACTION_startBeep, data, reply, 0);
					reply.readException();
				}
				finally {
					// The parcels go back to the pool in finally, even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void startBeep(int msec) throws RemoteException;
}
