/*
 * A pipeline stage that marks each packet as allowed or refused according to the app that sent it.
 * process runs the TunnelFilterSet on the command first, then visits it with DetectorAdapter. The
 * adapter's TCP and UDP handlers consult TcpRouteDetector and UdpRouteDetector, which share one
 * AppUidFilter. Priority 1 is set alongside an "allowed" log and 0 alongside a refusal. reset
 * clears the route caches of both detectors.
 */
package app.detect;

import android.os.Build;

import com.pelvaro.worx.sdk.CtxLog;

import app.pipeline.BufferedPipeline;
import net.zentanor.RouteHelper;
import net.ixvevel.Command;
import net.ixvevel.IcmpPacket;
import net.ixvevel.PacketHandler;
import net.ixvevel.TcpPacket;
import net.ixvevel.UdpPacket;
import vpn.session.TunnelFilterSet;

import java.util.concurrent.ConcurrentHashMap;

public class TrafficDetector extends BufferedPipeline {
    /**
     * Keyed by a UDP packet's getChecksum value and holding its source port. A present key lets
     * later packets handled by handleUdpReply through.
     */
    private final ConcurrentHashMap uidByConnection = new ConcurrentHashMap(8);
    private TcpRouteDetector tcpDetector;
    private UdpRouteDetector udpDetector;
    private final PacketHandler detectorAdapter;
    private final TunnelFilterSet packetFilter;

    private class DetectorAdapter extends PacketHandler {
        /**
         * On SDK levels above 28 the packet passes without any lookup. Otherwise udp6 is read
         * first, and the v4 table only when that returns 0, which UdpRouteDetector gives for a v6
         * table with no matching line. A v6 refusal returns -1 and skips the v4 read. Any result
         * but 1 sets priority 0.
         */
        private void allowUdpOutbound(UdpPacket udpPacket) {
            int i = Build.VERSION.SDK_INT;
            if (i > 28) {
                CtxLog.g("AppDetector", "Allowing UDP from SDK " + i + " : " + udpPacket.formatSourcePort(false) + " to " + udpPacket.formatDestination(true) + ":" + udpPacket.formatDestPort(false));
            } else {
                udpDetector.setConnection(udpPacket.formatDestination(true), udpPacket.formatSourcePort(false), udpPacket.formatDestPort(false));
                int detectOwner = udpDetector.detectOwner("/proc/net/udp6", true);
                if (detectOwner == 0) {
                    detectOwner = udpDetector.detectOwner("/proc/net/udp", false);
                }
                if (detectOwner != 1) {
                    udpPacket.setPriority(0);
                    CtxLog.g("AppDetector", "Packet not allowed");
                    return;
                }
            }
            // Only a packet with flags 1 and fragment offset 0 registers its checksum, which lets
            // handleUdpReply admit later packets carrying the same value.
            if (udpPacket.getFlags() == 1 && udpPacket.getFragmentOffset() == 0) {
                uidByConnection.put(udpPacket.getChecksum(), (int) udpPacket.getSourcePort());
            }
            udpPacket.setPriority(1);
            CtxLog.g("AppDetector", "Packet allowed");
        }

        /**
         * A known checksum admits the packet, and flags 0 also removes the key so it matches no
         * further packets. An unknown key gets priority 0.
         */
        private void handleUdpReply(UdpPacket udpPacket) {
            int checksum = udpPacket.getChecksum();
            if (uidByConnection.get(checksum) != null) {
                if (udpPacket.getFlags() == 0) {
                    uidByConnection.remove(Integer.valueOf(checksum));
                }
                udpPacket.setPriority(1);
                return;
            }
            udpPacket.setPriority(0);
        }

        @Override
        public Command handleIcmp(IcmpPacket icmpPacket) {
            // ICMP gets priority 1 without any owner check.
            icmpPacket.setFlag(1);
            icmpPacket.setPriority(1);
            return icmpPacket;
        }

        @Override
        public Command handleTcp(TcpPacket tcpPacket) {
            tcpPacket.setFlag(2);
            // Packets already at priority 0 and packets to port 53 keep their priority; only the
            // flag is set.
            if (tcpPacket.getPriority() != 0 && tcpPacket.getDestPort() != 53) {
                CtxLog.g("AppDetector", "TCP packet for host " + RouteHelper.longToIp(tcpPacket.getDestination()));
                long timestamp = tcpPacket.getTimestamp();
                String sourcePort = tcpPacket.formatSourcePort(false);
                String destination = tcpPacket.formatDestination(true);
                String destPort = tcpPacket.formatDestPort(false);
                if (timestamp == 0) {
                    CtxLog.Warning("AppDetector", "Not a syn packet");
                    tcpPacket.setPriority(0);
                    return tcpPacket;
                }
                // A cached answer of 1 or 0 is applied directly. On -1, setCachedRoute records
                // this connection, and that must precede detectOwner so the scan knows what to
                // match.
                int cachedResult = tcpDetector.checkCachedRoute(timestamp, sourcePort, destination, destPort);
                if (cachedResult == 1) {
                    tcpPacket.setPriority(1);
                } else if (cachedResult == 0) {
                    tcpPacket.setPriority(0);
                } else {
                    tcpDetector.setCachedRoute(destination, sourcePort, destPort);
                    int i = Build.VERSION.SDK_INT;
                    if (i > 28) {
                        CtxLog.g("AppDetector", "Allowing TCP from SDK " + i + " : " + sourcePort + " to " + destination + ":" + destPort);
                        tcpPacket.setPriority(1);
                    } else {
                        int ownerV6 = tcpDetector.detectOwner("/proc/net/tcp6", true);
                        int ownerV4 = tcpDetector.detectOwner("/proc/net/tcp", false);
                        // Both tables are always read, and a 1 from either one, including the
                        // EACCES fallback, lets the packet through.
                        if (ownerV6 != 1 && ownerV4 != 1) {
                            tcpPacket.setPriority(0);
                        } else {
                            tcpPacket.setPriority(1);
                        }
                    }
                }
            }
            return tcpPacket;
        }

        @Override
        public Command handleUdp(UdpPacket udpPacket) {
            udpPacket.setFlag(1);
            if (udpPacket.getPriority() != 0 && udpPacket.getDestPort() != 53) {
                CtxLog.g("AppDetector", "UDP packet for host: " + RouteHelper.longToIp(udpPacket.getDestination()));
                // A non-zero fragment offset sends the packet down the reply path; offset 0 goes
                // through the owner lookup.
                if (udpPacket.getFragmentOffset() != 0) {
                    handleUdpReply(udpPacket);
                } else {
                    allowUdpOutbound(udpPacket);
                }
            }
            return udpPacket;
        }

        @Override
        public String toString() {
            return "AppDetector Adapter";
        }
    }

    @Override
    protected Command process(Command command, int i) {
        // The filter set sees the command before the adapter does, and the same command object is
        // returned.
        this.packetFilter.applyFilters(command);
        command.accept(this.detectorAdapter);
        return command;
    }

    public void reset() {
        this.udpDetector.clearRoutes();
        this.tcpDetector.clearCache();
    }

    public TrafficDetector(TunnelFilterSet tunnelFilterSet, AppUidFilter appUidFilter) {
        this.tcpDetector = new TcpRouteDetector(appUidFilter);
        this.udpDetector = new UdpRouteDetector(appUidFilter);
        this.packetFilter = tunnelFilterSet;
        this.detectorAdapter = new DetectorAdapter();
    }
}
