package vpn.config;

import com.pelvaro.vpn.config.SplitTunnel;

import net.zentanor.RouteHelper;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import android.util.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes of the tunnel and the FQDN split tunnel. With FQDN split tunnelling on, the addresses of
 * the included host names are answered to apps as addresses of the spoofed range 172.16.0.0/16
 * (which is routed into the tunnel) and put back to the real ones on the way out; addresses of
 * excluded host names go direct.
 */
public class VpnSettings {
    private static final long SPOOFED_FIRST = RouteHelper.ipv4ToLong("172.16.0.1");
    private static final String SPOOFED_RANGE = "172.16.0.0/16";
    /** Usable addresses of the spoofed range, 172.16.0.1 to 172.16.255.254. */
    private static final int SPOOFED_COUNT = 0xFFFE;

    private final boolean fqdnSplit;
    private final List includedFqdns;
    private final List excludedFqdns;
    private final SplitTunnel splitTunnel;
    private List ranges;
    private final Map<InetAddress, InetAddress> realBySpoofed = new ConcurrentHashMap<>();
    private final Map<InetAddress, InetAddress> spoofedByReal = new ConcurrentHashMap<>();
    private final Map<InetAddress, Boolean> bypassed = new ConcurrentHashMap<>();
    private int nextSpoofed;

    public VpnSettings(boolean fqdnSplit, List includedFqdns, List excludedFqdns, SplitTunnel splitTunnel,
                       List ranges) {
        this.fqdnSplit = fqdnSplit;
        this.includedFqdns = includedFqdns;
        this.excludedFqdns = excludedFqdns;
        this.splitTunnel = splitTunnel;
        this.ranges = ranges;
    }

    public void setExcludedRanges(List ranges) {
        this.ranges = ranges;
    }

    public boolean isSplitTunnelEnabled() {
        return fqdnSplit;
    }

    /** Everything but the gateway. */
    public List computeDefaultRoutes(long gateway) {
        List routes = new ArrayList();
        routes.addAll(RouteHelper.summarizeRange(0L, gateway - 1));
        routes.addAll(RouteHelper.summarizeRange(gateway + 1, 0xFFFFFFFFL));
        return routes;
    }

    /** The intranet ranges less the gateway, and the spoofed range. */
    public List computeIncludedRoutes(long gateway) {
        List routes = new ArrayList();
        for (Object o : ranges) {
            Pair<Long, Long> range = (Pair<Long, Long>) o;
            if (range.first <= gateway && gateway <= range.second) {
                routes.addAll(RouteHelper.summarizeRange(range.first, gateway - 1));
                routes.addAll(RouteHelper.summarizeRange(gateway + 1, range.second));
            } else {
                routes.addAll(RouteHelper.summarizeRange(range.first, range.second));
            }
        }
        routes.add(SPOOFED_RANGE);
        return routes;
    }

    /** Everything but the intranet ranges and the gateway (reverse split tunnel). */
    public List computeExcludedRoutes(long gateway) {
        List routes = new ArrayList();
        long next = 0;
        List<Pair<Long, Long>> cuts = new ArrayList<>(ranges);
        cuts.add(new Pair<>(gateway, gateway));
        cuts.sort((a, b) -> Long.compare(a.first, b.first));
        for (Pair<Long, Long> cut : cuts) {
            if (cut.first > next) {
                routes.addAll(RouteHelper.summarizeRange(next, cut.first - 1));
            }
            next = Math.max(next, cut.second + 1);
        }
        routes.addAll(RouteHelper.summarizeRange(next, 0xFFFFFFFFL));
        return routes;
    }

    public boolean isRewriteEnabled() {
        return fqdnSplit;
    }

    public boolean isAddressSpoofing() {
        return fqdnSplit;
    }

    public boolean isDnsRewriteEnabled() {
        return fqdnSplit;
    }

    public boolean isBypassed(InetAddress address) {
        return bypassed.containsKey(address);
    }

    /** The real address behind a spoofed one; any other address is returned as it is. */
    public InetAddress getRealAddress(InetAddress address) {
        InetAddress real = realBySpoofed.get(address);
        return real != null ? real : address;
    }

    /** The spoofed address an app knows for a real one; any other address is returned as it is. */
    public InetAddress mapAddress(InetAddress address) {
        InetAddress spoofed = spoofedByReal.get(address);
        return spoofed != null ? spoofed : address;
    }

    private static boolean matches(List names, String name) {
        for (Object o : names) {
            String fqdn = ((String) o).toLowerCase();
            if (name.equals(fqdn) || (fqdn.startsWith("*.") && name.endsWith(fqdn.substring(1)))) {
                return true;
            }
        }
        return false;
    }

    private synchronized InetAddress spoof(InetAddress real) {
        InetAddress spoofed = spoofedByReal.get(real);
        if (spoofed == null) {
            spoofed = RouteHelper.longToAddress(SPOOFED_FIRST + nextSpoofed);
            nextSpoofed = (nextSpoofed + 1) % SPOOFED_COUNT;
            InetAddress previous = realBySpoofed.put(spoofed, real);
            if (previous != null) {
                spoofedByReal.remove(previous);
            }
            spoofedByReal.put(real, spoofed);
        }
        return spoofed;
    }

    /**
     * Rewrites the A answers of a DNS response: included names get spoofed addresses, excluded
     * names are marked to go direct. An unreadable response is returned unchanged.
     */
    public byte[] rewriteDnsResponse(byte[] wire) {
        try {
            Message message = new Message(wire);
            String name = message.getQuestion().getName().toString(true).toLowerCase();
            boolean include = matches(includedFqdns, name);
            boolean exclude = matches(excludedFqdns, name);
            if (!include && !exclude) {
                return wire;
            }
            for (Record record : message.getSection(Section.ANSWER)) {
                if (!(record instanceof ARecord)) {
                    continue;
                }
                ARecord a = (ARecord) record;
                if (exclude) {
                    bypassed.put(a.getAddress(), Boolean.TRUE);
                } else {
                    message.removeRecord(a, Section.ANSWER);
                    message.addRecord(new ARecord(a.getName(), a.getDClass(), a.getTTL(), spoof(a.getAddress())),
                            Section.ANSWER);
                }
            }
            return message.toWire();
        } catch (IOException | RuntimeException e) {
            return wire;
        }
    }
}
