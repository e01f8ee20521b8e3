/*
 * Defines a binder interface with one one-way call that passes an Intent request and an
 * IUAFResponseListener to another process. Stub.asInterface yields the local object or a
 * UAFOperationProxy. The proxy writes the token, a 1 or 0 null flag with the Intent, and the
 * listener binder, and Stub.onTransact reads them in that order and calls process. The descriptor
 * is private to Stub, so only the stub and its nested proxy write or check the token.
 */
package org.braderix.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUAFOperation extends IInterface {
    void process(Intent request, IUAFResponseListener listener) throws RemoteException;

    public abstract class Stub extends Binder implements IUAFOperation {
        private static final String DESCRIPTOR = "org.braderix.aidl.IUAFOperation";
        final static int TRANSACTION_process = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUAFOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface i = obj.queryLocalInterface(DESCRIPTOR);
                return (i != null && (i instanceof IUAFOperation)) ? ((IUAFOperation) i) : new Stub.UAFOperationProxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is enforced only inside the process case; INTERFACE_TRANSACTION answers
            // with the descriptor without reading data.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Stub.TRANSACTION_process: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent request = null;
                    // A 0 flag means the proxy sent a null request and no Intent fields follow.
                    if ((data.readInt()) != 0) {
                        request = Intent.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    IUAFResponseListener listener = IUAFResponseListener.Stub.asInterface(data.readStrongBinder());
                    // Nothing is written to reply because the proxy sends this call one-way
                    // without a reply parcel.
                    process(request, listener);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class UAFOperationProxy implements IUAFOperation {
            public IBinder remote;

            public UAFOperationProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void process(Intent request, IUAFResponseListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != request) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null listener is sent as a null binder rather than calling asBinder on it.
                    data.writeStrongBinder(((null != listener) ? (listener.asBinder()) : null));
                    remote.transact(Stub.TRANSACTION_process, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
