/*
 * Defines a Binder interface with two calls, setPath(src, dst) and write(). Stub is the service
 * side: onTransact checks the caller's interface token, reads the arguments in the order Proxy
 * wrote them and calls the implementation. Proxy is the client side: it packs each call into a
 * Parcel under the matching transaction code and waits for the reply. asInterface picks the local
 * Stub or a Proxy for a given binder.
 */
package com.norrebex.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the box's file service (action "com.android.norrebex.aidl.file"), written
 * out as the AIDL compiler would generate it from:
 * <pre>
 * interface IFileService {
 *     void setPath(String src, String dst);
 *     void write();
 * }
 * </pre>
 */
public interface IFileService extends IInterface {

    abstract class Stub extends Binder implements IFileService {
        private static final String DESCRIPTOR = "com.norrebex.service.aidl.IFileService";

        /**
         * Stub and Proxy must agree on each code. A peer built with other numbers would run the
         * wrong method.
         */
        static final int TRANSACTION_setPath = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_write = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // This registers the object under DESCRIPTOR, so that queryLocalInterface in
            // asInterface finds it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, otherwise a proxy.
         */
        public static IFileService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process the Stub itself is returned and calls skip parceling. Across
            // processes this gives null, and a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFileService) {
                return (IFileService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The standard query for which interface a binder implements. It answers with the
                // descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setPath:
                    // enforceInterface throws a SecurityException when the token the caller wrote
                    // differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // The strings are read in the order Proxy.setPath writes them, src then dst.
                    // Swapping either side swaps the paths.
                    String src = data.readString();
                    String dst = data.readString();
                    setPath(src, dst);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_write:
                    data.enforceInterface(DESCRIPTOR);
                    write();
                    reply.writeNoException();
                    return true;
            }
            // Any other code goes to Binder's default handling, which answers standard codes such
            // as dump and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFileService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setPath(String src, String dst) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(src);
                    data.writeString(dst);
                    // Flags 0 make a blocking two-way call: this thread waits until the service
                    // has written its reply.
                    mRemote.transact(TRANSACTION_setPath, data, reply, 0);
                    // readException rethrows here an exception that the service wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both are returned in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void write() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_write, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void setPath(String src, String dst) throws RemoteException;

    void write() throws RemoteException;
}
