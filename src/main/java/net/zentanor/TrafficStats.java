/*
 * Process-wide static counters of transmitted and received bytes plus a threshold. The add methods
 * accumulate, and resetCounters zeroes all three.
 */
package net.zentanor;

public abstract class TrafficStats {
    private static long txBytes;
    private static long rxBytes;
    /**
     * Starts at -1 until it is set or reset; resetCounters sets it to 0, not -1.
     */
    private static long threshold = (long) -1;

    public static long getTxBytes() {
        return txBytes;
    }

    public static long getRxBytes() {
        return rxBytes;
    }

    public static long getThreshold() {
        return threshold;
    }

    public static void resetCounters() {
        txBytes = 0L;
        rxBytes = 0L;
        threshold = 0L;
    }

    public static void setThreshold(long j) {
        threshold = j;
    }

    public static void addTxBytes(long j) {
        txBytes += j;
    }

    public static void addRxBytes(long j) {
        rxBytes += j;
    }
}
