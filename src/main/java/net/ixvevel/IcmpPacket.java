/*
 * ICMP view over an IPv4 buffer. icmpStart marks where the ICMP header begins and is recomputed
 * from the IP header length whenever the buffer is attached, initialised or overwritten, so the
 * type, code and checksum offsets follow the header size.
 */
package net.ixvevel;

import net.zentanor.RouteHelper;
import pool.ByteBufferItem;

import java.nio.ByteBuffer;

public class IcmpPacket extends IpPacket {
    private int icmpStart = 0;

    @Override
    public void attach(ByteBufferItem source) {
        super.attach(source);
        icmpStart = super.getHeaderLength();
    }

    public final int computeChecksum(boolean update)
    {
        // The checksum runs from icmpStart to the IP total length, with the checksum word at
        // icmpStart+2 and no pseudo-header prefix.
        return this.checksum(icmpStart, icmpStart + 2, this.getTotalLength(), 0, update);
    }

    public byte getCode()
    {
        return buffer.get(icmpStart + 1);
    }

    public byte getType() {
        return buffer.get(icmpStart);
    }

    public void initIcmp(int sourceIP, int destIP, short len)
    {
        initPacket(sourceIP, destIP, len, (short)1);

        this.icmpStart = super.getHeaderLength();
    }

    public void copyPayloadBytes(ByteBuffer buf, int offset, int length)
    {
        // Copies into the start of the buffer, overwriting the IP header too, so icmpStart is
        // re-read from the copied header length.
        System.arraycopy(buf.array(), buf.arrayOffset() + offset, buffer.array(), 0, length);
        this.icmpStart = super.getHeaderLength();
    }

    @Override
    public Command accept(PacketHandler visitor) {
        return visitor.handleIcmp(this);
    }

    public String toString() {
        return "ICMP(" + RouteHelper.longToIp(getSourceAddress()) +
                ", type:" + getType() + ", code:" + getCode() + "-->" + RouteHelper.longToIp(getDestination()) + ")";
    }
}
