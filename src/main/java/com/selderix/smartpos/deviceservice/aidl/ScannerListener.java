/*
 * Lets a scan listener travel as a binder. A binder in this process resolves to the local Stub,
 * and any other binder is wrapped in a Proxy that only hands its binder back through asBinder.
 * onTransact answers the interface query and leaves every other code to Binder.
 */
package com.selderix.smartpos.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of IScanner.startScan. The app passes it only as a binder, so it declares no calls
 * of its own.
 */
public interface ScannerListener extends IInterface {
	public static abstract class Stub extends Binder implements ScannerListener {
		private static final String DESCRIPTOR = "com.selderix.smartpos.deviceservice.aidl.ScannerListener";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ScannerListener asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((iin != null) && ((iin instanceof ScannerListener))) {
				return ((ScannerListener) iin);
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
				// Sends back the descriptor so a caller can confirm this binder's interface.
				case 1598968902: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements ScannerListener {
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
		}
	}
}
