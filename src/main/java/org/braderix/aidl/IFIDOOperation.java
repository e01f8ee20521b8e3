/*
 * Binder plumbing for a single FIDO2 call. Stub is the service side: its onTransact unpacks the
 * parcel and calls process. Proxy is the client side: it packs the Intent and the listener and
 * sends them one-way. asInterface returns the local object when the binder lives in the same
 * process and a Proxy otherwise. Both sides must agree on the descriptor, the transaction code,
 * and the parcel layout: an int presence flag, the Intent, then the listener binder.
 */
package org.braderix.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Public FIDO2 binder: one one-way call carrying the request Intent and the listener that gets
 * the reply Intent.
 */
public interface IFIDOOperation extends IInterface {
    String DESCRIPTOR = "org.braderix.aidl.IFIDOOperation";

    void process(Intent request, IFIDOResponseListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IFIDOOperation {
        /**
         * Proxy and onTransact both use this code (FIRST_CALL_TRANSACTION plus 0). Changing it on
         * one side only leaves the other side's calls unrecognised.
         */
        final static int TRANSACTION_process = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface skips the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFIDOOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface i = obj.queryLocalInterface(DESCRIPTOR);
            return (i != null && (i instanceof IFIDOOperation)) ? ((IFIDOOperation) i) : new IFIDOOperation.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_process:
                    // enforceInterface throws SecurityException when the token written by
                    // writeInterfaceToken names a different descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as Proxy.process: null marker and Intent, then the listener.
                    Intent request = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    // asInterface maps a null binder to null, so process can receive a null
                    // listener as well as a null request.
                    this.process(request, IFIDOResponseListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IFIDOOperation {
            public IBinder remote;

            public Proxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void process(Intent request, IFIDOResponseListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // One-way: the reply comes through the listener.
                    this.remote.transact(TRANSACTION_process, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
