/*
 * Defines a binder interface with one one-way call that hands an Intent request and a response
 * listener to another process. A caller turns an IBinder into an IFIDOAccount through
 * Stub.asInterface, which returns the local object in the same process or else a Proxy. The Proxy
 * writes the interface token, the Intent behind a null marker and the listener binder.
 * Stub.onTransact reads them back in that same order before calling process, and ParcelableHelper
 * holds the marker encoding both sides share.
 */
package org.braderix.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IFIDOAccount extends IInterface {
    String DESCRIPTOR = "org.braderix.aidl.IFIDOAccount";

    void process(Intent request, IFIDOResponseListener listener) throws RemoteException;

    /**
     * Encodes an optional Parcelable as an int flag followed by its fields: 1 means a value
     * follows, 0 means null and nothing follows, so reader and writer must agree on this layout.
     */
    public static abstract class ParcelableHelper {
        public static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
            return readNullableParcelable(parcel, creator);
        }

        public static void writeParcelable(Parcel aidlParcel, Parcelable value, int flags) {
            writeNullableParcelable(aidlParcel, value, flags);
        }

        public static Object readNullableParcelable(Parcel aidlParcel, Parcelable.Creator<?> creator) {
            if (aidlParcel.readInt() != 0) {
                return creator.createFromParcel(aidlParcel);
            } else {
                return null;
            }
        }

        public static void writeNullableParcelable(Parcel aidlParcel, Parcelable value, int flags) {
            if (value != null) {
                aidlParcel.writeInt(1);
                value.writeToParcel(aidlParcel, flags);
            } else {
                aidlParcel.writeInt(0);
            }
        }
    }

    abstract class Stub extends Binder implements IFIDOAccount {
        /**
         * Proxy and onTransact both pick process by this code, so the two ends must use the same
         * value.
         */
        final static int TRANSACTION_process = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFIDOAccount asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface i = obj.queryLocalInterface(DESCRIPTOR);
                // A local object registered under DESCRIPTOR is used directly without marshalling;
                // any other binder is wrapped so calls go through transact.
                return (i != null && (i instanceof IFIDOAccount)) ? ((IFIDOAccount) i) : new IFIDOAccount.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application-range codes carry an interface token; INTERFACE_TRANSACTION lies
            // outside this range and is answered without reading one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case Stub.TRANSACTION_process:
                        // Java evaluates arguments left to right, so the Intent is read before the
                        // listener binder, matching the Proxy's write order; no reply is written
                        // because the call is one-way.
                        this.process((Intent) ParcelableHelper.readParcelable(data, Intent.CREATOR), IFIDOResponseListener.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        public static class Proxy implements IFIDOAccount {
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
                    ParcelableHelper.writeParcelable(data, request, 0);
                    data.writeStrongInterface(listener);
                    // FLAG_ONEWAY makes transact return without waiting for the remote process, so
                    // no reply parcel is passed.
                    this.remote.transact(TRANSACTION_process, data, (Parcel) null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

        }

    }
}
