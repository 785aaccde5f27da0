/*
 * Client side of the callback interface through which the VPN service tells its registered client
 * that the VPN stopped or was revoked. asInterface turns a received binder into a callable object.
 * Each Proxy method sends a token-stamped transaction with no arguments. Because the flags are 0,
 * it waits for the reply and rethrows any exception the remote side wrote.
 */
package com.android.server.arc.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArcHostVpnServiceCallback extends IInterface {

    void onDisconnect() throws RemoteException;

    void onRevoke() throws RemoteException;

    public static abstract class Stub extends Binder implements IArcHostVpnServiceCallback {
        public static IArcHostVpnServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.android.server.arc.net.IArcHostVpnServiceCallback");
            // A binder living in this process yields its own implementation, so calls skip
            // parceling; a remote binder is wrapped in a Proxy.
            if (iface != null && iface instanceof IArcHostVpnServiceCallback) {
                return (IArcHostVpnServiceCallback) iface;
            }
            return new Stub.Proxy(obj);
        }

        private static class Proxy implements IArcHostVpnServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onRevoke() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.server.arc.net.IArcHostVpnServiceCallback");
                    // Code 1 is the number the receiving side must map to onRevoke, and flags 0
                    // make the call synchronous.
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The parcels are recycled here even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDisconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.server.arc.net.IArcHostVpnServiceCallback");
                    // Code 2 is the number the receiving side must map to onDisconnect.
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
