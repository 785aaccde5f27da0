// Stand-in for Android's VPN system service, which Robolectric lacks: a Robolectric shadow of
// VpnService.Builder (named in robolectric.properties) whose establish() keeps the configuration
// the Builder was given and returns, as the TUN, one end of an AF_UNIX SOCK_SEQPACKET socketpair.
// The other end, tunPeer, is the system's side of the TUN: packets written there come "from the
// apps", and what the VPN delivers is read there.
package org.chromium.arc.hostvpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The C library's calls on file descriptors. */
    public interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);
        int AF_UNIX = 1;
        int SOCK_SEQPACKET = 5;
        int SOL_SOCKET = 1;
        int SO_RCVTIMEO = 20;
        int SO_SNDTIMEO = 21;

        int socketpair(int domain, int type, int protocol, int[] fds);

        int dup2(int oldFd, int newFd);

        int close(int fd);

        int setsockopt(int fd, int level, int option, long[] value, int length);

        long read(int fd, byte[] buffer, long count);

        long write(int fd, byte[] buffer, long count);
    }

    /** The configuration of the VPN established last, and the system's side of its TUN. */
    public static volatile VpnConfig config;
    public static volatile int tunPeer;

    @RealObject private VpnService.Builder mBuilder;

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        VpnConfig established = ReflectionHelpers.getField(mBuilder, "mConfig");
        established.addresses = ReflectionHelpers.getField(mBuilder, "mAddresses");
        established.routes = ReflectionHelpers.getField(mBuilder, "mRoutes");
        int[] fds = new int[2];
        if (LibC.INSTANCE.socketpair(LibC.AF_UNIX, LibC.SOCK_SEQPACKET, 0, fds) != 0) {
            return null;
        }
        ParcelFileDescriptor tun =
                ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        LibC.INSTANCE.dup2(fds[0], tun.getFd());
        LibC.INSTANCE.close(fds[0]);
        tunPeer = fds[1];
        config = established;
        return tun;
    }
}
