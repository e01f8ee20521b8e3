/*
 * Defines a binder interface for managing keys: importing a list of strings, exporting and
 * deleting for a given rpIp, and asking whether the feature is enabled. The first three calls are
 * one-way and deliver their outcome later through a PasskeyCallback or PasskeyExportCallback
 * binder the caller passes in. isPasskeyEnable instead blocks and returns its answer in the reply
 * parcel. Stub.asInterface yields the local object or a PasskeyProxy, and the proxy's write order
 * and transaction codes must match what Stub.onTransact reads.
 */
package org.braderix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IFIDOPasskey extends IInterface {
    String DESCRIPTOR = "org.braderix.aidl.IFIDOPasskey";

    void importKeys(List<String> privateKeys, PasskeyCallback callback) throws RemoteException;

    void exportKeys(String rpIp, PasskeyExportCallback callback) throws RemoteException;

    void delete(String rpIp, PasskeyCallback callback) throws RemoteException;

    boolean isPasskeyEnable() throws RemoteException;

    abstract class Stub extends Binder implements IFIDOPasskey {
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION; proxy and stub share these
         * constants, so changing one number changes which method a code reaches on both ends.
         */
        final static int TRANSACTION_importKeys = FIRST_CALL_TRANSACTION + 0;
        final static int TRANSACTION_exportKeys = FIRST_CALL_TRANSACTION + 1;
        final static int TRANSACTION_delete = FIRST_CALL_TRANSACTION + 2;
        final static int TRANSACTION_isPasskeyEnable = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFIDOPasskey asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface i = obj.queryLocalInterface(DESCRIPTOR);
                return (i != null && (i instanceof IFIDOPasskey)) ? ((IFIDOPasskey) i) : new IFIDOPasskey.Stub.PasskeyProxy(obj);
            }
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Token checking covers only application-range codes; INTERFACE_TRANSACTION falls
            // outside the range and just returns the descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_importKeys:
                        // The string list is rebuilt as a new ArrayList before the callback binder
                        // is read, the order importKeys writes them; a null binder becomes a null
                        // PasskeyCallback through asInterface.
                        this.importKeys(data.createStringArrayList(), PasskeyCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case TRANSACTION_exportKeys:
                        this.exportKeys(data.readString(), PasskeyExportCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case TRANSACTION_delete:
                        this.delete(data.readString(), PasskeyCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case TRANSACTION_isPasskeyEnable:
                        // The only two-way call here: writeNoException must precede the result so
                        // the proxy's readException finds an empty exception header, then the
                        // boolean goes out as 1 or 0.
                        boolean _result = this.isPasskeyEnable();
                        reply.writeNoException();
                        reply.writeInt(_result?1:0);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        public static class PasskeyProxy implements IFIDOPasskey {
            public IBinder remote;

            public PasskeyProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void importKeys(List<String> privateKeys, PasskeyCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(privateKeys);
                    data.writeStrongInterface(callback);
                    // One-way with no reply parcel, so this returns once the data is sent and any
                    // outcome must arrive through callback.
                    this.remote.transact(TRANSACTION_importKeys, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void exportKeys(String rpIp, PasskeyExportCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(rpIp);
                    data.writeStrongInterface(callback);
                    this.remote.transact(TRANSACTION_exportKeys, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void delete(String rpIp, PasskeyCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(rpIp);
                    data.writeStrongInterface(callback);
                    this.remote.transact(TRANSACTION_delete, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isPasskeyEnable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this wait for the stub's reply; readException rethrows a
                    // failure written by the remote side before the int is read.
                    remote.transact(TRANSACTION_isPasskeyEnable,data,reply,0);
                    reply.readException();
                    // Any nonzero int counts as true, so 1 gives true and 0 gives false.
                    _result = 0 != reply.readInt();
                }
                finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }


}
