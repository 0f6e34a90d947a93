package com.pelvaro.vpn.config;

import android.net.ProxyInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.worx.sdk.CtxLog;

import net.zentanor.RouteHelper;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BinaryVpnConfig extends VpnConfigBase {

    private static final String TAG = "j";
    protected String serverName;
    private String proxy;
    private String proxyExclusions;
    private String serverBuildVersion;
    private String serverDescription;
    private String dnsSuffixes;
    private String dnsDomains;
    private String dnsSuffixList;
    private String intranetDomains;
    private String intranetAppNames;
    private String proxyAutoConfig;
    private String placeholder;
    protected List optionCodes = new ArrayList();
    private ArrayList routeRanges;
    private boolean valid = false;
    private List intranetAddresses;
    private long clientIpLong;
    private ProxyInfo proxyInfo;
    protected ByteBuffer buffer;


    public BinaryVpnConfig(byte[] config, String clientIp) {
        if(!TextUtils.isEmpty(clientIp)){
            clientIpLong = RouteHelper.ipv4ToLong(clientIp);
        }
        if (config != null && config.length > 0) {
            buffer = ByteBuffer.wrap(config);

            if (buffer.get(0) != 0) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }
        }
    }

    private int getForceTimeoutFallback() {
        return buffer.getShort(34);
    }

    /**
     * Get intranet application names, separated by semicolons.
     */
    public String getIntranetAppNames()
    {
        return intranetAppNames;
    }

    /**
     * Get intranet domains, separated by semicolons.
     */
    public String getIntranetDomains()
    {
        return intranetDomains;
    }

    public String getDnsSuffixes()
    {
        return dnsSuffixes;
    }

    public String getDnsDomains()
    {
        return dnsDomains;
    }

    public int getMajorVersion() {
        return buffer.getShort(0);
    }

    public int getMinorVersion() {
        return buffer.getShort(2);
    }

    @Override
    public ArrayList getIntranetRoutes() {
        return routeRanges;
    }

    public String getServerBuildVersion()
    {
        return serverBuildVersion;
	}

    public String getServerDescription()
    {
        return serverDescription;
	}

    public int getFlags()
    {
        return buffer.getInt(4);
	}

    public boolean parse() {
        int codeIndex = 39, idx;
        try {
            int code = buffer.getShort(codeIndex);
            while (code != 0) {
                optionCodes.add(code);

                codeIndex += 2;
                code = buffer.getShort(codeIndex);
            }

            codeIndex += 2;
            buffer.position(codeIndex);

            byte[] aRemains = new byte[buffer.capacity() - codeIndex];
            buffer.get(aRemains, 0, buffer.capacity() - codeIndex);

            String remainsStr = new String(aRemains, StandardCharsets.US_ASCII);
            String[] remains = remainsStr.split("\u0000", 8);
            if (remains.length >= 7) {
                idx = codeIndex;
                serverName = remains[0];
                idx += serverName.length() + 1;
                proxy = remains[1];
                idx += proxy.length() + 1;
                proxyExclusions = remains[2];
                idx +=  proxyExclusions.length() + 1;
                parseProxy(proxy, proxyExclusions);

                serverBuildVersion = remains[3];
                idx +=  serverBuildVersion.length() + 1;
                serverDescription = remains[4];
                idx += serverDescription.length() + 1;
                dnsSuffixes = remains[5];
                idx += dnsSuffixes.length() + 1;
                dnsDomains = remains[6];
                idx += dnsDomains.length() + 1;

                idx = parseRoutes(idx);
            } else {
                return false;
            }

            buffer.position(idx);
            byte[] remainsArray = new byte[buffer.capacity() - idx];
            buffer.get(remainsArray, 0, buffer.capacity() - idx);

            String remainStr = new String(remainsArray, StandardCharsets.US_ASCII);
            String[] remainVar = remainStr.split("\u0000", -1);  // keep trailing empty strings

            StringBuilder builder = new StringBuilder();
            int intranetNum = buffer.getShort(26);

            int remainStrIdx = 0;
            while (intranetNum != 0) {
                idx += remainVar[remainStrIdx].length() + 1;
                builder.append(remainVar[remainStrIdx++]).append(";");
                intranetNum--;
            }

            intranetDomains = builder.toString();

            builder = new StringBuilder();
            int publicDnsNum = buffer.getShort(28);

            while (publicDnsNum != 0) {
                idx += remainVar[remainStrIdx].length() + 1;
                builder.append(remainVar[remainStrIdx++]).append(";");
                publicDnsNum--;
            }
            dnsSuffixList = builder.toString();

            proxyAutoConfig = "";
            if(remainStrIdx < remainVar.length){
                idx += remainVar[remainStrIdx].length() + 1;
                proxyAutoConfig = remainVar[remainStrIdx++];
            }


            builder = new StringBuilder();
            intranetNum = buffer.getShort(30);

        while( intranetNum != 0 ) {
            if ((buffer.get(idx) & 3) != 0) {
                // the first character of a flagged entry is dropped
                idx += remainVar[remainStrIdx].length() + 1;
                builder.append(remainVar[remainStrIdx++].substring(1)).append(";");
            }
            else {
                idx += remainVar[remainStrIdx++].length() + 1;
            }
            intranetNum--;
        }
        intranetAppNames = builder.toString();

        placeholder = "";

            valid = validate();
        } catch (ArrayIndexOutOfBoundsException e) {
            CtxLog.Error(TAG, "Alien config, ArrayIndexOutOfBoundsException" + e.getMessage());
        } catch (Exception e) {
            CtxLog.Error(TAG, "Alien config, Exception: " + e.getMessage());
        }

        return valid;
    }

    // get client's ipv4 address
    @Override
    public InetAddress getClientIp() {
        byte[] address = new byte[4];
        address[0] = buffer.get(16);
        address[1] = buffer.get(17);
        address[2] = buffer.get(18);
        address[3] = buffer.get(19);
        InetAddress clientIp = InetAddress.getLoopbackAddress();
        try {
            clientIp = InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            CtxLog.Error(TAG, "Shouldn't happen. Can't resolve client IIP: " + e.getMessage());
        }

        return clientIp;
    }

    @Override
    public ProxyInfo getProxyInfo() {
        return proxyInfo;
    }

    // DNS Related
    @Override
    public int getSplitDnsMode() {
        return buffer.get(23);
    }

    @Override
    public SplitDns getSplitDns(){
        switch (getSplitDnsMode()){
            case 1:
                return SplitDns.LOCAL;
            case 2:
                return SplitDns.REMOTE;
            case 3:default:
                return SplitDns.BOTH;
        }
    }

    @Override
    public SplitTunnel getSplitTunnel(){
        if(isSplitTunnelOn()){
            return SplitTunnel.ON;
        }
        if(isSplitTunnelOff()){
            return SplitTunnel.OFF;
        }
        if(isSplitTunnelReverse()){
            return SplitTunnel.REVERSE;
        }
        return SplitTunnel.UNKNOWN;
    }

    @Override
    public List getIntranetRanges() {
        return Collections.emptyList();
    }

    @Override
    public Pair getDefaultRoute() {
        return null;
    }

    @Override
    public List getDnsSuffixList() {
        List suffixList = new ArrayList();
        if(!TextUtils.isEmpty(dnsSuffixList)){
            suffixList = Arrays.asList(dnsSuffixList.split(";"));
        }
        return suffixList;
    }

    @Override
    public boolean isTruncateFix() {
        return (getFlags() & 0x80) == 0;
    }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public boolean isSplitTunnelOff() {
        return (getFlags() & 0x20000) != 0;
    }

    @Override
    public boolean isSplitTunnelOn() {
        return (getFlags() & 0x10000) != 0;
    }

    @Override
    public boolean isSplitTunnelReverse() {
        return  (getFlags() & 0x40000) != 0;
    }

    private boolean validate() {
        // if split tunnel is on, configs must has at least one intranet app
        boolean valid = true;
        if ( isSplitTunnelOn() && getIntranetRoutes().isEmpty()) {
            CtxLog.Error(TAG, "Split tunnel is On and no intranet app configured.");
            valid = false;
        }

        // only logged, does not make the config invalid
        if( ( getSplitDnsMode() == 3 )  && ( getDnsSuffixList().isEmpty() ) ) {
            CtxLog.Error(TAG, "Split DNS is Both and no DNS suffix configured.");
        }

        return valid;
    }

    private int parseRoutes( int idx ){

        int intranetRoutes = buffer.getShort(24);

        intranetAddresses = new ArrayList();
        this.routeRanges = new ArrayList();
        buffer.position(idx);

        while (intranetRoutes != 0) {
            int start = buffer.getInt(idx + 4);
            int end = buffer.getInt(idx + 8);
            long unsignedStart = RouteHelper.unsignedInt(start);
            long unsignedEnd = RouteHelper.unsignedInt(end);
            this.routeRanges.add(new Pair(unsignedStart, unsignedEnd));
            // leave the client's own address out of the range

            if (clientIpLong != 0 && (unsignedStart <= clientIpLong && clientIpLong <= unsignedEnd )) {
                intranetAddresses.addAll(RouteHelper.summarizeRange(unsignedStart, clientIpLong - 1));
                intranetAddresses.addAll(RouteHelper.summarizeRange(clientIpLong + 1, unsignedEnd));
            }
            else {
                intranetAddresses.addAll(RouteHelper.summarizeRange(unsignedStart, unsignedEnd));
            }
            idx += 20;
            intranetRoutes--;
        }

        return idx;
    }

    public String getProxyAutoConfig(){ return proxyAutoConfig; }

    public int getCleanupFlags() {
        return buffer.getInt(8);
    }

    public int getClientIdleTimeout() {
        return buffer.getShort(20);
    }

    public int getClientIdleTimeoutWarning() {
        return buffer.get(22);
    }

    private String getTraceLevelName(){
        String level = "Disabled";

        int flags = getFlags();
        if ( ((flags & 2) != 0) || (flags & 0xF00000) != 0) {

            if ((flags & 2) != 0)
                level = "Debug";
            else if ((flags & 0x200000) != 0)
                level = "Stats";
            else if ((flags & 0x400000) != 0)
                level = "Events";
        }
        return level;
    }

    @Override
    public String toString()
    {
        return  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "\n<Configuration>" +
                buildGeneralXml() +
                buildTimeoutXml() +
                buildCleanupXml() +
                buildDnsXml() +
                buildSplitTunnelXml() +
                buildIntranetXml() +
                "\n</Configuration>";
    }

    private String buildTimeoutXml() {
        return "\n\t<Timeout>" +
                "\n\t\t<ClientIdleTimeout>" + getClientIdleTimeout() + "</ClientIdleTimeout>" +
                "\n\t\t<ClientIdleTimeoutWarning>" + getClientIdleTimeoutWarning() + "</ClientIdleTimeoutWarning>" +
                "\n\t\t<ForceTimeout>" + getForceTimeout() + "</ForceTimeout>" +
                "\n\t\t<ForceTimeoutWarning>" + getForceTimeoutWarning() + "</ForceTimeoutWarning>" + "\n\t</Timeout>";
    }

    private String buildGeneralXml() {
        return "\n\t<General>" +
                "\n\t\t<MajorVersion>" + getMajorVersion() + "</MajorVersion>" +
                "\n\t\t<MinorVersion>" + getMinorVersion() + "</MinorVersion>" +
                "\n\t\t<ServerBuildVersion>" + getServerBuildVersion() + "</ServerBuildVersion>" +
                "\n\t\t<ClientIntranetIp>" + getClientIp() + "</ClientIntranetIp>" +
                "\n\t\t<TraceLevel>" + getTraceLevelName() + "</TraceLevel>" +
                "\n\t</General>";
    }

    private String buildCleanupXml() {
        StringBuilder builder = new StringBuilder();
        int cleanupFlags = getCleanupFlags();
        builder.append("\n\t<CleanupOptions>");
        builder.append("\n\t\t<CleanupNone value=\"").append(cleanupFlags == 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupAll value=\"").append((cleanupFlags & 0xFFFFFFE) != 0).append("\"").append("/>");

        builder.append("\n\t\t<CleanupPrompt value=\"").append((cleanupFlags & 1) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupAddressbar value=\"").append((cleanupFlags & 4) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupAppData value=\"").append((cleanupFlags & 0x40) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupAppWin value=\"").append((cleanupFlags & 0x20) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupAutoComp value=\"").append((cleanupFlags & 0x100) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupCookie value=\"").append((cleanupFlags & 2) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupCache value=\"").append((cleanupFlags & 0x200) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupSSLClientCA value=\"").append((cleanupFlags & 0x80) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupFSWin value=\"").append((cleanupFlags & 0x10) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupPlugin value=\"").append((cleanupFlags & 8) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupBasic value=\"").append((cleanupFlags & 0x10000000) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupCustomize value=\"").append((cleanupFlags & 0x20000000) != 0).append("\"").append("/>");
        builder.append("\n\t\t<CleanupComplete value=\"").append((cleanupFlags & 0x40000000) != 0).append("\"").append("/>");
        builder.append("\n\t</CleanupOptions>");
        return builder.toString();
    }

    private String buildDnsXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n\t<DNS>");
        builder.append("\n\t\t<SplitDNS>").append(getSplitDns()).append("</SplitDNS>");
        builder.append("\n\t\t<TruncateFixFlag>").append(isTruncateFix()).append("</TruncateFixFlag>");
        builder.append("\n\t\t<DNSSuffixList>");
        List dnslist = getDnsSuffixList();
        for (String dnssuffix : (List<String>) dnslist) {
            builder.append("\n\t\t\t<DNSSuffix>").append(dnssuffix).append("</DNSSuffix>");
        }

        builder.append("\n\t\t</DNSSuffixList>");
        builder.append("\n\t</DNS>");
        return builder.toString();
    }

    private String buildIntranetXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n\t<IntranetOptions>");
        builder.append("\n\t\t<IntranetDomains>").append(getIntranetDomains()).append("</IntranetDomains>");

        List intranetRoutes = getIntranetRoutes();

        builder.append("\n\t\t<IntranetRoutes>");

        if (intranetRoutes != null) {
            for (Pair route : (List<Pair>)intranetRoutes) {
                builder.append("\n\t\t\t<Route>")
                        .append(RouteHelper.longToIp((Long) route.first) )
                        .append("-").append(RouteHelper.longToIp((Long) route.second))
                        .append("</Route>");
            }
        }

        builder.append("\n\t\t</IntranetRoutes>");
        builder.append("\n\t</IntranetOptions>");


        return builder.toString();
    }

    private String buildSplitTunnelXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n\t<SplitTunnel>");

        builder.append("\n\t\t<State>").append(getSplitTunnel()).append("</State>");
        builder.append("\n\t\t<IntranetAppNames>").append(getIntranetAppNames()).append("</IntranetAppNames>");
        builder.append("\n\t\t<Flags>");
        int flags = getFlags();
        builder.append("\n\t\t\t<KillConnectionsWhenSplitTunnelOFF value=\"").append((flags & 0x80000) != 0).append("\"/>");
        builder.append("\n\t\t\t<SpoofLocalIP value=\"").append((flags & 0x8000) != 0).append("\"/>");
        builder.append("\n\t\t\t<EnableLANAccess value=\"").append((flags & 0x10000000) != 0).append("\"/>");
        builder.append("\n\t\t\t<AllowRFC1918 value=\"").append((flags & 0x20000000) != 0).append("\"/>");
        builder.append("\n\t\t\t<PrecedenceLocal value=\"").append((flags & 0x40000000) != 0).append("\"/>");

        builder.append("\n\t\t</Flags>");
        builder.append("\n\t</SplitTunnel>");

        return builder.toString();
    }

    private void parseProxy(String proxy, String proxyExclusion) {
        this.proxyInfo = null;
        if( !TextUtils.isEmpty(proxy) ){
            if( proxy.contains("://") ){
                handlePacUrl(proxy);
            }else {
                parseDirectProxy(proxy, proxyExclusion);
            }
        }
    }

    private void parseDirectProxy(String proxy, String proxyExclusion) {
        String[] proxyTemp = proxy.split("[,;]")[0].split(":");
        if (proxyTemp.length < 2) {
            CtxLog.Error(TAG, "Invalid proxy information: " + proxy);
            return;
        }
        String[] proxyExclusions = proxyExclusion.split("[,;]");
        for (int i = 0; i < proxyExclusions.length; i++) {
            proxyExclusions[i] = proxyExclusions[i].trim();
        }
        List exclusions = new ArrayList(Arrays.asList(proxyExclusions));
        exclusions.add(RouteHelper.longToIp(clientIpLong));
        this.proxyInfo = ProxyInfo.buildDirectProxy(proxyTemp[0], Integer.parseInt(proxyTemp[1]), exclusions);
    }

    private void handlePacUrl(String proxyPacUrl) {
        try {
            new URI(proxyPacUrl).parseServerAuthority();
            CtxLog.Warning(TAG, "Proxy PAC URL configured. Ignoring proxy, we do not support it yet.");
        } catch (URISyntaxException e) {
            CtxLog.Error(TAG, "Illegal URI for proxy PAC file: " + proxyPacUrl + ", ignoring error");
        }
    }

    public String getProxy() {
        return proxy;
    }

    public String getProxyExclusions() {
        return proxyExclusions;
    }

    public int getForceTimeout() {
        int ft = buffer.get(32);
        if (ft < 0){
            ft = getForceTimeoutFallback();
        }
        return ft;
    }

    public int getForceTimeoutWarning() {
        return buffer.get(33);
    }
}
