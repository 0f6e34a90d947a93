/*
 * Declares one static native method, whose body lives in a native library rather than in Java.
 */
package com.pelvaro.vpn.nativeinterface;

public abstract class JNIInterface {
    public static native int readFromInterface(int fd, byte[] buffer, int maxLength, int timeoutUs);
}
