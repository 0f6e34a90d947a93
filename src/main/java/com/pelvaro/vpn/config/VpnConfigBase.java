package com.pelvaro.vpn.config;

import android.net.ProxyInfo;
import android.util.Pair;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

/**
 * The tunnel configuration the gateway hands out, whichever format it came in.
 */
public abstract class VpnConfigBase {
    /** The tunnel address (IIP); loopback when the gateway gives none. */
    public abstract InetAddress getClientIp();

    public abstract ProxyInfo getProxyInfo();

    /** Intranet ranges as Pair of first and last address (unsigned). */
    public abstract List getIntranetRoutes();

    /** 1 local, 2 remote, 3 both. */
    public abstract int getSplitDnsMode();

    public abstract SplitDns getSplitDns();

    public abstract SplitTunnel getSplitTunnel();

    public abstract List getDnsSuffixList();

    public abstract boolean isTruncateFix();

    public abstract boolean isValid();

    public abstract boolean isSplitTunnelOff();

    public abstract boolean isSplitTunnelOn();

    public abstract boolean isSplitTunnelReverse();

    /** Host names whose addresses go through the tunnel. */
    public List getIntranetHostNames() {
        return Collections.emptyList();
    }

    /** Host names kept out of the tunnel; neither format carries any. */
    public List getExcludedHostNames() {
        return Collections.emptyList();
    }

    public List getIntranetRanges() {
        return Collections.emptyList();
    }

    public Pair getDefaultRoute() {
        return null;
    }

    public Pair getSpoofedIpRange() {
        return null;
    }
}
