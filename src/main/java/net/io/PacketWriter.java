package net.io;

import android.content.Context;

import com.pelvaro.worx.sdk.CtxLog;

import net.ixvevel.IpPacket;

/**
 * Packet log of the tunnel: with debug on, each packet read from the interface is traced. recycle
 * returns a written packet to its pool.
 */
public final class PacketWriter {
    private static volatile boolean debug = false;

    private PacketWriter() {
    }

    public static void configureDebug(boolean enabled, Context context) {
        debug = enabled;
    }

    public static void write(IpPacket packet) {
        if (debug) {
            CtxLog.trace("Tun", "app -> gw [" + packet + "]");
        }
    }

    public static void recycle(IpPacket packet) {
        packet.recycle();
    }
}
