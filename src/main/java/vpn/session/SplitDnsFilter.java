/*
 * Chooses the route of DNS packets by setting their priority: filter dispatches each command to an
 * inner PacketHandler, which acts only on TCP and UDP packets addressed to port 53. TCP queries
 * follow the remoteDns flag alone, while UDP queries are parsed and routed by split mode, record
 * relevance, label count, the suffix list and the VPN service's DNS state. IDs of queries sent
 * both ways go into a static map shared by every instance, read through isPending and released
 * through clearPending.
 */
package vpn.session;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import net.ixvevel.Command;
import net.ixvevel.DnsPacket;
import net.ixvevel.PacketHandler;
import net.ixvevel.TcpPacket;
import net.ixvevel.UdpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SplitDnsFilter extends AuthState {

  private final boolean remoteDns;
  private final List suffixes = new ArrayList();
  private final int splitMode;
  // Use the below map to check if the DNS IDs are pending
  private static final ConcurrentHashMap pendingDnsIds = new ConcurrentHashMap(10);

  private final PacketHandler dnsHandler = new SplitDnsHandler();

  SplitDnsFilter(boolean remoteDns, List suffixes, int splitMode) {
    this.remoteDns = remoteDns;
    // The suffixes are copied, so later changes to the caller's list do not affect this filter.
    this.suffixes.addAll(suffixes);
    this.splitMode = splitMode; // Split DNS mode
  }

  @Override
  void filter(Command cmd) {
    cmd.accept(dnsHandler);
  }

  private class SplitDnsHandler extends PacketHandler {
    private boolean isSingleLabel(String query) {
      return !query.contains(".");
    }

    /**
     * True only when the service instance exists and reports no real DNS server.
     */
    private boolean hasLocalDns() {
      CitrixVpnService vpnService = CitrixVpnService.getInstance();
      return (vpnService != null && vpnService.getRealDnsServer() == null);
    }

    /**
     * Plain case-sensitive endsWith, so suffix corp.example also matches mycorp.example.
     */
    private boolean matchesSuffix(String query) {
      for (String suffix : (List<String>) getSuffixes(SplitDnsFilter.this)) {
        if (query.endsWith(suffix)) {
          return true;
        }
      }
      return false;
    }

    private Command routeOutboundDns(TcpPacket pkt) {
      if (pkt.getDestPort() == 53) {
        if (getRemoteDns(SplitDnsFilter.this)) {
          pkt.setPriority(1);
        } else {
          pkt.setPriority(0);
        }
      }
      return null;
    }

    private Command routeInboundDns(UdpPacket pkt) {
      if (pkt.getDestPort() == 53) {
        // The cast assumes the port-53 UDP packet was built as a DnsPacket, as TunPacketSource
        // does from its DNS pool.
        DnsPacket dns = (DnsPacket) pkt;
        dns.process();
        String query = dns.getName();
        // Branch order decides: in mode 3 with suffix corp.example, a non-relevant query goes both
        // ways, a relevant intranet goes remote as single-label, and a relevant news.example
        // reaches the last branch. Mode 1 always wins, and a mode other than 1, 2 or 3 sends
        // multi-label names off the suffix list local.
        if (getSplitMode(SplitDnsFilter.this) == 1) {
          // SplitDNS Set to local
          CtxLog.Info("SplitDNS", "Tunneling locally as SplitDNS is set to local");
          dns.setPriority(0);
        } else if (!dns.isRelevant()
            && getSplitMode(SplitDnsFilter.this) == 3) {
          // SplitDNS set to both but the packet is not an A record query
          CtxLog.Info("SplitDNS", "Tunneling both as DNS packet is not an A record query and SplitDNS is set to both");
          dns.setPriority(2); // Send local and remote
          markPending(dns.getId());
        } else if (getSplitMode(SplitDnsFilter.this) == 2
            || isSingleLabel(query)
            || matchesSuffix(query)) {
          // SplitDNS Mode is set to remote or is single label or matches a suffix
          CtxLog.Info("SplitDNS", "Tunneling remotely as SplitDNS is set to remote, hostname has no domain, or hostname is on the suffix list");
          dns.setPriority(1);
        } else {
          // In mode 3 the remote route is taken when hasLocalDns is true; every other case here
          // gets priority 0.
          if (getSplitMode(SplitDnsFilter.this) == 3
              && hasLocalDns()) {
            // SplitDNS is set to both, hostname has a domain and matches no suffix
            CtxLog.Info("SplitDNS", "Tunneling remotely as SplitDNS is set to BOTH and there is no local DNS");
            dns.setPriority(1);
          } else {
            CtxLog.Info("SplitDNS",
                "Tunneling locally as SplitDNS is set to both and hostname is not on the suffix list");
            dns.setPriority(0);
          }
        }
      }
      return null;
    }

    @Override
    public Command handleTcp(TcpPacket pkt) {
      return routeOutboundDns(pkt);
    }

    @Override
    public Command handleUdp(UdpPacket pkt) {
      return routeInboundDns(pkt);
    }
  }

  static boolean getRemoteDns(SplitDnsFilter filter) {
    return filter.remoteDns;
  }

  static int getSplitMode(SplitDnsFilter filter) {
    return filter.splitMode;
  }

  static List getSuffixes(SplitDnsFilter filter) {
    return filter.suffixes;
  }

  // If there is a mix-mode splitDNS query mark the same as pending
  static void markPending(Integer dnsId) {
    storePending(dnsId);
  }

  /**
   * isPending checks only whether the key is present, not the stored value 2.
   */
  private static void storePending(Integer dnsId) {
    pendingDnsIds.put(dnsId, 2);
  }

  /**
   * ConcurrentHashMap rejects null keys, so a null ID throws NullPointerException here, in
   * clearPending and in storePending.
   */
  public static boolean isPending(Integer dnsId) {
    return pendingDnsIds.get(dnsId) != null;
  }

  public static void clearPending(Integer dnsId) { pendingDnsIds.remove(dnsId); }
}
