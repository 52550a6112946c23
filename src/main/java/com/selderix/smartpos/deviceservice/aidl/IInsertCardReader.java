/*
 * Lets the app ask the device service, across Binder, whether a card sits in the contact slot.
 * asInterface returns the local Stub in the same process and a Proxy otherwise. The Proxy sends
 * the token, blocks on the transaction and turns the int reply into a boolean, while
 * Stub.onTransact checks the token and writes isCardIn's answer as 1 or 0.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the contact card slot, with one call: whether a card is in the slot.
 */
public interface IInsertCardReader extends IInterface {
	public static abstract class Stub extends Binder implements IInsertCardReader {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.IInsertCardReader";

		static final int TRANSACTION_isCardIn = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IInsertCardReader asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// An object is returned directly only if it was attached under this descriptor and
			// implements this interface.
			if((iin != null) && ((iin instanceof IInsertCardReader))) {
				return ((IInsertCardReader) iin);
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
				case TRANSACTION_isCardIn: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isCardIn();
					reply.writeNoException();
					// 1 for true and 0 for false; the Proxy treats any nonzero value as true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				// Replies with the descriptor only, without checking a token.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IInsertCardReader {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.IInsertCardReader 
			public boolean isCardIn() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_isCardIn, data, reply, 0);
					// Rethrows a service-side failure before the int is read, so no boolean is
					// returned in that case.
					reply.readException();
					boolean result = reply.readInt() != 0;
					return result;
				}
				finally {
					// Recycled in finally, so both pooled parcels are freed even when the call
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	boolean isCardIn() throws RemoteException;
}
