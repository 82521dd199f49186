package com.evvevex.cloudstorage.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of DownUpService (written by hand in the form the aidl tool gives an
 * interface): the bound side starts or stops the watchdog service, TimeCheckService.
 */
public interface Service_1 extends IInterface {

	/** Starts the watchdog service. */
	void startService() throws RemoteException;

	/** Stops the watchdog service. */
	void stopService() throws RemoteException;

	/**
	 * The service side: a Binder that turns incoming transactions into calls of the two methods.
	 */
	abstract class Stub extends Binder implements Service_1 {
		private static final String DESCRIPTOR = "com.evvevex.cloudstorage.services.Service_1";
		static final int TRANSACTION_startService = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_startService:
				data.enforceInterface(DESCRIPTOR);
				startService();
				reply.writeNoException();
				return true;
			case TRANSACTION_stopService:
				data.enforceInterface(DESCRIPTOR);
				stopService();
				reply.writeNoException();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
