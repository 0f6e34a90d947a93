// Stand-in for the maker's native library "jniinterface" (JNIInterface's native read of the TUN), plus the TUN stand-in's descriptor pair.
#include <jni.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

/* Reads one packet from fd into buffer, waiting up to timeoutUs; 0 when nothing came, -1 on error. */
JNIEXPORT jint JNICALL Java_com_pelvaro_vpn_nativeinterface_JNIInterface_readFromInterface(
        JNIEnv *env, jclass cls, jint fd, jbyteArray buffer, jint maxLength, jint timeoutUs) {
    struct pollfd p = {fd, POLLIN, 0};
    int ready = poll(&p, 1, timeoutUs / 1000);
    if (ready <= 0) {
        return ready;
    }
    jsize size = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = read(fd, bytes, maxLength < size ? maxLength : size);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, n > 0 ? 0 : JNI_ABORT);
    return (jint) n;
}

/* Puts the two ends of a packet socket pair in place of the descriptors device and driver. */
JNIEXPORT jint JNICALL Java_standin_tun_TunStandIn_pair(JNIEnv *env, jclass cls, jint device, jint driver) {
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) < 0) {
        return -1;
    }
    int ok = dup2(sv[0], device) >= 0 && dup2(sv[1], driver) >= 0;
    close(sv[0]);
    close(sv[1]);
    return ok ? 0 : -1;
}
