/*
 * Frames packets as blocks with a three-byte header (a type byte, then a big-endian 16-bit payload
 * length) in front of the payload. onPacket prepends such a header and passes the packet
 * downstream. onData appends each incoming chunk to one reused buffer, parses headers as bytes
 * arrive, and repoints the same packet at each complete block for the listener. Offsets and the
 * current header persist across calls, so a block may span several chunks and one chunk may hold
 * several blocks.
 */
package app.compression;

import com.pelvaro.worx.sdk.CtxLog;

import net.ixvevel.RawPacket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

import net.calnelin.ChainLink;

public class GzipBlockChannel extends ChainLink {
    private static final String TAG = "c";
    int payloadLength;
    int writeOffset = 0;
    int readOffset = 0;
    private byte[] buffer = null;
    char headerSize = 3;
    /**
     * Fits the largest 16-bit payload (65535) plus its header, so any one block fits after
     * compaction.
     */
    int bufferCapacity = (65536 + headerSize);
    char gzipOffset = 1;
    /**
     * 14 means no header has been parsed yet for the block at readOffset.
     */
    byte blockType = 14;
    int packetLength = -1;
    byte[] packetData = null;
    private static final Logger logger = Logger.getLogger(GzipBlockChannel.class.getName());

    public GzipBlockChannel(boolean enabled) {
        super(enabled);
        buffer = new byte[bufferCapacity];
    }

    @Override
    public void onError(int sessionId, Throwable error) {
        super.onError(sessionId, error);
        listener.onError(0, error);
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
        downstream.onError(error);
    }

    @Override
    public void onPacket(RawPacket packet) throws IOException {
        try {
            byte[] newPacketData = new byte[(headerSize + packet.getLength())];
            int i = headerSize;
            newPacketData[0] = 1;
            // The header is type 1, then the length's high and low bytes; a 5-byte packet gets 01
            // 00 05.
            newPacketData[1] = (byte) ((packet.getLength() & 65280) >> 8);
            newPacketData[2] = (byte) (packet.getLength() & 255);
            System.arraycopy(packet.getData(), 0, newPacketData, i, packet.getLength());
            packet.setBuffer(newPacketData, 0, newPacketData.length, 3);
            downstream.onPacket(packet);
        } catch (Exception error) {
            listener.onError(0, error);
            downstream.onError(error);
            throw error;
        }
    }

    @Override
    public void onData(RawPacket packet) throws IOException {
        try {
            packetLength = packet.getLength();
            packetData = packet.getData();
            if (packetLength < 0 || packetData == null || packetLength > packetData.length
                    || packetLength > bufferCapacity - (writeOffset - readOffset)) {
                throw new IOException("Block exceeds buffer capacity");
            }
            // Moves the unread bytes to the front so the chunk can be appended; the check above
            // guarantees that they fit.
            if (packetLength + writeOffset > bufferCapacity) {
                System.arraycopy(buffer, readOffset, buffer, 0, writeOffset - readOffset);
                writeOffset -= readOffset;
                readOffset = 0;
            }
            System.arraycopy(packetData, 0, buffer, writeOffset, packetLength);
            while (true) {
                if (packetLength + writeOffset - readOffset <= headerSize) {
                    writeOffset += packetLength;
                    return;
                }
                if (blockType == 14) {
                    blockType = buffer[readOffset];
                    payloadLength = ((buffer[readOffset + 1] & 255) << 8) | (buffer[readOffset + 2] & 255);
                }
                if (packetLength + writeOffset - readOffset < payloadLength + headerSize) {
                    writeOffset += packetLength;
                    return;
                }
                switch (blockType) {
                    case (byte) 0:
                        CtxLog.g(TAG, "Received NS_DTYP_UNKNOWN block\n");
                        // The listener sees a view into the shared buffer, which later onData
                        // calls may overwrite, so it has to use the bytes before returning.
                        packet.setBuffer(buffer, readOffset + headerSize, payloadLength, 3);
                        listener.onData(packet);
                        break;
                    case (byte) 1:
                        CtxLog.g(TAG, "Received NOCMP block\n");
                        packet.setBuffer(buffer, readOffset + headerSize, payloadLength, 3);
                        listener.onData(packet);
                        break;
                    case (byte) 2:
                        CtxLog.g(TAG, "Received GZIP block\n");
                        // Gzip blocks are handed on from gzipOffset, so the two length bytes stay
                        // in front of the payload, giving payloadLength + 2 bytes.
                        packet.setBuffer(buffer, readOffset + gzipOffset, (headerSize + payloadLength) - gzipOffset, 1);
                        listener.onData(packet);
                        break;
                    default:
                        throw new UnsupportedEncodingException();
                }
                blockType = 14;
                // Example: with an empty buffer and the chunk 01 00 02 41 42, this is type 1 with
                // a 2-byte payload. It is dispatched, and since the chunk held exactly that block,
                // both offsets reset to 0.
                if (writeOffset + packetLength - readOffset == headerSize + payloadLength) {
                    readOffset = 0;
                    writeOffset = 0;
                    return;
                }
                // More bytes remain, so this skips past the block and counts the chunk as written.
                // Zeroing packetLength makes the next pass measure only bytes already buffered.
                readOffset = readOffset + (headerSize + payloadLength);
                writeOffset += packetLength;
                packetLength = 0;
            }
        } catch (Exception error) {
            listener.onError(0, error);
            downstream.onError(error);
            throw error;
        }
    }
}
