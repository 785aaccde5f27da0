// Packet forwarding between the VPN's TUN and the host's AF_PACKET socket for ArcHostVpnService.

#include <arpa/inet.h>
#include <errno.h>
#include <jni.h>
#include <linux/if_packet.h>
#include <poll.h>
#include <stdint.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PACKET_SIZE 65535

// Guarded by the Java lock object. Once signalled, sWakeFd stays readable until the last
// forwarding loop returns and closes it, so the next VPN's loops start with a fresh one.
static int sWakeFd = -1;
static int sLoopCount;

static int startLoop(JNIEnv* env, jobject lock) {
    (*env)->MonitorEnter(env, lock);
    if (sWakeFd < 0) {
        sWakeFd = eventfd(0, EFD_CLOEXEC);
    }
    sLoopCount++;
    int wakeFd = sWakeFd;
    (*env)->MonitorExit(env, lock);
    return wakeFd;
}

// Wakes every forwarding loop; a loop that ends also releases the wake-up fd.
static void signalLoops(JNIEnv* env, jobject lock, int loopEnded) {
    (*env)->MonitorEnter(env, lock);
    if (sWakeFd >= 0) {
        uint64_t one = 1;
        write(sWakeFd, &one, sizeof(one));
        if (loopEnded && --sLoopCount == 0) {
            close(sWakeFd);
            sWakeFd = -1;
        }
    }
    (*env)->MonitorExit(env, lock);
}

// Blocks until fd has something to read; returns 0 once the loops are signalled.
static int waitReadable(int fd, int wakeFd) {
    struct pollfd fds[2] = {{.fd = fd, .events = POLLIN}, {.fd = wakeFd, .events = POLLIN}};
    int ready;
    do {
        ready = poll(fds, 2, -1);
    } while (ready < 0 && errno == EINTR);
    return ready > 0 && fds[1].revents == 0;
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeForwardTunToHost(
        JNIEnv* env, jclass clazz, jobject lock, jint tunFd, jint socketFd, jint addressFamily,
        jint ifindex, jbyteArray hostMacAddress) {
    struct sockaddr_ll address = {
            .sll_family = AF_PACKET,
            .sll_protocol = htons(addressFamily),
            .sll_ifindex = ifindex,
            .sll_halen = 6,
    };
    (*env)->GetByteArrayRegion(env, hostMacAddress, 0, 6, (jbyte*) address.sll_addr);
    char packet[MAX_PACKET_SIZE];
    int wakeFd = startLoop(env, lock);
    ssize_t length;
    while (waitReadable(tunFd, wakeFd) && (length = read(tunFd, packet, sizeof(packet))) > 0
            && sendto(socketFd, packet, length, 0, (struct sockaddr*) &address, sizeof(address))
                    == length) {
    }
    signalLoops(env, lock, 1);
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeForwardHostToTun(
        JNIEnv* env, jclass clazz, jobject lock, jint tunFd, jint socketFd, jint ifindex) {
    char packet[MAX_PACKET_SIZE];
    int wakeFd = startLoop(env, lock);
    while (waitReadable(socketFd, wakeFd)) {
        struct sockaddr_ll address;
        memset(&address, 0, sizeof(address));
        socklen_t addressLength = sizeof(address);
        ssize_t length = recvfrom(socketFd, packet, sizeof(packet), 0,
                (struct sockaddr*) &address, &addressLength);
        if (length <= 0
                || (address.sll_ifindex == ifindex && write(tunFd, packet, length) != length)) {
            break;
        }
    }
    signalLoops(env, lock, 1);
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeSignalBlockedThreads(
        JNIEnv* env, jclass clazz, jobject lock) {
    signalLoops(env, lock, 0);
}
