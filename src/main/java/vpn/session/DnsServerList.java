/*
 * Keeps a list of the DNS servers of the device's non-VPN networks, as reported by
 * ConnectivityManager, and a cursor into it. refreshDnsServers rebuilds the list only while
 * needsRefresh is set. The flag starts true and is set again by update() when an observed object
 * signals, by getDnsServer when the cursor is unusable, and by nextDnsServer when the cursor
 * passes the last entry. getDnsServer returns the current entry and nextDnsServer moves through
 * the list.
 */
package vpn.session;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.pelvaro.worx.sdk.CtxLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DnsServerList implements Observer {

  private final Context context;
  private final List dnsServers = new ArrayList(2);
  /**
   * Stays -1 until the first rebuild; each rebuild resets it to 0 even when no servers are found.
   */
  private int currentIndex = -1;
  private volatile boolean needsRefresh = true;

  public DnsServerList(Context context) {
    this.context = context;
    dnsServers.clear();
    currentServer();
  }

  /**
   * Returns true only when this call rebuilt the list and it is non-empty. The flag is cleared
   * before the system lookup, so if ConnectivityManager is unavailable the list stays empty until
   * something sets the flag again.
   */
  private synchronized boolean refreshDnsServers() {
    if (!needsRefresh) {
      return false;
    }
    needsRefresh = false;

    dnsServers.clear();
    currentIndex = 0;

    ConnectivityManager conn =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (conn == null) {
      return false;
    }

    CtxLog.Info("RealDnsListUpdater", "Finding all local DNS servers");

    Network[] networks = conn.getAllNetworks();
    for (Network network : networks) {
      NetworkCapabilities capabilities = conn.getNetworkCapabilities(network);
      if (capabilities != null
          && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
          /* exclude VPN networks */ ) {
        LinkProperties lp = conn.getLinkProperties(network);
        if (lp != null) {
          addLinkDnsServers(lp);
        } else {
          CtxLog.Warning(
              "RealDnsListUpdater", "Could not get link properties for underlying active network");
        }
      }
    }
    return !dnsServers.isEmpty();
  }

  private InetAddress currentServer() {
    refreshDnsServers();
    if (!dnsServers.isEmpty() && currentIndex >= 0) {
      return (InetAddress) dnsServers.get(currentIndex);
    }
    CtxLog.Warning("RealDnsListUpdater", "No DNS servers available");
    return null;
  }

  private InetAddress useServerAt(int index) {
    InetAddress server = (InetAddress) dnsServers.get(index);
    Object[] ds =
        new Object[] {
          Integer.valueOf(index),
          server
        };
    CtxLog.o("RealDnsListUpdater", "Will be using DNS server: %1$d -> %2$s for next lookup", ds);
    return server;
  }

  private void addLinkDnsServers(LinkProperties linkProperties) {
    List<InetAddress> servers = linkProperties.getDnsServers();
    for(InetAddress address : servers) {
      final String serverString = address.getHostAddress();
      CtxLog.Info("RealDnsListUpdater", "mobile dns address : " + serverString);
      // Both branches add the address, so IPv4 and other addresses are listed alike in link order;
      // only the log line differs.
      if (!(address instanceof Inet4Address)) {
        dnsServers.add(address);
        CtxLog.Info("RealDnsListUpdater", "DNS is not IPV4: " + serverString);
      } else {
        dnsServers.add(address);
        CtxLog.Info("RealDnsListUpdater", "IPv4 dns address");
      }
    }
  }

  public synchronized InetAddress getDnsServer() {
    if (dnsServers.isEmpty()
        || currentIndex < 0
        || currentIndex >= dnsServers.size()) {
      needsRefresh = true;
      return currentServer();
    }

    return (InetAddress) dnsServers.get(currentIndex);
  }

  public synchronized InetAddress nextDnsServer() {
    boolean wasRefreshed = refreshDnsServers();

    if (dnsServers.isEmpty()) {
      CtxLog.Warning("RealDnsListUpdater", "No DNS servers");
      return null;
    }

    if (wasRefreshed) {
      return useServerAt(currentIndex);
    }

    // With two servers A and B and the cursor at 0, the first call moves to B, the second stays on
    // B and sets the flag, and the third rebuilds, resets to 0 and returns A.
    if (currentIndex < dnsServers.size() - 1) {
      currentIndex++;
    } else {
      needsRefresh = true;
    }

    return useServerAt(currentIndex);
  }

  @Override
  public void update(Observable arg0, Object arg1) {
    needsRefresh = true;
  }
}
