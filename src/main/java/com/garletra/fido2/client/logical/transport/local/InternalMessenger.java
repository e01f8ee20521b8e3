/*
 * Wraps an Android Messenger so one side can post result objects to a Handler owned by the other,
 * counting successful sends. The Handler constructor builds it on the receiving side, and the
 * parcel carries the messenger and the current count across.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.util.FidoLogger;

public class InternalMessenger<T> implements Parcelable {
    public static final Creator<InternalMessenger<?>> CREATOR = new Creator<InternalMessenger<?>>() {
        @Override
        public InternalMessenger<?> createFromParcel(Parcel in) {
            return new InternalMessenger(in);
        }

        @Override
        public InternalMessenger<?>[] newArray(int size) {
            return new InternalMessenger[size];
        }
    };

    public final Messenger messenger;
    public int count = 0;

    public InternalMessenger(final Handler handler) {
        messenger = new Messenger(handler);
    }

    public InternalMessenger(Parcel in) {
        messenger = in.readParcelable(Messenger.class.getClassLoader());
        count = in.readInt();
    }

    public void sendResult(final Object result) {
        FidoLogger.info("InternalMessenger", "sendResult");
        Message message = Message.obtain();
        // Across processes, obj must be a Parcelable for Message to carry it.
        message.obj = result;
        try {
            messenger.send(message);
            // Counts only sends that did not throw; each parceled copy keeps its own count,
            // starting from the value that was written.
            count++;
        } catch (RemoteException e) {
            // A RemoteException from send reaches the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(messenger, flags);
        dest.writeInt(count);
    }

}
