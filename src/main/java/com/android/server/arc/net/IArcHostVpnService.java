/*
 * Server side of a Binder interface that receives VPN connect and disconnect requests and a
 * callback for later notices. For each call-range transaction, the Stub checks the interface token
 * and reads the arguments in the order a caller must write them. It then runs the matching
 * abstract method and writes an empty no-exception reply. Code 1 carries connect's eight
 * arguments, 2 is disconnect with none, and 3 carries one callback binder.
 */
package com.android.server.arc.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArcHostVpnService extends IInterface {
    void connect(String[] addresses, String[] routes, String[] dnsServers, int mtu, int socketFd, byte[] hostMacAddress, int ifindex, int protocol) throws RemoteException;

    void disconnect() throws RemoteException;

    void registerCallback(IArcHostVpnServiceCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IArcHostVpnService {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on this binder in
            // the same process returns it directly.
            attachInterface(this, "com.android.server.arc.net.IArcHostVpnService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry a token; system codes such as INTERFACE_TRANSACTION skip
            // the check, and a mismatched token makes enforceInterface throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.android.server.arc.net.IArcHostVpnService");
            }
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.android.server.arc.net.IArcHostVpnService");
                    return true;
                case 1: {
                    String[] addresses = data.createStringArray();
                    String[] routes = data.createStringArray();
                    String[] dnsServers = data.createStringArray();
                    int mtu = data.readInt();
                    int socketFd = data.readInt();
                    byte[] hostMacAddress = data.createByteArray();
                    int ifindex = data.readInt();
                    int protocol = data.readInt();
                    // Rejects the parcel if bytes remain after the eight reads.
                    data.enforceNoDataAvail();
                    connect(addresses, routes, dnsServers, mtu, socketFd, hostMacAddress, ifindex, protocol);
                    reply.writeNoException();
                    return true;
                }
                case 2:
                    disconnect();
                    reply.writeNoException();
                    return true;
                case 3: {
                    // A null binder becomes a null callback, which is passed to registerCallback
                    // unchanged.
                    IArcHostVpnServiceCallback callback =
                            IArcHostVpnServiceCallback.Stub.asInterface(data.readStrongBinder());
                    data.enforceNoDataAvail();
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
