/*
 * Stand-in for the password-manager app's binder interface (AIDL) that reports whether its cloud
 * sync is on; the shape aidl generates: Stub for the service side, Proxy for callers.
 */
package com.heytap.passkey.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICodeBookPasskey extends IInterface {

    int getCloudSyncStatus() throws RemoteException;

    abstract class Stub extends Binder implements ICodeBookPasskey {

        static final String DESCRIPTOR = "com.heytap.passkey.aidl.ICodeBookPasskey";

        static final int TRANSACTION_getCloudSyncStatus = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICodeBookPasskey asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICodeBookPasskey ? (ICodeBookPasskey) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getCloudSyncStatus) {
                data.enforceInterface(DESCRIPTOR);
                int status = getCloudSyncStatus();
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICodeBookPasskey {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getCloudSyncStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCloudSyncStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
