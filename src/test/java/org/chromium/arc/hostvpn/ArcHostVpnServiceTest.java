/*
 * Tests ArcHostVpnService under Robolectric by calling its binder the way the host does. setUp
 * binds, then hands the service a callback binder whose transaction codes land in mCallbacks, and
 * each test sends connect (1) or disconnect (2) transactions. The VPN's TUN comes from
 * ShadowVpnServiceBuilder as a socketpair end, so tests write packets at tunPeer or mLink[1] and
 * check they arrive unchanged on the other side. Configurations and callbacks arrive from the
 * service's own threads, so the helpers wait with timeouts instead of assuming when things happen.
 */
package org.chromium.arc.hostvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;

import com.android.internal.net.VpnConfig;

import org.chromium.arc.hostvpn.ShadowVpnServiceBuilder.LibC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArcHostVpnServiceTest {
    private static final LibC LIBC = LibC.INSTANCE;
    /**
     * Transaction codes the service sends on the callback binder; nextCallback results are
     * compared with these.
     */
    private static final int ON_REVOKE = 1;
    private static final int ON_DISCONNECT = 2;

    /**
     * Filled from binder threads by the callback's onTransact; a blocking queue lets nextCallback
     * wait for a code.
     */
    private final LinkedBlockingQueue<Integer> mCallbacks = new LinkedBlockingQueue<>();
    /** The host's link: [0] is the socket handed to the service, [1] the host's own end. */
    private final int[] mLink = new int[2];
    private ServiceController<ArcHostVpnService> mController;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        // The static survives between tests, so it is cleared first; otherwise awaitVpn could
        // return the previous test's VPN.
        ShadowVpnServiceBuilder.config = null;
        // SOCK_SEQPACKET keeps packet boundaries, so each read returns exactly one written packet,
        // which assertForwarded relies on.
        LIBC.socketpair(LibC.AF_UNIX, LibC.SOCK_SEQPACKET, 0, mLink);
        mController = Robolectric.buildService(ArcHostVpnService.class).create();
        mBinder = mController.get().onBind(new Intent().setClass(
                mController.get(), ArcHostVpnService.class));
        Parcel data = request();
        data.writeStrongBinder(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel d, Parcel reply, int flags) {
                mCallbacks.add(code);
                return true;
            }
        });
        // Transaction 3 passes the callback binder to the service; the revoke and disconnect codes
        // the tests expect arrive on it.
        call(3, data);
    }

    @After
    public void tearDown() {
        // A test that closed mLink[1] set it to -1, so the close below only fails harmlessly
        // instead of closing a reused descriptor number.
        mController.destroy();
        LIBC.close(mLink[0]);
        LIBC.close(mLink[1]);
    }

    private static Parcel request() {
        Parcel data = Parcel.obtain();
        // AIDL-generated stubs check this token before reading any argument, so every request
        // starts with it.
        data.writeInterfaceToken("com.android.server.arc.net.IArcHostVpnService");
        return data;
    }

    private void call(int code, Parcel data) throws Exception {
        Parcel reply = Parcel.obtain();
        mBinder.transact(code, data, reply, 0);
        // Rethrows any exception the service wrote into the reply, so a failing call fails the
        // test.
        reply.readException();
    }

    private void connect(int mtu) throws Exception {
        Parcel data = request();
        // Each string list mixes valid entries with "not an address";
        // connectEstablishesVpnAndForwardsPacketsBothWays expects those dropped: three addresses
        // become two, two routes one, two DNS servers one.
        data.writeStringArray(new String[] {"10.1.0.2/24", "not an address", "fd00::2/64"});
        data.writeStringArray(new String[] {"not an address", "0.0.0.0/0"});
        data.writeStringArray(new String[] {"192.0.2.53", "not an address"});
        data.writeInt(mtu);
        // The link is passed as a bare descriptor number; the service runs in the test's process,
        // where that number stays valid.
        data.writeInt(mLink[0]);
        data.writeByteArray(new byte[] {2, 0, 0, 0, 0, 1});
        data.writeInt(0);
        data.writeInt(0x0800);
        call(1, data);
    }

    private static VpnConfig awaitVpn() throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 seconds; on timeout it returns null and the caller's
        // next field access fails.
        for (int i = 0; i < 500 && ShadowVpnServiceBuilder.config == null; i++) {
            Thread.sleep(10);
        }
        return ShadowVpnServiceBuilder.config;
    }

    /** The next call on the host's callback, or a failure when none comes within 5 seconds. */
    private int nextCallback() throws InterruptedException {
        // poll returns null on timeout, which the assertion turns into a failure.
        Integer code = mCallbacks.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", code);
        return code;
    }

    /** Reads one packet from a socket, or fails when none comes within 5 seconds. */
    private static byte[] receive(int fd) {
        // The timeval {5 s, 0 µs} is two longs, 16 bytes; on timeout read returns -1 and the
        // assertion fails, while end of file gives an empty array.
        LIBC.setsockopt(fd, LibC.SOL_SOCKET, LibC.SO_RCVTIMEO, new long[] {5, 0}, 16);
        // 65536 bytes holds the largest test packet of 65535.
        byte[] buffer = new byte[65536];
        int length = (int) LIBC.read(fd, buffer, buffer.length);
        assertTrue("nothing received", length >= 0);
        return Arrays.copyOf(buffer, length);
    }

    private static void assertForwarded(int from, int to, byte[] packet) {
        assertEquals(packet.length, LIBC.write(from, packet, packet.length));
        assertArrayEquals(packet, receive(to));
    }

    /** Writes packets to a socket until it is full, as nothing reads it; returns how many. */
    private static int fill(int fd) {
        // A 200000 µs (200 ms) send timeout makes write return -1 once the socket is full, ending
        // the loop; the count is how many 1400-byte packets were queued.
        LIBC.setsockopt(fd, LibC.SOL_SOCKET, LibC.SO_SNDTIMEO, new long[] {0, 200000}, 16);
        int count = 0;
        while (LIBC.write(fd, new byte[1400], 1400) == 1400) {
            count++;
        }
        return count;
    }

    /** The system's side of the TUN reads end of file: the VPN closed its TUN. */
    private static void assertTunClosed(int tunPeer) {
        // A read of 0 bytes means the peer end was closed.
        assertEquals(0, receive(tunPeer).length);
    }

    @Test
    public void connectEstablishesVpnAndForwardsPacketsBothWays() throws Exception {
        connect(1400);
        VpnConfig config = awaitVpn();
        assertEquals("[10.1.0.2/24, fd00:0:0:0:0:0:0:2/64]", config.addresses.toString());
        assertEquals(1, config.routes.size());
        assertEquals("0.0.0.0/0", config.routes.get(0).getDestination().toString());
        assertEquals(Arrays.asList("192.0.2.53"), config.dnsServers);
        assertEquals(1400, config.mtu);
        assertTrue(config.blocking);

        int tunPeer = ShadowVpnServiceBuilder.tunPeer;
        // 1400 equals the MTU and 65535 is far above it, so forwarding must not cut packets to the
        // MTU.
        for (int size : new int[] {20, 1400, 65535}) {
            byte[] packet = new byte[size];
            // Seeding with the size makes each packet's bytes the same on every run.
            new Random(size).nextBytes(packet);
            assertForwarded(tunPeer, mLink[1], packet);
            assertForwarded(mLink[1], tunPeer, packet);
        }
    }

    @Test
    public void disconnectStopsForwardingAndClosesTun() throws Exception {
        connect(1400);
        awaitVpn();
        byte[] packet = {1};
        assertForwarded(ShadowVpnServiceBuilder.tunPeer, mLink[1], packet);
        assertForwarded(mLink[1], ShadowVpnServiceBuilder.tunPeer, packet);
        call(2, request());
        assertEquals(ON_DISCONNECT, nextCallback());
        assertTunClosed(ShadowVpnServiceBuilder.tunPeer);
    }

    @Test
    public void disconnectBeforeForwardingStartsStopsItAsItStarts() throws Exception {
        // Hold the host-to-TUN thread until the disconnect has closed the TUN.
        Semaphore held = new Semaphore(0);
        // Reads the service's private field by name, so renaming that field breaks this test.
        HandlerThread thread = ReflectionHelpers.getField(mController.get(), "mHostToTunThread");
        // The blocking task is queued ahead of the forwarding work that connect starts, so the
        // disconnect below happens before forwarding begins.
        new Handler(thread.getLooper()).post(held::acquireUninterruptibly);
        connect(1400);
        awaitVpn();
        call(2, request());
        assertTunClosed(ShadowVpnServiceBuilder.tunPeer);
        // The callback is read only after the release, so the test passes whether it is sent at
        // disconnect or once the held thread runs.
        held.release();
        assertEquals(ON_DISCONNECT, nextCallback());
    }

    @Test
    public void connectWhileConnectedReplacesVpnAfterDelay() throws Exception {
        connect(1400);
        awaitVpn();
        int oldTunPeer = ShadowVpnServiceBuilder.tunPeer;
        // Cleared so the null check below shows that the new VPN was not established at once.
        ShadowVpnServiceBuilder.config = null;
        connect(1280);
        assertTunClosed(oldTunPeer);
        assertEquals(ON_DISCONNECT, nextCallback());
        assertNull(ShadowVpnServiceBuilder.config);
        // The new VPN appears only after Robolectric's clock moves 100 ms, which shows the
        // replacement waits on a delayed task.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals(1280, awaitVpn().mtu);
        byte[] packet = {4, 5, 6};
        assertForwarded(ShadowVpnServiceBuilder.tunPeer, mLink[1], packet);
    }

    @Test
    public void connectWhileOldForwardingIsSlowToStopKeepsNewVpn() throws Exception {
        connect(1400);
        awaitVpn();
        int oldTunPeer = ShadowVpnServiceBuilder.tunPeer;
        // Neither the system nor the host reads: both forwarding loops block on a full socket.
        fill(oldTunPeer);
        int queued = fill(mLink[1]);
        ShadowVpnServiceBuilder.config = null;
        connect(1280);
        // The service takes the call on its own thread: run its clock until the new VPN comes.
        for (int i = 0; i < 500 && ShadowVpnServiceBuilder.config == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(1280, awaitVpn().mtu);
        int tunPeer = ShadowVpnServiceBuilder.tunPeer;
        // Reading again lets the old loops end, and the old TUN closes: a reset (it held unread
        // packets), then end of file. The host's packets that they left reach the new TUN.
        LIBC.setsockopt(oldTunPeer, LibC.SOL_SOCKET, LibC.SO_RCVTIMEO, new long[] {5, 0}, 16);
        // The first pass ends at the reset (read returns -1), the second at end of file (0); each
        // packet read there was one of the host's, so queued drops.
        for (int end = 0; end < 2; end++) {
            while (LIBC.read(oldTunPeer, new byte[1400], 1400) > 0) {
                queued--;
            }
        }
        // Host packets the old loop never delivered must come out of the new TUN, one receive
        // each.
        for (; queued > 0; queued--) {
            receive(tunPeer);
        }
        byte[] packet = {4, 5, 6};
        LIBC.write(tunPeer, packet, packet.length);
        // The host link still holds packets written by fill(oldTunPeer); they are skipped until
        // the new packet arrives, and receive fails after 5 seconds if it never does.
        while (!Arrays.equals(packet, receive(mLink[1]))) {
        }
        assertEquals(ON_DISCONNECT, nextCallback());
        assertForwarded(tunPeer, mLink[1], packet);
        assertForwarded(mLink[1], tunPeer, packet);
    }

    @Test
    public void hostClosingItsLinkStopsForwarding() throws Exception {
        connect(1400);
        awaitVpn();
        LIBC.close(mLink[1]);
        // Marked -1 so tearDown does not close the descriptor number again.
        mLink[1] = -1;
        assertEquals(ON_DISCONNECT, nextCallback());
        assertTunClosed(ShadowVpnServiceBuilder.tunPeer);
    }

    @Test
    public void systemRevokeNotifiesCallbackAndTearsDownVpn() throws Exception {
        connect(1400);
        awaitVpn();
        IBinder system = mController.get().onBind(new Intent(VpnService.SERVICE_INTERFACE));
        // VpnService's system binder treats LAST_CALL_TRANSACTION as a revoke; a one-way call
        // needs no reply parcel.
        system.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, IBinder.FLAG_ONEWAY);
        assertEquals(ON_REVOKE, nextCallback());
        assertTunClosed(ShadowVpnServiceBuilder.tunPeer);
    }

    @Test
    public void destroyTearsDownConnectedVpn() throws Exception {
        connect(1400);
        awaitVpn();
        assertForwarded(ShadowVpnServiceBuilder.tunPeer, mLink[1], new byte[] {1});
        mController.destroy();
        assertTunClosed(ShadowVpnServiceBuilder.tunPeer);
    }
}
