package net.calnelin;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Base for every channel ConnectionStack opens. read and write move raw tunnel bytes.
 */
public abstract class TunnelChannel implements Observer {
    public abstract int read(byte[] buffer, int offset, int len) throws IOException;

    public abstract void write(byte[] buffer, int offset, int len) throws IOException;

    public abstract void close() throws IOException;

    public abstract String getTunnelType();

    /**
     * By default never retries. MuxConnection may request a reconnect here but still returns
     * false.
     */
    public boolean shouldRetry(String msg) {
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
