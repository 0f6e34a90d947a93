/*
 * Base for IPv4 packet views: every field accessor reads or writes the shared ByteBuffer at fixed
 * offsets from base, big-endian as ByteBuffer defaults. A packet gets its bytes either from
 * attach, which borrows a pooled ByteBufferItem's buffer and keeps the item for recycle, or from
 * initPacket, which allocates a fresh buffer and writes a minimal header. Subclasses locate their
 * transport header with getHeaderLength and reuse checksum for both the IP header and their own
 * checksums.
 */
package net.ixvevel;

import pool.ByteBufferItem;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class IpPacket extends Command {
    protected ByteBuffer buffer;
    protected ByteBufferItem source = null;
    /**
     * Offset of the IP header inside buffer; initPacket resets it to 0.
     */
    private int base = 0;

    IpPacket()
    {
    }

    public final int getTotalLength()
    {
        return buffer.getShort(base + 2);
    }

    public final int getProtocol()
    {
        return buffer.get(base + 9);
    }

    public int getSourceAddress()
    {
        return buffer.getInt(base + 12);
    }

    public void initPacket(int sourceIP, int destIP, int length, short protocol)
    {
        this.base = 0;
        // The buffer size equals the given total length and starts zero-filled, so unset fields
        // such as the checksum and fragment bits start at 0.
        buffer = ByteBuffer.allocate(length);
        setVersion(4);
        // IHL 5 means a 20-byte header with no options.
        setHeaderLength(5);
        setTotalLength((short)length);
        setTtl(255);
        setProtocol(protocol);
        setSourceAddress(sourceIP);
        setDestination(destIP);
    }

    protected final String toHex(int index, int length, boolean reverseOrder)
    {
        int off = 0;
        char result[] = new char[length * 2];

        if (reverseOrder) {
            // With reverseOrder the walk starts at the last byte and moves backward, so bytes 0A
            // 00 00 01 print as 0100000A.
            index += length - 1;
        }

        for (int i = 0; i < length; i++) {

            int nibble = (byte) ((buffer.get(index) >> 4) & 0x0F);
            // The character '7' plus 10 to 15 gives 'A' to 'F', so nibble 12 prints as C.
            result[off++] = (char) (nibble > 9 ? '7' + nibble : '0' + nibble);

            nibble = (byte) ((buffer.get(index)) & 0x0F);
            result[off++] = (char) (nibble > 9 ? '7' + nibble : '0' + nibble);

            if (reverseOrder) {
                index--;
            } else {
                index++;
            }
        }
        return new String(result);
    }

    public void attach(ByteBufferItem source) {
        this.source = source;
        buffer = source.getBuffer();
    }
    public void setDestination(int address)
    {
        buffer.putInt(base + 16, address);
    }
    public void setFlags(int flags) /* only lower 3 bits are used */
    {
        // Flags live in the top three bits of byte 6, and the low five bits, which belong to the
        // fragment offset, are kept. For example, flags 2 becomes 0x40.
        buffer.put(base + 6, (byte)((flags << 5) | (buffer.get(base + 6) & 0x1F)));
    }
    public void setFragmentOffset(int fragoff) /* 13 bits max */
    {
        // Keeps the three flag bits and replaces the 13-bit offset; larger values are masked down.
        buffer.putShort(base + 6, (short)((fragoff & 0x1fff) | (buffer.getShort(base + 6) & 0xE000)));
    }
    public void setHeaderLength(int len)
    {
        byte v = (byte)(buffer.get(0) & 0xF0);
        buffer.put(base, (byte)(v | (len & 0x0F)));
    }
    public void setChecksum(short checksum) { buffer.putShort(base + 4, checksum); }
    public void setTotalLength(short length) {
        buffer.putShort(base + 2, length);
    }
    public void setVersion(int version)
    {
        byte v = (byte)(buffer.get(base) & 0x0F);
        buffer.put(base, (byte)(v | (version << 4 & 0XF0)));
    }
    public void setProtocol(short protocol)
    {
        buffer.put(base + 9, (byte)protocol);
    }
    public void setSourceAddress(int address)
    {
        buffer.putInt(base + 12, address);
    }
    public void setTtl(int ttl)
    {
        buffer.put(base + 8, (byte)ttl);
    }

    /**
     * Internet checksum. It sums big-endian 16-bit words from sindex up to cindex, skips the
     * checksum word at cindex, and sums the rest up to eindex, padding an odd last byte with zero.
     * It then adds prefix (a pseudo-header sum), folds the carries and complements the result.
     * cindex minus sindex must be even to keep the words aligned.
     */
    protected int checksum(int sindex, int cindex, int eindex, int prefix, boolean update)
    {
        int sum = 0;
        int length = sindex;
        int i = 0;

        /* Calculate the sum of all 16 bit words */
        while (length < cindex) {
            sum += (((int)buffer.get(length++) & 0x000000FF) << 8);
            sum += (((int)buffer.get(length++) & 0x000000FF));
        }

        i = cindex + 2; /* skip checksum word */
        length = eindex - (eindex % 2); /* if odd # of bytes, add last byte later */

        while (length > i) {
            sum += (((int)buffer.get(i++) & 0x000000FF) << 8);
            sum += (((int)buffer.get(i++) & 0x000000FF));
        }

        if (i < eindex) { /* add last byte */
            sum += (((int)buffer.get(i++) & 0x000000FF) << 8);
        }

        sum += prefix;

        /* Add the upper 16 bits into the lower 16 bits, until we have nothing left to add */
        while ((sum & 0xFFFF0000) != 0) {
            // Example: 0x23456 folds to 0x3456 + 0x2 = 0x3458, which complements to 0xCBA7.
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }

        sum = ~sum;
        sum = sum & 0x0000FFFF;
        if (update) {
            // Stored big-endian at cindex, which is an absolute buffer index.
            buffer.put(cindex, (byte)(sum >> 8));
            buffer.put(cindex + 1, (byte)(sum & 0xFF));
        }
        return (int)sum;
    }
    public final int computeIpChecksum(boolean update)
    {
        // Covers only the IP header, with the checksum word at byte 10.
        return this.checksum(base, base + 10, this.getHeaderLength(), 0, update);
    }
    public void writeTo(BufferedOutputStream outputStream, int start, int length) throws IOException {
        // Writes straight from the backing array without flushing.
        outputStream.write(buffer.array(), base + start, length);
    }

    @Override
    public void recycle() {
        // Returns the borrowed buffer item to its pool before recycling this object; source is
        // null if no buffer was ever attached.
        if (this.source != null) {
            this.source.recycle();
        }
        super.recycle();
    }
    public byte[] getBytes() {
        return buffer.array();
    }
    public int getDestination() { return buffer.getInt(base + 16); }
    public String formatDestination(boolean reverseOrder) { return toHex(base + 16, 4, reverseOrder); }
    public int getFlags() { return (buffer.get(base + 6) & 0xE0) >> 5; }
    public int getFragmentOffset() { return buffer.getShort(base + 6) & 0x1FFF; }
    /**
     * IHL counts 32-bit words, so IHL 5 gives 20 bytes.
     */
    public final int getHeaderLength() { return getIhl() << 2; }
    public final int getIhl() { return buffer.get(base) & 0xF; }
    public int getChecksum() { return buffer.getShort(base + 4); }

}
