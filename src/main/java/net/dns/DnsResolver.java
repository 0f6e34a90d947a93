package net.dns;

import org.xbill.DNS.SimpleResolver;

import java.net.UnknownHostException;

/**
 * Resolver for local lookups: asks the DNS server of the underlying network directly.
 */
public class DnsResolver extends SimpleResolver {
    public DnsResolver(String serverIp) throws UnknownHostException {
        super(serverIp);
    }
}
