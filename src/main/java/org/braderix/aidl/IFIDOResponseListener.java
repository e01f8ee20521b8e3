/*
 * Binder plumbing for the reply to a FIDO2 call. The service side holds a Proxy, and its onResult
 * sends the Intent one-way. The caller implements Stub, whose onTransact rebuilds the Intent and
 * calls onResult. asInterface returns the local listener in the same process, a Proxy otherwise,
 * and null for a null binder.
 */
package org.braderix.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reply callback of IFIDOOperation: one one-way call carrying the result Intent.
 */
public interface IFIDOResponseListener extends IInterface {
    String DESCRIPTOR = "org.braderix.aidl.IFIDOResponseListener";

    void onResult(Intent response) throws RemoteException;

    abstract class Stub extends Binder implements IFIDOResponseListener {
        /**
         * Proxy.onResult and onTransact must use this same code.
         */
        final static int TRANSACTION_onResult = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFIDOResponseListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface i = obj.queryLocalInterface(DESCRIPTOR);
            return (i != null && (i instanceof IFIDOResponseListener)) ? ((IFIDOResponseListener) i) : new IFIDOResponseListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    // The int flag written by Proxy.onResult tells whether an Intent follows; 0
                    // delivers null without reading further from the parcel.
                    this.onResult(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IFIDOResponseListener {
            public IBinder remote;

            public Proxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onResult(Intent response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With FLAG_ONEWAY the call returns without waiting for the listener and no
                    // reply parcel is used, so an exception thrown by the receiving onResult is
                    // not seen here.
                    this.remote.transact(TRANSACTION_onResult, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
