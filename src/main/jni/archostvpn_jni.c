// Packet forwarding between the VPN's TUN and the host's AF_PACKET socket for ArcHostVpnService.

#include <arpa/inet.h>
#include <errno.h>
#include <jni.h>
#include <linux/if_packet.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PACKET_SIZE 65535

// Each VPN's forwarding loops share one wake-up eventfd, guarded by the Java lock object.
// Signalling leaves it readable and lets the running VPN's (sWake) go, so the next VPN's loops
// start with a fresh one even while the old loops are still returning; the last of them closes it.
struct Wake {
    int fd;
    int loops;
};
static struct Wake* sWake;

static struct Wake* startLoop(JNIEnv* env, jobject lock) {
    (*env)->MonitorEnter(env, lock);
    if (sWake == NULL) {
        sWake = calloc(1, sizeof(*sWake));
        sWake->fd = eventfd(0, EFD_CLOEXEC);
    }
    struct Wake* wake = sWake;
    wake->loops++;
    (*env)->MonitorExit(env, lock);
    return wake;
}

// Wakes the forwarding loops of the loop that ends (ended), or of the running VPN (NULL).
static void signalLoops(JNIEnv* env, jobject lock, struct Wake* ended) {
    (*env)->MonitorEnter(env, lock);
    struct Wake* wake = ended != NULL ? ended : sWake;
    if (wake != NULL) {
        uint64_t one = 1;
        write(wake->fd, &one, sizeof(one));
        if (wake == sWake) {
            sWake = NULL;
        }
        if (ended != NULL) {
            wake->loops--;
        }
        if (wake->loops == 0) {
            close(wake->fd);
            free(wake);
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
        JNIEnv* env, jclass clazz, jobject lock, jint tunFd, jint socketFd, jint protocol,
        jint ifindex, jbyteArray hostMacAddress) {
    struct sockaddr_ll address = {
            .sll_family = AF_PACKET,
            .sll_protocol = htons(protocol),
            .sll_ifindex = ifindex,
            .sll_halen = 6,
    };
    (*env)->GetByteArrayRegion(env, hostMacAddress, 0, 6, (jbyte*) address.sll_addr);
    char packet[MAX_PACKET_SIZE];
    struct Wake* wake = startLoop(env, lock);
    ssize_t length;
    while (waitReadable(tunFd, wake->fd) && (length = read(tunFd, packet, sizeof(packet))) > 0
            && sendto(socketFd, packet, length, 0, (struct sockaddr*) &address, sizeof(address))
                    == length) {
    }
    signalLoops(env, lock, wake);
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeForwardHostToTun(
        JNIEnv* env, jclass clazz, jobject lock, jint tunFd, jint socketFd, jint ifindex) {
    char packet[MAX_PACKET_SIZE];
    struct Wake* wake = startLoop(env, lock);
    while (waitReadable(socketFd, wake->fd)) {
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
    signalLoops(env, lock, wake);
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeSignalBlockedThreads(
        JNIEnv* env, jclass clazz, jobject lock) {
    signalLoops(env, lock, NULL);
}
