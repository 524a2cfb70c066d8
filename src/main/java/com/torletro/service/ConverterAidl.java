/*
 * Carries client requests into the service. A client holding the service's binder wraps it with
 * asInterface and calls convert, reverse or cancel. The Proxy writes the interface token, a
 * presence flag with the ConvertParams, and the callback's binder. The service's Stub reads them
 * in the same order and calls its own method. convert and reverse differ only in their transaction
 * code, which onTransact uses to pick the method.
 */
package com.torletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torletro.service.util.ConvertParams;

/**
 * The interface {@link VideoConverterService} gives its clients: convert (scale) a video, reverse
 * a range of it, cancel the running request; the results come through the {@link ConvertCallback}.
 * A binder interface written by hand as the aidl tool would make it (Stub in the service, Proxy
 * on the client side).
 */
public interface ConverterAidl extends IInterface {
    void convert(ConvertParams params, ConvertCallback callback) throws RemoteException;

    void reverse(ConvertParams params, ConvertCallback callback) throws RemoteException;

    void cancel() throws RemoteException;

    abstract class Stub extends Binder implements ConverterAidl {
        private static final String DESCRIPTOR = "com.torletro.service.ConverterAidl";
        static final int TRANSACTION_convert = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_reverse = IBinder.FIRST_CALL_TRANSACTION + 1;
        /**
         * The codes must match on both ends. cancel sends nothing beyond the token.
         */
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, else a proxy that calls it.
         */
        public static ConverterAidl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process, calls skip parceling entirely and the ConvertParams object
            // itself reaches the service.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ConverterAidl) {
                return (ConverterAidl) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_convert:
                case TRANSACTION_reverse: {
                    data.enforceInterface(DESCRIPTOR);
                    // An int of 0 stands for null params. Otherwise ConvertParams.CREATOR reads
                    // the fields in the order writeToParcel wrote them.
                    ConvertParams params = data.readInt() != 0 ? ConvertParams.CREATOR.createFromParcel(data) : null;
                    // The callback becomes a Proxy when the client is in another process, or null
                    // when no binder was sent.
                    ConvertCallback callback = ConvertCallback.Stub.asInterface(data.readStrongBinder());
                    if (code == TRANSACTION_convert) {
                        convert(params, callback);
                    } else {
                        reverse(params, callback);
                    }
                    // This is written only after the service method returns, so the client's call
                    // blocks for as long as convert or reverse runs.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    cancel();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ConverterAidl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void convert(ConvertParams params, ConvertCallback callback) throws RemoteException {
                request(TRANSACTION_convert, params, callback);
            }

            @Override
            public void reverse(ConvertParams params, ConvertCallback callback) throws RemoteException {
                request(TRANSACTION_reverse, params, callback);
            }

            /**
             * Shared by convert and reverse so that both write exactly the layout onTransact
             * reads.
             */
            private void request(int code, ConvertParams params, ConvertCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        // The 1/0 flag lets null params cross: the reader builds a ConvertParams
                        // only after a 1.
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    // Throws in the client any exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks like the other calls until the service's cancel returns.
                    remote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
