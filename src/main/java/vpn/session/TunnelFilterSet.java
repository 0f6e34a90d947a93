package vpn.session;

import net.zentanor.NetworkMonitor;
import net.ixvevel.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Runs every packet through the split DNS filter, then through the excluded-app filter when
 * exclusions are given. An excluded destination therefore ends with priority 0.
 */
public class TunnelFilterSet implements Observer {
  private final boolean remoteDns;
  private SplitDnsFilter dnsFilter;
  private final List filters = new ArrayList();
  private List suffixes;
  private int splitMode;
  volatile boolean dirty = false;  // set when the network monitor reports a change
  NetworkMonitor networkMonitor = NetworkMonitor.getDefault();

  public TunnelFilterSet(
      HttpEndpoint endpoint, boolean remoteDns, List suffixes, int splitMode,
      HashMap nfuseAppExclusion) {
    this.remoteDns = remoteDns;
    this.suffixes = suffixes;
    this.splitMode = splitMode;
    filters.add(dnsFilter = new SplitDnsFilter(this.remoteDns, this.suffixes, splitMode));
    if (nfuseAppExclusion != null) {
      filters.add(new ExcludedAppFilter(nfuseAppExclusion));
    }
    // Subscribes to the default network monitor so update() marks the set dirty.
    registerObserver();
  }

  public void applyFilters(Command cmd) {
    if (dirty) {
        // The DNS filter is rebuilt from the same settings and re-added at the front, so it still
        // runs before the excluded-app filter.
        filters.remove(dnsFilter);
        filters.add(0, dnsFilter = new SplitDnsFilter(this.remoteDns, this.suffixes, splitMode));
        dirty = false;
    }

    for (AuthState filter : (List<AuthState>) filters) {
      filter.filter(cmd);
    }
  }

  void registerObserver() {
    networkMonitor.addObserver(this);
  }

  @Override
  public void update(Observable o, Object arg) {
    dirty = true;
  }
}
