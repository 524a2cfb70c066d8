/*
 * Lets the service report back across processes. The service calls a Proxy, which writes the
 * interface token and the arguments into a Parcel and makes a blocking transact. The client's Stub
 * reads them in onTransact and calls its own onProgress, onComplete or onError. The descriptor and
 * the transaction codes must match on both sides, and each method's arguments must be read in the
 * order they were written. When both ends share a process, asInterface returns the Stub itself and
 * no Parcel is used.
 */
package com.torletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client's callback of a convert or reverse request of {@link VideoConverterService}: the
 * progress (0..100), then the output path or an error code. A binder interface written by hand as
 * the aidl tool would make it (Stub on the client side, Proxy in the service).
 */
public interface ConvertCallback extends IInterface {
    void onProgress(int progress) throws RemoteException;

    void onComplete(String path) throws RemoteException;

    void onError(int code) throws RemoteException;

    abstract class Stub extends Binder implements ConvertCallback {
        /**
         * Each Proxy call writes this token and enforceInterface checks it, so a parcel meant for
         * another interface is refused.
         */
        private static final String DESCRIPTOR = "com.torletro.service.ConvertCallback";
        /**
         * The codes follow FIRST_CALL_TRANSACTION in method order. If the two sides disagree on
         * them, a transaction calls the wrong method.
         */
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy that calls it.
         */
        public static ConvertCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ConvertCallback) {
                return (ConvertCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    onProgress(data.readInt());
                    // Writes the no-exception header that the Proxy's readException expects.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onComplete:
                    data.enforceInterface(DESCRIPTOR);
                    onComplete(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes it does not know go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ConvertCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(progress);
                    // Flags of 0 make the call blocking: the service waits until the client's
                    // method has run and the reply has come back.
                    remote.transact(TRANSACTION_onProgress, data, reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Parcels come from a pool and go back to it in finally, even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onComplete(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The path may be null, since writeString and readString carry null through.
                    data.writeString(path);
                    remote.transact(TRANSACTION_onComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    remote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
