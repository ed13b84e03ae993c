/*
 * Defines a single-method binder interface that carries a numeric action code, two strings and an
 * int between processes, and returns a string. Stub is the receiving side: a subclass implements
 * doIPCAction, and onTransact unpacks each incoming parcel into that call. Proxy is the sending
 * side: it writes the same four values in the same order, makes a blocking transact, and reads
 * back either the result or a rethrown exception. asInterface picks between the two, so callers in
 * the same process skip the parcel round trip.
 */
package com.qihoo.safetravel.greendao;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GreenDaoIPC extends IInterface {

    String doIPCAction(int code, String arg1, String arg2, int arg3) throws RemoteException;

    public static abstract class Stub extends Binder implements GreenDaoIPC {
        /**
         * Interface token written at the start of each call and checked by enforceInterface on
         * arrival.
         */
        private static final String DESCRIPTOR = "com.qihoo.safetravel.greendao.GreenDaoIPC";
        /**
         * The only data transaction code; Proxy sends 1 and onTransact case 1 handles it.
         */
        static final int TRANSACTION_doIPCAction = 1;

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface finds
         * it when caller and Stub share a process.
         */
        public Stub() {
            this.attachInterface(this, "com.qihoo.safetravel.greendao.GreenDaoIPC");
        }

        /**
         * Returns null for a null binder, the local Stub when the binder lives in this process,
         * and otherwise a Proxy that marshals each call.
         */
        public static GreenDaoIPC asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.qihoo.safetravel.greendao.GreenDaoIPC");
                return (GreenDaoIPC) (iin != null && iin instanceof GreenDaoIPC ? (GreenDaoIPC) iin : new Proxy(obj));
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.qihoo.safetravel.greendao.GreenDaoIPC");
                    // Reads the values in write order: code, arg1, arg2, arg3. Changing the order
                    // on one side only would scramble every call.
                    String _result = this.doIPCAction(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                // Answers with the descriptor string without checking any token.
                case 1598968902:
                    reply.writeString("com.qihoo.safetravel.greendao.GreenDaoIPC");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements GreenDaoIPC {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.qihoo.safetravel.greendao.GreenDaoIPC";
            }

            @Override
            public String doIPCAction(int type, String arg1, String arg2, int arg3) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result2;
                try {
                    _data.writeInterfaceToken("com.qihoo.safetravel.greendao.GreenDaoIPC");
                    _data.writeInt(type);
                    _data.writeString(arg1);
                    _data.writeString(arg2);
                    _data.writeInt(arg3);
                    // Flags 0 make the call block until the provider's reply has been written.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote, before the result is read.
                    _reply.readException();
                    String _result = _reply.readString();
                    _result2 = _result;
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result2;
            }
        }
    }
}
