/*
 * Gzip stage of a tunnel chain: onPacket compresses outgoing packets when flag bit 1 is set, and
 * onData decompresses incoming data for listener when bit 2 is set. With bit 2 but not bit 4,
 * incoming frames may span packets and are reassembled in a fixed buffer; with both bits, each
 * packet holds one frame after a 2-byte prefix. Decompressed packets are relabelled kind 3 so a
 * later pass skips them.
 */
package net.calnelin;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.compression.GzipCompressor;
import app.compression.GzipDecompressor;
import net.ixvevel.RawPacket;

public class CompressionHandler extends ChainLink {

    // flag bit 1 compresses outgoing packets, bit 2 decompresses incoming data
    private byte flags;
    private boolean buffered;
    private ByteBuffer buffer;
    private int readOffset;
    private int writeOffset;

    public CompressionHandler(boolean lifecycle, byte flags) {
        super(lifecycle);
        this.flags = flags;
        // Example: flags 3 or 2 give 3 & 6 = 2, so incoming data is buffered; flags 6 gives 6, so
        // each packet is decompressed alone; flags 1 needs no buffer.
        if (6 != (flags & 6)) {
            if ((flags & 2) != 0) {
                buffer = ByteBuffer.wrap(new byte[73731]);
                buffered = true;
            } else {
                buffer = null;
                buffered = false;
            }
        } else {
            buffered = false;
            buffer = null;
        }
    }

    // Incoming data is a stream of frames: a 2-byte length followed by the compressed bytes
    private void bufferInput(RawPacket packet) throws IOException {
        int len = packet.getLength();
        // When the new bytes would run past the end, the unread bytes are first shifted to the
        // front; those bytes plus the new packet must then fit in 73731.
        if (writeOffset + len > 73731) {
            // move the unread bytes to the start of the buffer
            byte[] array = buffer.array();
            int remaining = writeOffset - readOffset;
            System.arraycopy(array, readOffset, array, 0, remaining);
            ((Buffer) buffer).position(remaining);
            readOffset = 0;
            writeOffset = remaining;
        }
        ((Buffer) buffer).position(writeOffset);
        buffer.put(packet.getData(), packet.getOffset(), len);
        writeOffset += len;
        if (writeOffset < 2)
            return;
        while (writeOffset > readOffset) {
            ((Buffer) buffer).position(readOffset);
            // The frame length is a big-endian unsigned 16-bit value. Example: writeOffset 10,
            // readOffset 0, length 5: 10 >= 0+5+2, so bytes 2..6 are decompressed and readOffset
            // becomes 7, and the next pass waits for more bytes.
            int dataLen = buffer.getChar() & 0xffff;
            if (writeOffset < readOffset + dataLen + 2)
                return;
            readOffset += 2;
            byte[] input = GzipDecompressor.decompress(buffer.array(), readOffset, dataLen);
            readOffset += dataLen;
            // A frame that fails to decompress is dropped, and the remaining bytes wait for the
            // next packet.
            if (input == null)
                return;
            packet.setBuffer(input, 0, input.length, 3);
            listener.onData(packet);
        }
        // Once every buffered byte is consumed the offsets rewind, so later packets start at the
        // front again.
        if (writeOffset == readOffset) {
            writeOffset = 0;
            readOffset = 0;
            ((Buffer) buffer).position(0);
        }
    }

    @Override
    public void onPacket(RawPacket packet) throws IOException {
        if ((flags & 1) != 0) {
            byte[] payload = GzipCompressor.compressPrefix(packet.getData(), packet.getLength());
            // A failed compression throws rather than sending the packet uncompressed.
            if (payload == null)
                throw new IOException("Failed to compress data");
            packet.setBuffer(payload, 0, payload.length, 1);
        }
        downstream.onPacket(packet);
    }

    @Override
    public void onData(RawPacket packet) throws IOException {
        // Packets already marked kind 3 were decompressed earlier and pass straight to listener.
        if ((flags & 2) != 0 && packet.getKind() != 3) {
            if (!buffered) {
                // Unbuffered mode skips the 2-byte prefix and silently drops the packet if
                // decompression fails.
                byte[] input = GzipDecompressor.decompress(packet.getData(), packet.getOffset() + 2, packet.getLength() - 2);
                if (input == null)
                    return;
                packet.setBuffer(input, 0, input.length, 3);
                listener.onData(packet);
            } else {
                bufferInput(packet);
            }
        } else {
            listener.onData(packet);
        }
    }
}
