/*
 * Pipeline stage that rewrites TCP packets by swapping their addresses, so traffic bounces between
 * the client and the local listener on port 3128. Each flow is tracked in PortMap under the
 * client's port. New SYNs create entries, and FIN, RST and final-ACK packets advance or remove
 * them. Packets processed at priority 2 go to a ConnectRequest, which opens the ConnectionStack,
 * records it in the map and sends the packet back.
 */
package app.tcpproxy;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import app.pipeline.BufferedPipeline;

import net.zentanor.RouteHelper;
import net.ixvevel.Command;
import net.ixvevel.TcpPacket;
import net.calnelin.ConnectionStack;

import vpn.session.HttpEndpoint;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;

public class TcpHandler extends BufferedPipeline {

    private static PortMap portMap;
    private HttpEndpoint tunnel;

    static {
        portMap = PortMap.getInstance();
    }

    public TcpHandler(HttpEndpoint tunnel) {
        this.tunnel = tunnel;
    }

    //Handle a packet for a connection that is already in the port map.
    private Command handleEstablished(TcpPacket p, PortMapEntry portMapEntry, short sourcePort, short srcPort, short dstPort) {
        // Flags are tested in the order FIN (0x01), RST (0x04), SYN without ACK (mask 0x12 equal
        // to 0x02), then ACK (0x10). A FIN+ACK therefore only toggles the state and never reaches
        // the final-ACK removal.
        byte tcpFlags = p.getTcpFlags();
        short dstPortPkt = p.getDestPort();
        byte previousState = 0;
        if ((tcpFlags & 0x01) == 0x01) {
            //Handle FIN packet
            byte newState = portMapEntry.toggleState();
            CtxLog.g("TcpHandler", "FIN for SP :"+(sourcePort & 0xffff) +" DP :"+(dstPortPkt & 0xffff)+ " NewState: " + newState);
        } else if ((tcpFlags & 0x04) == 0x04) {
            //Handle RST packet
            //For RST remove ENTRY. No replies.
            CtxLog.g("TcpHandler", "RST for sp :"+(sourcePort & 0xffff)+" DP :"+(dstPortPkt & 0xffff) );
            // The entry is removed, but the packet is still rewritten and returned below.
            portMap.remove(srcPort);
        } else if((tcpFlags & 0x12) == 0x02){
                //Repeated SYN for a connection that is already mapped
                 previousState = portMapEntry.getState();
                 // Entries start as NEW, so a repeated SYN is dropped unless the state is IDLE
                 // (0).
                 if (previousState != PortMapEntry.STATE_IDLE) {
                     CtxLog.g("TcpHandler", "Duplicate SYN FROM SP :" + (sourcePort & 0xffff)+ " PrevState = "+previousState);
                     p.recycle();
                     return null;
                 }
        } else if ((tcpFlags & 0x10) == 0x10) {
            //Final ACK check
            previousState = portMapEntry.getState();
            // CLOSED is reached after two FINs through toggleState, so the ACK after that ends the
            // flow.
            if(previousState == PortMapEntry.STATE_CLOSED) {
                CtxLog.g("TcpHandler", "FINAL ACK removing portmap for sp :" + (srcPort & 0xffff));
                portMap.remove(srcPort);
            }
        }

        // Packets from the listener go back to the client with their source port set to the mapped
        // destination port. All other packets are sent to the listener port.
        if (sourcePort == 3128) {
            redirectTo(p, dstPort);
        } else {
            replyDirect(p);
        }
        return p;
    }

    /**
     * A SYN creates the entry, and an RST is dropped. Any other client packet creates an entry and
     * is sent to the listener, while a listener packet with no flow is dropped.
     */
    private Command handleNewConnection(TcpPacket p, short sourcePort, short srcPort) {
        byte tcpFlags = p.getTcpFlags();
        int srcAddr = p.getSourceAddress();
        int dstAddr = p.getDestination();
        short dp = p.getDestPort();
        //for connection that are not in place
        if ((tcpFlags & 0x12) == 0x02) {
            //new TCP syn packet
            portMap.add(new PortMapEntry(srcAddr, dstAddr, sourcePort, dp, null, true));
            CtxLog.g("TcpHandler", "NEW SYN SP :"+ (sourcePort & 0xffff));
            p.reset();
            p.setFlag(2);
            return p;
        } else if ((tcpFlags & 0x04) == 0x04) {
            //RST packet. Drop
            CtxLog.g("TcpHandler", "NOT IN PORTMAP Dropping :"+ (srcPort & 0xffff));
            p.recycle();
            return null;
        } else {
            //Unknown connection: map it unless the packet comes from the listener port.
            CtxLog.g("TcpHandler", "NOT IN PORTMAP SPORT :"+ (srcPort & 0xffff));
            if (sourcePort != 3128) {
                portMap.add(new PortMapEntry(srcAddr, dstAddr, sourcePort, dp, null, true));
                replyDirect(p);
                return p;
            }
            CtxLog.g("TcpHandler", "From listner NOT IN PORTMAP Dropping");
            p.recycle();
            return null;
        }
    }

    /**
     * At priority 2 the packet is queued as a ConnectRequest, using its own priority as the mode,
     * and nothing is returned yet.
     */
    private Command dispatchTcp(TcpPacket p, int priority) {
        p.reset();
        if (priority == 2) {
            //put for Actual Connect
            submit(new ConnectRequest(p, p.getPriority()));
            return null;
        }
        short sourcePort = p.getSourcePort();
        // For example, a client on port 50000 sends to the listener, and the listener's reply
        // carries source 3128 and destination 50000; both packets look up key 50000.
        short srcPort = (sourcePort == 3128) ?  p.getDestPort() : sourcePort;

        PortMapEntry portMapEntry = portMap.get(srcPort);
        // An entry whose destination port is 0 is handled as a new connection, the same as a
        // missing entry.
        int dstPort = (portMapEntry != null) ? portMapEntry.getDstPort() : 0;
        p.setFlag(1);
        if (dstPort != 0) {
            return handleEstablished(p, portMapEntry, sourcePort, srcPort, (short)dstPort);
        } else {
            return handleNewConnection(p, sourcePort, srcPort);
        }
    }


    private void redirectTo(TcpPacket raw, short port) {
        int tmp = raw.getDestination();
        raw.setDestination(raw.getSourceAddress());
        raw.setSourceAddress(tmp);
        raw.setSourcePort(port);
        raw.computeChecksum(true);

    }

    private void replyDirect(TcpPacket raw) {
        int tmp = raw.getDestination();
        raw.setDestination(raw.getSourceAddress());
        raw.setSourceAddress(tmp);
        short port = 3128;
        raw.setDestPort(port);
        raw.computeChecksum(true);
    }

    @Override
    protected Command process(Command c, int priority) {
        if (c instanceof TcpPacket) {
            return dispatchTcp((TcpPacket) c, priority);
        } else {
            CtxLog.g("TcpHandler", "Not a tcp packet ignoring");
        c.recycle();
            return null;
        }
    }

    @Override
    public void stop() {
        // PortMap is a single shared instance, so this clears the flows of every TcpHandler.
        portMap.clear();
        super.stop();
    }

    class ConnectRequest implements Callable {
        TcpPacket packet;
        int mode;

        ConnectRequest(TcpPacket pkt, int mode) {
            CtxLog.Info("TcpHandler", "Creating TCP connection request: " + pkt);
            this.packet = pkt;
            this.mode = mode;
        }

        /**
         * Returns the VPN service's real DNS server as an int when that server is IPv4. With no
         * service, or with an IPv6 server, the original destination address is returned.
         */
        private int resolveDnsPort(int dstAddr) {
            int retVal = dstAddr;
            CitrixVpnService vpnService = CitrixVpnService.getInstance();
            if (vpnService != null) {
                InetAddress inetDnsAdd = vpnService.getRealDnsServer();
                if (inetDnsAdd instanceof Inet4Address) {
                    dstAddr = RouteHelper.ipv4ToInt(inetDnsAdd.getHostAddress());
                } else {
                    CtxLog.Warning("TcpHandler", "Ignoring, IPv6 TCP DNS not supported");

                }
                retVal = dstAddr;
            }
           return retVal;
        }

        @Override
        public Command call() {

            CtxLog.Info("TcpHandler", "Processing TCP connection request: " + packet);
            short srcPort = packet.getSourcePort();
            short dstPort = packet.getDestPort();
            int dstAddr = packet.getDestination();
            int dp = dstPort & 0xffff;
            // Only flows to port 53 are retargeted to the DNS server.
            int destAddr = ((dp) == 53) ? resolveDnsPort(dstAddr) : dstAddr;
            ConnectionStack.ConnectionType type = null;

            // Mode 0 selects DIRECTTCP; every other mode selects TCP.
            if (0 == mode) {
                type = ConnectionStack.ConnectionType.DIRECTTCP;
            } else if (1 == mode) {
                type = ConnectionStack.ConnectionType.TCP;
            } else {
                type = ConnectionStack.ConnectionType.TCP;
            }

            ConnectionStack connectionStack = ConnectionStack.open(type, tunnel, destAddr,
                    Integer.valueOf(srcPort & 0xffff).toString(),
                    Integer.valueOf(dstPort & 0xffff).toString());

            // On success the entry gets the stack and CONNECTED state, and the packet is sent
            // toward the listener. On failure the entry is removed and the packet recycled.
            if (connectionStack != null) {
                portMap.setConnection(srcPort, connectionStack);
                portMap.setState(srcPort, PortMapEntry.STATE_CONNECTED);
                sendReply(TcpHandler.this, packet);
                CtxLog.g("TcpHandler", "get /cs returns OK for " + (srcPort & 0xffff ));
                packet.setFlag(1);
                return packet;
            } else {
                CtxLog.g("TcpHandler", "get /cs returns null for " + (srcPort & 0xffff ));
                portMap.remove(srcPort);
               packet.recycle();
               return null;
            }

        }
    }

    static HttpEndpoint getTunnel(TcpHandler tcpHandler) {
        return tcpHandler.tunnel;
    }

    static void sendReply(TcpHandler tcpHandler, TcpPacket tcpPacket) {
        tcpHandler.replyDirect(tcpPacket);
    }

    static PortMap getPortMap() {
        return portMap;
    }
}
