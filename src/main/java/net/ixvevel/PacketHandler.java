/*
 * Visitor base for packet commands: only handleUdp must be overridden, and the other handlers
 * return the command unchanged.
 */
package net.ixvevel;

public abstract class PacketHandler
{
    public Command handleIcmp(IcmpPacket command)
    {
        return command;
    }
    public abstract Command handleUdp(UdpPacket command);

    public Command handleTcp(TcpPacket command) {
        return command;
    }
    public Command handleFinishable(FinishablePacket command) { return command; }
}
