/*
 * Defines a binder callback that returns an int status together with a list of strings, the form
 * IFIDOPasskey.exportKeys uses to deliver its result. A sender obtains a
 * PasskeyExportCallbackProxy from asInterface and makes a two-way call. Stub.onTransact checks the
 * token, reads the status then the list in the order the proxy wrote them, calls onResult, and
 * writes an empty exception header for the proxy's readException.
 */
package org.braderix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface PasskeyExportCallback extends IInterface {
    String DESCRIPTOR = "org.braderix.aidl.PasskeyExportCallback";

    void onResult(int status, List<String> keyList) throws RemoteException;

    public abstract class Stub extends Binder implements PasskeyExportCallback {
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PasskeyExportCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface i = obj.queryLocalInterface(DESCRIPTOR);
                return (i != null && (i instanceof PasskeyExportCallback)) ? ((PasskeyExportCallback) i) : new Stub.PasskeyExportCallbackProxy(obj);
            }
        }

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
                    // createStringArrayList builds a fresh list from the count and strings; a list
                    // sent as null comes back as null.
                    List<String> keyList = data.createStringArrayList();
                    this.onResult(status, keyList);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class PasskeyExportCallbackProxy implements PasskeyExportCallback {
            public IBinder remote;

            public PasskeyExportCallbackProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onResult(int status, List keyList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // The status must be written before the list because the stub reads them in
                    // that order.
                    data.writeStringList(keyList);
                    // The caller blocks here until the receiver's onResult has run, because flags
                    // are 0 and a reply parcel is passed.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
