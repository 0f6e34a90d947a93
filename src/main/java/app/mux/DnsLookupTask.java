/*
 * Answers one intercepted DNS query by resolving its name through a connection to the gateway and
 * wrapping the result into a DNS reply packet sent back inside the tunnel. call runs lookupDns,
 * which opens, fetches and always closes a DnsConnection and passes the address to
 * buildDnsResponse. The returned packet carries requestId as its flag, and an IOException yields
 * null instead.
 */
package app.mux;

import android.text.TextUtils;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.util.concurrent.Callable;

import net.dns.HostResolver;
import net.zentanor.RouteHelper;
import net.ixvevel.Command;
import net.ixvevel.DnsPacket;
import net.ixvevel.UdpPacket;
import net.http.TunnelSocketFactory;
import net.calnelin.DnsConnection;
import vpn.session.HttpEndpoint;

class DnsLookupTask implements Callable
{
	private DnsPacket dnsRequest;
	private HttpEndpoint gateway;
	private int requestId;

	DnsLookupTask(UdpPacket udpPacket, HttpEndpoint gateway, int requestId)
	{
		// The caller must pass a DnsPacket; any other UdpPacket fails this cast.
		this.dnsRequest = (DnsPacket) udpPacket;
		this.gateway = gateway;
		this.requestId = requestId;
	}

	private DnsPacket lookupDns(HttpEndpoint gateway, String name) throws IOException
	{
		DnsConnection conn = new DnsConnection(new TunnelSocketFactory(), gateway, name);
		try
		{
			conn.connect();
			conn.fetchDns();

			return buildDnsResponse(conn.getResolvedAddress());
		}
		finally
		{
			// Closed on success and on failure alike.
			conn.close();
		}
	}

	private DnsPacket buildDnsResponse(String resolvedIp) throws IOException
	{
		if (TextUtils.isEmpty(resolvedIp)) throw new IOException("DNS response has no IP address");

		CtxLog.Info("Mux", "DNS response, CSIP " + dnsRequest.getName() + ": " + resolvedIp);

		DnsPacket ret = new DnsPacket();
		byte[] response = null;

		// An all-zero IPv4 or IPv6 answer gets no address record; the bytes come from buildQuery
		// on the request instead.
		if ("0.0.0.0".equals(resolvedIp) || "[0000:0000:0000:0000:0000:0000:0000:0000]".equals(resolvedIp))
		{
			response = DnsPacket.buildQuery(this.dnsRequest);
		}
		else
		{
			response = DnsPacket.buildResponse(this.dnsRequest, RouteHelper.resolveAddressBytes(resolvedIp));
			// Recorded before the optional rewrite, so HostResolver sees the unrewritten response.
			HostResolver.recordDnsResponse(response);

			if (this.gateway.settings.isDnsRewriteEnabled())
			{
				response = this.gateway.settings.rewriteDnsResponse(response);
			}
		}

		CitrixVpnService svc = CitrixVpnService.getInstance();

		if (svc == null)
		{
			CtxLog.Info("Mux", "Service has shutdown, skip sending DNS response");
			// With no service there is no internal address to send to, so the lookup counts as
			// failed.
			throw new IOException("Service has shutdown");
		}

		// The request's destination address and port go first and its source port after, so the
		// reply goes from where the query was aimed back to the service's internal address; the
		// int cast keeps the low 32 bits of the long value.
		ret.buildPacket(dnsRequest.getDestination(),
				(int) RouteHelper.ipv4ToLong(svc.getIip().getHostAddress()),
				dnsRequest.getDestPort(),
        		dnsRequest.getSourcePort(),
        		response.length,
				response);

		return ret;
	}

	@Override
	public Command call()
	{
		Command ret = null;

		try
		{
			CtxLog.Info("Mux", "Gateway DNS lookup of " + dnsRequest.getName());
			ret = lookupDns(gateway, dnsRequest.getName());
			ret.setFlag(requestId);
		}
		catch (IOException e)
		{
			// Failure returns null; no error reply is built.
			CtxLog.l("Mux", "IOException while getting DNS " + dnsRequest.getName(), e.getMessage());
		}

		return ret;
	}
}
