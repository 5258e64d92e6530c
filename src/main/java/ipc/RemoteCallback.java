/*
 * Wraps an IResultReceiver binder so that a result callback can be passed inside a Parcel. Writing
 * the callback sends its binder, creating a CallbackStub the first time. Reading it back builds a
 * proxy around the received binder. When the other side calls send on the stub, the result reaches
 * deliverResult, posted through handler if one is set.
 */
package ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

public class RemoteCallback implements Parcelable {
    final Handler handler;
    final boolean isLocal;
    IResultReceiver binder;

    /**
     * An instance read from a parcel already holds a binder, so writing it again forwards that
     * same binder instead of creating a new stub.
     */
    RemoteCallback(Parcel parcel) {
        this.isLocal = false;
        this.handler = null;
        this.binder = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }

    // Hook for subclasses; receives every result sent to this callback.
    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        synchronized(this) {
            // Create a local stub on demand so the callback can be sent across processes.
            if (this.binder == null) {
                this.binder = new CallbackStub();
            }

            parcel.writeStrongBinder(this.binder.asBinder());
        }
    }

    public static final Parcelable.Creator<RemoteCallback> CREATOR = new Parcelable.Creator<RemoteCallback>() {
        public RemoteCallback createFromParcel(Parcel parcel) {
            return new RemoteCallback(parcel);
        }

        public RemoteCallback[] newArray(int size) {
            return new RemoteCallback[size];
        }
    };




    /**
     * Carries one result to the handler's thread, where run passes it to deliverResult.
     */
    class ResultRunnable implements Runnable {
        final int code;
        final Bundle data;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.code = resultCode;
            this.data = resultData;
        }

        public void run() {
            RemoteCallback.this.deliverResult(this.code, this.data);
        }
    }

    class CallbackStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            // Post to the handler when one is set, otherwise deliver on the calling thread
            if (RemoteCallback.this.handler != null) {
                RemoteCallback.this.handler.post(RemoteCallback.this.new ResultRunnable(resultCode, resultData));
            } else {
                RemoteCallback.this.deliverResult(resultCode, resultData);
            }

        }

    }

}
