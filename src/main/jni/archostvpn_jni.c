// Packet forwarding between the VPN's TUN and the host's AF_PACKET socket for ArcHostVpnService.

#include <arpa/inet.h>
#include <errno.h>
#include <jni.h>
#include <linux/if_packet.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PACKET_SIZE 65535

// Each VPN's two forwarding loops share one wake-up eventfd. A service (known by its lock object)
// runs its loops, each kind on its own thread, and signals its VPNs, once each, in the order that
// the VPNs came: so the n-th loop of each kind and the n-th signal of a service take the eventfd of
// its n-th VPN, whichever of them comes first. A signal thus also stops loops that start after it,
// and never those of a later VPN. The last of the three to finish with the eventfd closes it.
enum { TUN_TO_HOST = 1, HOST_TO_TUN = 2, SIGNAL = 4 };
struct Wake {
    jobject lock;
    int fd;
    int taken;    // which of TUN_TO_HOST, HOST_TO_TUN and SIGNAL have taken it
    int pending;  // how many of those are not yet finished with it
    struct Wake* next;
};
static struct Wake* sWakes;  // oldest first
static pthread_mutex_t sWakesMutex = PTHREAD_MUTEX_INITIALIZER;

static struct Wake* takeWake(JNIEnv* env, jobject lock, int kind) {
    pthread_mutex_lock(&sWakesMutex);
    struct Wake** link = &sWakes;
    while (*link != NULL
            && (((*link)->taken & kind) || !(*env)->IsSameObject(env, (*link)->lock, lock))) {
        link = &(*link)->next;
    }
    if (*link == NULL) {
        *link = calloc(1, sizeof(**link));
        (*link)->lock = (*env)->NewGlobalRef(env, lock);
        (*link)->fd = eventfd(0, EFD_CLOEXEC);
        (*link)->pending = 3;
    }
    struct Wake* wake = *link;
    wake->taken |= kind;
    pthread_mutex_unlock(&sWakesMutex);
    return wake;
}

// Wakes the loops of wake's VPN: each of its loops as it ends, and its signal, call this once.
static void signalLoops(JNIEnv* env, struct Wake* wake) {
    pthread_mutex_lock(&sWakesMutex);
    uint64_t one = 1;
    write(wake->fd, &one, sizeof(one));
    if (--wake->pending == 0) {
        struct Wake** link = &sWakes;
        while (*link != wake) {
            link = &(*link)->next;
        }
        *link = wake->next;
        (*env)->DeleteGlobalRef(env, wake->lock);
        close(wake->fd);
        free(wake);
    }
    pthread_mutex_unlock(&sWakesMutex);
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
    struct Wake* wake = takeWake(env, lock, TUN_TO_HOST);
    ssize_t length;
    while (waitReadable(tunFd, wake->fd) && (length = read(tunFd, packet, sizeof(packet))) > 0
            && sendto(socketFd, packet, length, 0, (struct sockaddr*) &address, sizeof(address))
                    == length) {
    }
    signalLoops(env, wake);
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeForwardHostToTun(
        JNIEnv* env, jclass clazz, jobject lock, jint tunFd, jint socketFd, jint ifindex) {
    char packet[MAX_PACKET_SIZE];
    struct Wake* wake = takeWake(env, lock, HOST_TO_TUN);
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
    signalLoops(env, wake);
}

JNIEXPORT void JNICALL Java_org_chromium_arc_hostvpn_ArcHostVpnService_nativeSignalBlockedThreads(
        JNIEnv* env, jclass clazz, jobject lock) {
    signalLoops(env, takeWake(env, lock, SIGNAL));
}
