/*
 * UDP view over an IPv4 buffer and the base of DnsPacket. udpStart follows the IP header length
 * and is set on attach, or after initUdp and initWithPorts build a fresh packet. Payload copies,
 * the port and length fields and the checksum all work from udpStart, and getPayloadOffset locates
 * the data for callers.
 */
package net.ixvevel;

import net.zentanor.RouteHelper;
import pool.ByteBufferItem;

import java.nio.ByteBuffer;

public class UdpPacket extends IpPacket {
    private int udpStart = 0;
    private int pseudoHeaderSum()
    {
        // Same pseudo-header sum as for TCP, but the length term comes from the UDP length field.
        return ((buffer.get(12) & 0xFF) << 8 | buffer.get(13) & 0xFF)
                + ((buffer.get(14) & 0xFF) << 8 | buffer.get(15) & 0xFF)
                + ((buffer.get(16) & 0xFF) << 8 | buffer.get(17) & 0xFF)
                + ((buffer.get(18) & 0xFF) << 8 | buffer.get(19) & 0xFF)
                + getProtocol() + getLength();

    }

    @Override
    public void attach(ByteBufferItem source)
    {
        super.attach(source);
        this.udpStart = super.getHeaderLength();
    }

    public final int computeChecksum(boolean update)
    {
        // The UDP checksum word sits 6 bytes into its header.
        return this.checksum(udpStart, udpStart + 6, this.getTotalLength(), pseudoHeaderSum(), update);
    }
    public String formatDestPort(boolean reverseOrder) { return toHex(udpStart + 2, 2, reverseOrder); }
    public short getDestPort() {
        return buffer.getShort(udpStart + 2);
    }
    public String formatSourcePort(boolean reverseOrder) { return toHex(udpStart, 2, reverseOrder); }
    public short getSourcePort() {
        return buffer.getShort(udpStart);
    }

    public short getLength() {
        return buffer.getShort(udpStart + 4);
    }
    public int getPayloadOffset() {
        // Later fragments carry no UDP header, so their data starts right after the IP header;
        // otherwise 8 more bytes are skipped, so IHL 5 gives 28.
        return getFragmentOffset() == 0 ? getHeaderLength() + 8 /* udp */ : getHeaderLength();
    }

    public void initUdp(int sourceIP, int destIP, int payloadLength)
    {
        initPacket(sourceIP, destIP, payloadLength + 8 /* UDP header */ + 12 /* IP Pseudo header */, (short)17);
        this.udpStart = super.getHeaderLength(); /* must be called after */
    }

    public void initWithPorts(int srcAddr, int destAddr, int srcPort, int destPort, int payloadLength)
    {
        // A 32-byte payload gives a 60-byte packet and a UDP length of 40.
        int length = payloadLength + 8 /* udp */ + 20 /* ipv4 */;
        initPacket(srcAddr, destAddr, length, (short)17);
        udpStart = super.getHeaderLength(); /* must be called after */
        setDestPort((short) destPort);
        setSourcePort((short)srcPort);
        setLength((short)(payloadLength + 8));
    }

    public void setUdpChecksum(short checksum) { buffer.putShort(udpStart + 6, checksum); }
    public void setPayload(ByteBuffer buffer, int srcOffset, int payloadLength) {
        this.copyPayloadAt(buffer, srcOffset, payloadLength, 8); /* 8 == udp */
    }
    public void copyPayloadAt(ByteBuffer buffer, int src_offset, int length, int at_offset) {
        // The source must be array-backed, since ByteBuffer.array throws otherwise; at_offset is
        // relative to udpStart.
        System.arraycopy(buffer.array(), buffer.arrayOffset() + src_offset, this.buffer.array(), this.udpStart + at_offset, length);
    }
    public void setDestPort(short destPort) {
        buffer.putShort(udpStart + 2, destPort);
    }
    public void setSourcePort(short sourcePort) {
        buffer.putShort(udpStart, sourcePort);
    }
    public void setLength(short length)
    {
        buffer.putShort(udpStart + 4, length);
    }

    @Override
    public Command accept(PacketHandler visitor) {
        return visitor.handleUdp(this);
    }


    public String toString()
    {
        // The byte count is the total length minus the payload offset.
        return "UDP(" + RouteHelper.longToIp(this.getSourceAddress()) + ":" + (this.getSourcePort() & 0xFFFF) +
                "-->" + RouteHelper.longToIp(this.getDestination()) + ":" + (this.getDestPort() & 0xFFFF) +
                ") " + (this.getTotalLength() - this.getPayloadOffset()) + " bytes";
    }
}
