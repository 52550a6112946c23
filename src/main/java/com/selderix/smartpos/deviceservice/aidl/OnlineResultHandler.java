/*
 * Sends one result callback across processes. The Proxy writes the int result, a presence flag and
 * the optional Bundle, and the Stub's onTransact reads them back in that order before calling
 * onProccessResult. asInterface picks the local Stub when the binder lives in this process and a
 * Proxy otherwise. The caller waits for the far side to return, and an exception thrown there is
 * rethrown to it.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of IEMV.inputOnlineResult: the result of processing the host's answer.
 */
public interface OnlineResultHandler extends IInterface {
	public static abstract class Stub extends Binder implements OnlineResultHandler {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.OnlineResultHandler";

		static final int TRANSACTION_onProccessResult = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnlineResultHandler asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof OnlineResultHandler))) {
				return ((OnlineResultHandler) iin);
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
				case TRANSACTION_onProccessResult: {
					data.enforceInterface(DESCRIPTOR);
					int result = data.readInt();
					// The result int is read before the flag because Proxy.onProccessResult writes
					// it first. A flag of 0 leaves resultData null.
					Bundle resultData = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
					this.onProccessResult(result, resultData);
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

		public static class Proxy implements OnlineResultHandler {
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

			@Override // com.selderix.smartpos.deviceservice.aidl.OnlineResultHandler 
			public void onProccessResult(int result, Bundle resultData) throws RemoteException {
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
					// This is a two-way call, so it returns only after the receiver's
					// onProccessResult ends, and a slow handler holds the calling thread that
					// long.
					this.mRemote.transact(TRANSACTION_onProccessResult, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void onProccessResult(int result, Bundle resultData) throws RemoteException;
}
