package net.ixvevel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class holding a slice of a raw packet buffer that can be written
 * to an output stream.
 */

public class RawPacket extends Command {
    private byte[] data = null;
    private int offset = 0;
    private int length = 0;
    private int kind = 3;
    public byte[] getData() {
        return this.data;
    }
    public int getLength() {
        return length;
    }
    public int getOffset() {
        return offset;
    }

    public int getKind() {
        return kind;
    }

    public void setBuffer(byte[] buffer, int pktOffset, int length, int kind) {
        this.data = buffer;
        this.offset = pktOffset;
        this.length = length;
        this.kind = kind;
    }

    public void writeTo(OutputStream output) throws IOException {
        output.write(this.data, this.offset, this.length);
        output.flush();
    }
}
