/*
 * TCP view over an IPv4 buffer, with tcpStart set from the IP header length on attach. The port
 * accessors work at fixed offsets from tcpStart, and computeChecksum covers the segment plus an
 * IPv4 pseudo-header sum.
 */
package net.ixvevel;

import net.zentanor.RouteHelper;
import pool.ByteBufferItem;

public class TcpPacket extends IpPacket {
    private int tcpStart = 0;
    private int pseudoHeaderSum()
    {
        // Pseudo-header sum: the source and destination addresses at absolute bytes 12 to 19,
        // taken as four 16-bit words, plus the protocol and the segment length.
        return ((buffer.get(12) & 0xFF) << 8 | buffer.get(13) & 0xFF)
                + ((buffer.get(14) & 0xFF) << 8 | buffer.get(15) & 0xFF)
                + ((buffer.get(16) & 0xFF) << 8 | buffer.get(17) & 0xFF)
                + ((buffer.get(18) & 0xFF) << 8 | buffer.get(19) & 0xFF)
                + getProtocol() + getPayloadLength();
    }

    @Override
    public void attach(ByteBufferItem source) {
        super.attach(source);
        tcpStart = super.getHeaderLength();
    }

    public final int computeChecksum(boolean update) {
        // TCP keeps its checksum 16 bytes into its header, and the sum runs to the IP total
        // length.
        return this.checksum(tcpStart, tcpStart + 16, getTotalLength(), pseudoHeaderSum(), update);
    }

    public String formatDestPort(boolean reverseOrder) { return toHex(tcpStart + 2, 2, reverseOrder); }
    public short getDestPort() {
        return buffer.getShort(tcpStart + 2);
    }
    /**
     * Byte 13 of the TCP header holds the control flags.
     */
    public byte getTcpFlags() { return buffer.get(tcpStart + 13); }
    public String formatSourcePort(boolean reverseOrder) { return toHex(tcpStart, 2, reverseOrder); }
    public short getSourcePort() {
        return this.buffer.getShort(this.tcpStart);
    }
    int getPayloadLength() {
        // Segment length with its header included: a total of 60 with a 20-byte IP header gives
        // 40.
        return  getTotalLength() - tcpStart;
    }

    public void setDestPort(short destPort) {
        buffer.putShort(tcpStart + 2, destPort);
    }
    public void setSourcePort(short sourcePort) {
        buffer.putShort(tcpStart, sourcePort);
    }

    @Override
    public Command accept(PacketHandler visitor) {
        return visitor.handleTcp(this);
    }

    public String toString() {
        return "TCP(" + RouteHelper.longToIp(this.getSourceAddress()) + ":" + (this.getSourcePort() & 0xFFFF) +
                "-->" + RouteHelper.longToIp(this.getDestination()) + ":" + (this.getDestPort() & 0xFFFF) +
                ") " + this.getPayloadLength() + " bytes";
    }
}
