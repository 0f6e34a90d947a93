package tap.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects what is known about a tunnel while it is being set up and logs it as one event when
 * the tunnel service reports the outcome.
 */
public final class VpnTunnelEventBuilder {
    private static final VpnTunnelEventBuilder instance = new VpnTunnelEventBuilder();

    private final Map<String, String> properties = new HashMap<>();

    private VpnTunnelEventBuilder() {
    }

    public static VpnTunnelEventBuilder getInstance() {
        return instance;
    }

    public synchronized void reset() {
        properties.clear();
    }

    public synchronized void setCustomerDomain(String domain) {
        properties.put("customer_domain", domain);
    }

    public synchronized void setTunnelStartedBy(String startedBy) {
        properties.put("tunnel_started_by", startedBy);
    }

    public synchronized void setConfigProperties(String configProperties) {
        properties.put("config_properties", configProperties);
    }

    public synchronized void setEnterpriseProperties(Map enterpriseProperties) {
        for (Object key : enterpriseProperties.keySet()) {
            properties.put(String.valueOf(key), String.valueOf(enterpriseProperties.get(key)));
        }
    }

    public synchronized void setTransferLogin(boolean transferLogin) {
        properties.put("transfer_login", String.valueOf(transferLogin));
    }

    /**
     * The tunnel's status entries (result, failure_reason, split_tunnel...) are added to what was
     * collected.
     */
    public synchronized void send(boolean success, Bundle status) {
        Map<String, String> event = new HashMap<>(properties);
        event.put("tunnel_success", String.valueOf(success));
        if (status != null) {
            for (String key : status.keySet()) {
                event.put(key, String.valueOf(status.get(key)));
            }
        }
        AnalyticsManager.INSTANCE.logEvent("vpn_tunnel", event);
    }
}
