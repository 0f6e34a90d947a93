/*
 * Receives a chain link's output: processed packets through onData, plus status errors and
 * failures.
 */
package net.calnelin;

import java.io.IOException;

import net.ixvevel.RawPacket;

public interface TunnelListener {
    void onError(int status, Throwable error);

    void onFailure(Throwable error);

    void onData(RawPacket packet) throws IOException;
}
