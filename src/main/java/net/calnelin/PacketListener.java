/*
 * Callback pair: one method receives a packet, the other is told of a failure.
 */
package net.calnelin;

import net.ixvevel.RawPacket;

import java.io.IOException;

public interface PacketListener
{
    void onError(Throwable reason);

    void onPacket(RawPacket pkt) throws IOException;
}
