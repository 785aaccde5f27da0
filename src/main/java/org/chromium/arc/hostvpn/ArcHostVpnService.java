/*
 * Runs a VPN whose TUN interface is bridged to a host socket by two native loops, one per
 * direction. Clients that bind with any action other than the VpnService one get the AIDL stub.
 * The stub posts connect and disconnect to one main HandlerThread, so setup and teardown run in
 * order there; revocation and loop-exit handling are posted there too. A connect builds the
 * interface from a VpnConfig and starts the loops on two dedicated threads that share a
 * per-connection counter. When both loops return, the main thread tears down the connection if it
 * is still current and tells the callback.
 */
package org.chromium.arc.hostvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.android.server.arc.net.IArcHostVpnService;
import com.android.server.arc.net.IArcHostVpnServiceCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

public class ArcHostVpnService extends VpnService {
    private static final String TAG = "ArcHostVpnService";

    /**
     * Every change to mConnected, mTunFd and mCurrentConfig runs through this handler, except the
     * direct handleDisconnect call in onDestroy.
     */
    private Handler mMainHandler;
    private HandlerThread mMainThread;
    private HandlerThread mTunToHostThread;
    private HandlerThread mHostToTunThread;

    /**
     * Written on a binder thread by registerCallback and read on the main thread; null means no
     * notifications are sent.
     */
    private IArcHostVpnServiceCallback mCallback;

    private ParcelFileDescriptor mTunFd;
    private boolean mConnected;
    private final Object mLock = new Object();
    /** Number of forwarding threads currently running for the active VPN; each VPN has its own. */
    private AtomicInteger mForwardingThreadCount = new AtomicInteger(0);

    /**
     * Copy of one connect request's arguments, built on the binder thread and handed to the main
     * thread.
     */
    private static class VpnConfig {
        String[] addresses;
        String[] routes;
        String[] dnsServers;
        int mtu;
        int socketFd;
        byte[] hostMacAddress;
        int ifindex;
        int protocol;
    }

    private VpnConfig mCurrentConfig;

    @Override
    public void onCreate() {
        super.onCreate();

        // Start the main thread for setup/teardown operations.
        mMainThread = new HandlerThread("ArcHostVpn.Main");
        mMainThread.start();
        mMainHandler = new Handler(mMainThread.getLooper());

        // Create two threads for packet forwarding.
        mTunToHostThread = new HandlerThread("ArcHostVpn.TunToHost");
        mTunToHostThread.start();

        mHostToTunThread = new HandlerThread("ArcHostVpn.HostToTun");
        mHostToTunThread.start();

        Log.i(TAG, "ArcHostVpnService created");
    }

    @Override
    public void onDestroy() {
        // Tears down any live VPN and signals the native loops before the threads quit, since
        // quitSafely cannot stop a looper whose current runnable has not returned.
        handleDisconnect();

        mTunToHostThread.quitSafely();
        mHostToTunThread.quitSafely();
        mMainThread.quitSafely();
        super.onDestroy();
        Log.i(TAG, "ArcHostVpnService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with the VpnService action gets the framework's binder; any other action gets the
        // AIDL stub below.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            // System bind by Android VpnService framework.
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN revoked by system");
        // The callback is told before teardown, and teardown is posted so it stays ordered with
        // pending connect and disconnect work.
        mMainHandler.post(() -> {
            IArcHostVpnServiceCallback callback = mCallback;
            if (callback != null) {
                try {
                    callback.onRevoke();
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to notify callback onRevoke", e);
                }
            }
            handleDisconnect();
        });
    }

    private final IArcHostVpnService.Stub mBinder =
            new IArcHostVpnService.Stub() {
                @Override
                public void connect(
                        String[] addresses,
                        String[] routes,
                        String[] dnsServers,
                        int mtu,
                        int socketFd,
                        byte[] hostMacAddress,
                        int ifindex,
                        int protocol) {
                    var config = new VpnConfig();
                    config.addresses = addresses;
                    config.routes = routes;
                    config.dnsServers = dnsServers;
                    config.mtu = mtu;
                    config.socketFd = socketFd;
                    config.hostMacAddress = hostMacAddress;
                    config.ifindex = ifindex;
                    config.protocol = protocol;

                    // Posting returns to the binder caller at once, so a failed setup is only
                    // logged and never reported through this call.
                    mMainHandler.post(() -> handleConnect(config));
                }

                @Override
                public void disconnect() {
                    mMainHandler.post(() -> handleDisconnect());
                }

                @Override
                public void registerCallback(IArcHostVpnServiceCallback callback) {
                    // Replaces any earlier callback; a null binder clears it.
                    mCallback = callback;
                }
            };

    private void handleConnect(VpnConfig config) {
        // Example: a second connect while the first VPN is up tears it down now, stores the new
        // config after handleDisconnect has nulled the old one, and sets up 100 ms later. The new
        // loops queue on the same two threads behind the old ones and start once those return.
        if (mConnected) {
            Log.i(TAG, "Reconnecting with delay");
            handleDisconnect();
            mCurrentConfig = config;
            mMainHandler.postDelayed(() -> handleSetUpVpnService(config), 100);
        } else {
            mCurrentConfig = config;
            handleSetUpVpnService(config);
        }
    }

    private void handleSetUpVpnService(VpnConfig config) {
        var builder = new Builder();

        for (String addr : config.addresses) {
            try {
                String[] parts = addr.split("/");
                InetAddress address = InetAddress.getByName(parts[0]);
                int prefix = parts.length > 1
                        ? Integer.parseInt(parts[1]) : address.getAddress().length * 8;
                builder.addAddress(address, prefix);
            } catch (UnknownHostException e) {
                Log.e(TAG, "Invalid address: " + addr, e);
            }
        }

        // Register all routes.
        for (String route : config.routes) {
            try {
                String[] parts = route.split("/");
                InetAddress destination = InetAddress.getByName(parts[0]);
                int prefix = parts.length > 1
                        ? Integer.parseInt(parts[1]) : destination.getAddress().length * 8;
                // The same prefix rule applies here, so a bare destination becomes a single-host
                // route.
                builder.addRoute(destination, prefix);
            } catch (UnknownHostException e) {
                Log.e(TAG, "Invalid route: " + route, e);
            }
        }

        // Register all DNS servers.
        for (String dns : config.dnsServers) {
            try {
                InetAddress address = InetAddress.getByName(dns);
                builder.addDnsServer(address);
            } catch (UnknownHostException e) {
                Log.e(TAG, "Invalid DNS server: " + dns, e);
            }
        }

        // A zero or negative MTU leaves the builder's default in place.
        if (config.mtu > 0) {
            builder.setMtu(config.mtu);
        }

        // Blocking mode makes reads on the TUN descriptor wait for packets instead of returning at
        // once.
        builder.setBlocking(true);

        // establish returns null when the app is not prepared as a VPN; then nothing is connected
        // and no callback is sent.
        mTunFd = builder.establish();
        if (mTunFd == null) {
            Log.e(TAG, "Failed to establish VPN");
            return;
        }

        mConnected = true;
        // Each connection gets a fresh counter; each loop decrements it on exit, and its identity
        // later shows whether stopped loops belong to the current VPN.
        AtomicInteger threadCount = mForwardingThreadCount = new AtomicInteger(2);

        // Values are copied to locals so the runnables keep this connection's settings after later
        // connects replace the fields.
        int tunFd = mTunFd.getFd();
        int socketFd = config.socketFd;
        int protocol = config.protocol;
        int ifindex = config.ifindex;
        byte[] mac = config.hostMacAddress;

        new Handler(mTunToHostThread.getLooper())
                .post(
                        () -> {
                            Log.i(TAG, "TUN→Host forwarding started");
                            nativeForwardTunToHost(mLock, tunFd, socketFd, protocol, ifindex, mac);
                            Log.i(TAG, "TUN→Host forwarding stopped");
                            notifyForwardingStopped(threadCount);
                        });

        new Handler(mHostToTunThread.getLooper())
                .post(
                        () -> {
                            Log.i(TAG, "Host→TUN forwarding started");
                            nativeForwardHostToTun(mLock, tunFd, socketFd, ifindex);
                            Log.i(TAG, "Host→TUN forwarding stopped");
                            notifyForwardingStopped(threadCount);
                        });

        Log.i(TAG, "VPN connected, forwarding active");
    }

    /**
     * Called when a forwarding thread exits. When both threads have exited,
     * disconnect if their VPN is still the active one, and notify the AIDL callback.
     */
    private void notifyForwardingStopped(AtomicInteger threadCount) {
        // Example: the first loop to return drops 2 to 1 and does nothing; the second drops it to
        // 0 and posts the cleanup, so the cleanup runs once per counter.
        int remaining = threadCount.decrementAndGet();
        if (remaining == 0) {
            mMainHandler.post(() -> {
                Log.i(TAG, "Both forwarding threads stopped, cleaning up");
                // A counter that is no longer current belongs to a replaced VPN, so teardown is
                // skipped to keep the newer one up; onDisconnect is still sent.
                if (threadCount == mForwardingThreadCount) {
                    handleDisconnect();
                }
                IArcHostVpnServiceCallback callback = mCallback;
                if (callback != null) {
                    try {
                        callback.onDisconnect();
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to notify callback onDisconnect", e);
                    }
                }
            });
        }
    }

    private void handleDisconnect() {
        // Repeat calls return here, so disconnect, revocation, loop exit and onDestroy can each
        // call this method.
        if (!mConnected) {
            return;
        }
        mConnected = false;

        // Signal both blocked threads to wake up and exit.
        nativeSignalBlockedThreads(mLock);

        // Closing the descriptor returned by establish takes the VPN interface down.
        if (mTunFd != null) {
            try {
                mTunFd.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing TUN fd", e);
            }
            mTunFd = null;
        }

        // The counter is left in place; if the loops exit after an explicit disconnect, the
        // identity check still matches, and the handleDisconnect call it leads to returns at once.
        mCurrentConfig = null;
        Log.i(TAG, "VPN disconnected");
    }

    // Native packet forwarding methods.
    private static native void nativeForwardTunToHost(
            Object lock,
            int tunFd,
            int socketFd,
            int protocol,
            int ifindex,
            byte[] hostMacAddress);

    private static native void nativeForwardHostToTun(
            Object lock, int tunFd, int socketFd, int ifindex);

    /**
     * Receives the same lock object as both forwarding loops and is called before the TUN
     * descriptor is closed.
     */
    private static native void nativeSignalBlockedThreads(Object lock);

    static {
        // Runs when the class loads, so the native methods are bound before any connect can reach
        // them.
        System.loadLibrary("archostvpn_jni");
    }
}
