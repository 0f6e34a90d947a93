/*
 * Pool item that carries one ByteBuffer, fixed at construction and returned as is.
 */
package pool;

import java.nio.ByteBuffer;

public class ByteBufferItem extends PoolItem {
    private final ByteBuffer buffer;

    public ByteBufferItem(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
