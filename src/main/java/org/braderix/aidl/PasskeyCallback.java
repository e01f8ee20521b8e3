/*
 * Defines a binder callback that reports a single int status, the form IFIDOPasskey's import and
 * delete calls take for their result. The receiving side extends Stub and implements onResult. The
 * sending side gets a PasskeyCallbackProxy from asInterface, writes the token and status, and
 * waits for the stub, since the transaction is two-way. Stub.onTransact checks the token before
 * reading the status.
 */
package org.braderix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PasskeyCallback extends IInterface {
    String DESCRIPTOR = "org.braderix.aidl.PasskeyCallback";

    void onResult(int status) throws RemoteException;

    public abstract class Stub extends Binder implements PasskeyCallback {
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PasskeyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface i = obj.queryLocalInterface(DESCRIPTOR);
                return (i != null && (i instanceof PasskeyCallback)) ? ((PasskeyCallback) i) : new Stub.PasskeyCallbackProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    int status = data.readInt();
                    this.onResult(status);
                    // An empty exception header lets the proxy's readException return normally
                    // once onResult has completed.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class PasskeyCallbackProxy implements PasskeyCallback {
            public IBinder remote;

            public PasskeyCallbackProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public void onResult(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // Flags 0 makes the caller block until the stub's onResult has returned and
                    // the reply is written.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even if transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
