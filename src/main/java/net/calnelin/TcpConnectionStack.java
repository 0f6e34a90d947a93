/*
 * Opens a TCP flow through an HTTP gateway. The constructor asks the socket factory for a session
 * to the target host and hands it to GatewayConnection. buildHeaders describes the flow:
 * destination IP and port, source port, and, when available, the resolved host name and the owning
 * app's package. toString gives a short label of the flow.
 */
package net.calnelin;

import android.system.OsConstants;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import net.dns.HostResolver;
import net.http.TunnelSocketFactory;
import net.zentanor.RouteHelper;
import vpn.session.HttpEndpoint;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class TcpConnectionStack extends GatewayConnection
{
    private final int destAddress;
    private final String sourcePort;
    private final String destPort;
    private final String host;
    private final String cookie;
    private final String userAgent;

    public TcpConnectionStack(TunnelSocketFactory factory,
                              HttpEndpoint target,
                              int address,
                              String srcPort,
                              String dstPort)
    {
        super(
                factory.createSession(null,
                        target.hostName,
                        target.httpHost,
                        null,
                        false),
                target.httpHost);
        destAddress = address;
        sourcePort = srcPort;
        destPort = dstPort;
        host = target.authority();
        // cookie comes from the target's realm and userAgent from its credentials; both are sent
        // under those header names.
        cookie = target.realm;
        userAgent = target.credentials;
    }

    @Override
    protected Map buildHeaders()
    {
        // A raw HashMap, so header order follows hashing rather than insertion.
        Map headers = new HashMap();
        headers.put("Host", host);
        headers.put("Cookie", cookie);
        headers.put("User-Agent", userAgent);
        headers.put("PRTCL", "TCP");
        headers.put("TunnelType", "nocmp");

        // The formatted destination is used both for CSIP and for the reverse lookup below.
        String ip = RouteHelper.longToIp(destAddress);
        headers.put("CSIP", ip);
        headers.put("PORT", destPort);
        headers.put("SPORT", sourcePort);
        String hostName = HostResolver.resolve(ip);
        // CSHOST is added only when the lookup returns a non-empty name.
        if (hostName != null && !hostName.isEmpty())
        {
            headers.put("CSHOST", hostName);
            CtxLog.b("ConnectionStack-TCP", ip + ":" + hostName);
        }

        CitrixVpnService service = CitrixVpnService.getInstance();
        // If no VPN service instance is running, no APPNAME header is sent.
        if (service != null)
        {
            // Both ports are parsed as decimal here, so a non-numeric port string throws
            // NumberFormatException.
            String appName = service.getPackageNameForConnection(OsConstants.IPPROTO_TCP,
                    Integer.parseInt(sourcePort),
                    destAddress,
                    Integer.parseInt(destPort));
            // An empty package name leaves APPNAME out and skips the log line.
            if (!appName.isEmpty())
            {
                CtxLog.Info("ConnectionStack-TCP",
                        "App [" + appName + "] is opening TCP[" + sourcePort + "] -> [" + ip + ":" + destPort + "]");
                headers.put("APPNAME", appName);
            }
        }
        CtxLog.b("ConnectionStack-TCP", "BackendIP:" + RouteHelper.longToIp(destAddress) + "  BackendPort:" + destPort + "  SPORT:" + sourcePort);

        return headers;
    }

    @Override
    public String toString()
    {
        // The ports are strings, so MessageFormat inserts them as they are, without number
        // grouping.
        final String formatted = MessageFormat.format("TCP[{0} -> {1}:{2}]", sourcePort, RouteHelper.longToIp(destAddress), destPort);
        return formatted;
    }
}
