package citrix.auth;

import app.util.VpnUtils;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.Dns;

/**
 * DNS resolver that pins a specific hostname to a known IP address,
 * falling back to the system default for all other hostnames.
 */
public final class PinnedDns implements Dns {
    private final String gatewayHost;
    private final InetAddress pinnedAddress;

    /**
     * The pinned IP is resolved once here; a value that does not resolve fails construction.
     */
    PinnedDns(String gatewayHost, String pinnedIp) throws UnknownHostException {
        this.gatewayHost = VpnUtils.getHostName(gatewayHost);
        this.pinnedAddress = InetAddress.getByName(pinnedIp);
    }

    @Override
    public List lookup(String hostname) throws UnknownHostException {
        // Host names compare case-insensitively; all other hosts use system DNS.
        if (StringsKt.equals(hostname, gatewayHost, true)) {
            return CollectionsKt.listOf(pinnedAddress);
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
