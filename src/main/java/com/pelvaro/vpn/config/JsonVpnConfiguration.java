/*
 * Holds a gateway's VPN configuration as a Gson-mapped object tree and answers tunnel, DNS and
 * proxy queries from it. JSON text goes through parseConfig, which checks syntax, maps the text
 * onto InternalConfig, builds the proxy, restores the IPv4 client address, collects hostname rules
 * and validates; any exception there marks the configuration invalid. A parsed BinaryVpnConfig is
 * instead copied field by field into the same tree and serialized to JSON, which toString returns.
 * On both paths the JSON text holds the IPv4 client address with its bytes reversed relative to
 * the in-memory value.
 */
package com.pelvaro.vpn.config;

import android.net.ProxyInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.worx.sdk.CtxLog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import net.zentanor.RouteHelper;

import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class JsonVpnConfiguration extends VpnConfigBase {
	private static final String logTag = JsonVpnConfiguration.class.getSimpleName();


	//Config parsing and fields
	private static class InternalConfig {
		/**
		 * Root of the JSON document; each field maps to the top-level key in its annotation, and
		 * only the Proxy and Tunnel sections are read back within this class.
		 */
		@SerializedName("Version")
		Integer version;

		@SerializedName("AlwaysON")
		AlwaysOn alwaysOn;

		@SerializedName("Client-Cleanup")
		ClientCleanupOptions clientCleanup;

		@SerializedName("Client-Config")
		ClientConfig clientConfig;

		@SerializedName("EPA")
		Epa epa;

		@SerializedName("Proxy")
		NsProxy proxy;

		@SerializedName("Username")
		String userName;

		@SerializedName("Tunnel")
		TunnelConfig tunnelConfig;
	}

	/**
	 * Field initializers here and in the classes below act as defaults: Gson creates each object
	 * through its no-argument constructor, so a key absent from the JSON keeps the initializer's
	 * value, e.g. Kill-Connection stays true.
	 */
	private static class TunnelConfig {
		/**
		 * Gson reads and writes InetAddress fields as address text; this one is held byte-reversed
		 * in that text, see reverseIpv4Iip.
		 */
		@SerializedName("IPv4-IIP")
		InetAddress ipV4Iip;

		@SerializedName("IPv4-IIP-Prefix")
		Integer ipV4Prefix;

		@SerializedName("IPv6-IIP")
		InetAddress ipV6Iip;

		@SerializedName("IPv6-IIP-Prefix")
		Integer ipV6Prefix;

		@SerializedName("Split-DNS")
		SplitDns splitDns;

		@SerializedName("Split-Tunnel")
		SplitTunnel splitTunnel;

		/**
		 * Rules whose Type is "Hostname" feed getIntranetHostNames; every other rule is read as an
		 * IPv4 start/stop range by getIntranetRoutes.
		 */
		@SerializedName("Tunnel-Rules")
		List<TunnelRule> tunnelRules;

		@SerializedName("Kill-Connection")
		Boolean killConnection = true;

		@SerializedName("DNS-Truncate-Fix")
		Boolean dnsTruncateFix = false;

		@SerializedName("Intranet-DNS-Suffix")
		String intranetDnsSuffix;

		@SerializedName("DNS-Suffix-List")
		List<String> dnsSuffixList;

		@SerializedName("FQDN-SpoofedIP")
		FqdnSpoofedIp fqdnSpoofedIp;

		@SerializedName("Capture-Private-IP-Range")
		Boolean capturePrivateIpRange = false;
	}

	private static class NsProxy {
		/**
		 * When non-empty this takes precedence over Proxy-Server and no ProxyInfo is built.
		 */
		@SerializedName("Auto-Proxy")
		String autoProxy;

		@SerializedName("Local-Proxy-Bypass")
		Boolean localProxyBypass = false;

		/**
		 * A ',' or ';' separated list whose first host:port entry becomes the proxy; see
		 * applyProxyServer.
		 */
		@SerializedName("Proxy-Server")
		String proxyServer;

		@SerializedName("Proxy-Exception")
		String proxyException;
	}

	private static class TunnelRule {
		@SerializedName("Type")
		String type;

		@SerializedName("Protocol")
		String protocol;

		@SerializedName("Start")
		InetAddress start;

		@SerializedName("Stop")
		InetAddress stop;

		@SerializedName("Hostnames")
		List<String> hostNames;
	}

	private static class ClientConfig {
		@SerializedName("Local-LAN-Access")
		Boolean localLanAccess = false;

		@SerializedName("Allow-Logging")
		Boolean allowLogging = true;

		@SerializedName("Login-Script")
		String loginScript;

		@SerializedName("Logout-Script")
		String logoutScript;

		@SerializedName("App-Home")
		String appHome;

		@SerializedName("No-Homepage")
		String noHomepage;

		@SerializedName("Receiver-Icon-Decoupling")
		Boolean receiverIconDecoupling = true;

		@SerializedName("Restart-NLA")
		Boolean restartNla = false;

		@SerializedName("Restart-Adapter")
		Boolean restartAdapter = false;

		@SerializedName("Forced-Timeout")
		Integer forcedTimeout = 0;

		@SerializedName("Forced-Timeout-Warning")
		Integer forcedTimeoutWarning = 0;

		@SerializedName("Client-Idle-Timeout")
		Integer clientIdleTimeout = 0;

		@SerializedName("Client-Idle-Timeout-Warning")
		Integer clientIdleTimeoutWarning = 0;

		@SerializedName("Windows-Auto-Logon")
		Boolean windowsAutoLogon = false;
	}

	private static class ClientCleanupOptions {
		@SerializedName("Show-Prompt")
		Boolean showPrompt = false;

		@SerializedName("Address-Bar")
		Boolean addressBar = false;

		@SerializedName("Cookies")
		Boolean cookies = false;

		@SerializedName("History")
		Boolean history = false;

		@SerializedName("Close-App-Window")
		Boolean closeAppWindow = false;

		@SerializedName("App-Data")
		Boolean appData = false;

		@SerializedName("Client-Cert")
		Boolean clientCert = false;

		@SerializedName("Auto-Complete")
		Boolean autoComplete = false;

		@SerializedName("Cache")
		Boolean cache = false;
	}

	private static class AlwaysOn {
		@SerializedName("Client-Control")
		Boolean clientControl;

		@SerializedName("Location-Detection")
		Boolean locationDetection;

		@SerializedName("Network-Access")
		Boolean networkAccess;
	}

	private static class Epa {
		@SerializedName("Encryption-Version")
		String encryptionVersion;

		@SerializedName("Scan")
		Boolean scan;
	}

	private static class FqdnSpoofedIp {

		@SerializedName("IPv4")
		InetAddress ip4;

		@SerializedName("IPv4-Prefix")
		Integer v4Prefix;
		@SerializedName("IPv6")
		InetAddress ip6;

		@SerializedName("IPv6-Prefix")
		Integer v6Prefix;
	}

	//Implementation

	private InternalConfig internalConfig;
	private ProxyInfo proxyInfo;
	/**
	 * Stays loopback when the gateway name does not resolve.
	 */
	private InetAddress gatewayAddress = InetAddress.getLoopbackAddress();
	/**
	 * Set once by either constructor; also false when parsing throws.
	 */
	private boolean valid;
	/**
	 * Starts as "{}" and is replaced by either constructor.
	 */
	private String configJson = "{}";
	private Type configType = new TypeToken<InternalConfig>() {
	}.getType();
	/**
	 * Filled only by loadHostnameRules, which runs on the JSON path alone, so it stays empty for
	 * binary configs.
	 */
	private List intranetHostNames = new ArrayList();

	public JsonVpnConfiguration(String json, String gateway) {
		// The gateway must be set before parseConfig because proxy setup reads its address.
		this.setGatewayAddress(gateway);
		this.configJson = json;
		this.parseConfig();
	}

	public JsonVpnConfiguration(BinaryVpnConfig binaryConfig, String gateway) {
		// applyProxy is not run on this path, so proxyInfo stays null for converted binary
		// configs.
		this.setGatewayAddress(gateway);
		this.convertFromBinary(binaryConfig);
		this.valid = validateConfig();
	}

	private void loadHostnameRules() {
		// Cleared first so names from an earlier load are not kept; hostNames of each matching
		// rule are appended in rule order.
		this.intranetHostNames.clear();
		List<TunnelRule> rules = this.internalConfig.tunnelConfig.tunnelRules;

		if (rules != null) {
			for (TunnelRule rule : rules) {
				// The type match ignores case, so "HOSTNAME" counts too.
				if ("Hostname".equalsIgnoreCase(rule.type)) {
					this.intranetHostNames.addAll(rule.hostNames);
				}
			}
		}
	}

	private void applyProxyServer(NsProxy ns) {
		if (TextUtils.isEmpty(ns.proxyServer)) {
			CtxLog.Info(logTag, "No proxy information");
			return;
		}
		String[] info = ns.proxyServer.split("[,;]")[0].split(":");

		// An entry without a port leaves proxyInfo null.
		if (info.length < 2) {
			CtxLog.Error(logTag, "Invalid proxy information: " + ns.proxyServer);
			return;
		}

		// A missing exception string becomes "", which splits into a single empty entry.
		String exception = ns.proxyException == null ? "" : ns.proxyException;
		String [] exceptions = exception.split("[,;]");
		for (int i = 0; i < exceptions.length; i++) {
			exceptions[i] = exceptions[i].trim();
		}
		List ex = new ArrayList( java.util.Arrays.asList(exceptions));
		// The gateway's own address is appended to the exclusions so connections to it go direct.
		ex.add(this.gatewayAddress.getHostAddress());

		// A non-numeric port throws NumberFormatException here; on the JSON path parseConfig
		// catches it and marks the config invalid.
		this.proxyInfo = ProxyInfo.buildDirectProxy(info[0], Integer.parseInt(info[1]), ex);
	}

	private void checkAutoProxy(NsProxy ns) {
		try {
			// The URL is parsed only to log whether it is well formed; a PAC URL never yields a
			// ProxyInfo.
			URI url = new URI(ns.autoProxy);
			url.parseServerAuthority();

			CtxLog.Warning(logTag, "Proxy PAC URL configured. Ignoring proxy, we do not support it yet.");
		} catch (URISyntaxException e) {
			CtxLog.Error(logTag, "Illegal URI for proxy PAC file: " + ns.autoProxy + ", ignoring error");
		}
	}

	private boolean validateConfig() {
		boolean result = true;


		TunnelConfig config = this.internalConfig.tunnelConfig;

		if (config == null) {
			CtxLog.Error(logTag, "Missing tunnel configuration");
			result = false;
		}

		// Split tunnel ON needs at least one route or hostname to send through the tunnel; without
		// one the config is rejected.
		if (this.isSplitTunnelOn() && this.getIntranetRoutes().isEmpty() && this.getIntranetHostNames().isEmpty()) {
			CtxLog.Error(logTag, "Split tunnel is On and no intranet app configured.");
			result = false;
		}

		// Split DNS BOTH without suffixes only logs a warning and leaves the result unchanged.
		if (this.isSplitDnsBoth() && this.getDnsSuffixList().isEmpty()) {
			CtxLog.Warning(logTag, "Split DNS is Both and no DNS suffix configured.");
		}

		return result;
	}

	/**
	 * Convert binary cleanup options to JSON
	 */
	private void convertCleanupOptions(BinaryVpnConfig binaryVpnConfiguration) {
		ClientCleanupOptions options = new ClientCleanupOptions();

		int flags = binaryVpnConfiguration.getCleanupFlags();

		// Bits: 1 prompt, 2 cookies, 4 address bar, 32 close window, 64 app data, 128 client cert,
		// 256 autocomplete, 512 cache; History is not read and stays false. Example: flags 259
		// (256+2+1) sets showPrompt, cookies and autoComplete.
		options.showPrompt = (flags & 1) == 1;
		options.addressBar = (flags & 4) == 4;
		options.appData = (flags & 64) == 64;
		options.closeAppWindow = (flags & 32) == 32;
		options.autoComplete = (flags & 256) == 256;
		options.cookies = (flags & 2) == 2;
		options.cache = (flags & 512) == 512;
		options.clientCert = (flags & 128) == 128;

		this.internalConfig.clientCleanup = options;
	}

	/**
	 * Convert binary client config to JSON
	 */
	private void convertClientConfig(BinaryVpnConfig binaryVpnConfiguration) {
		ClientConfig clientConfig = new ClientConfig();

		//update timers
		clientConfig.forcedTimeout = binaryVpnConfiguration.getForceTimeout();
		clientConfig.forcedTimeoutWarning = binaryVpnConfiguration.getForceTimeoutWarning();
		clientConfig.clientIdleTimeout = binaryVpnConfiguration.getClientIdleTimeout();
		clientConfig.clientIdleTimeoutWarning = binaryVpnConfiguration.getClientIdleTimeoutWarning();

		//update flags
		int flags = binaryVpnConfiguration.getFlags();

		// Bit 0x10000000 (268435456) enables local LAN access and bit 2 allows logging; no other
		// flag bits are read here.
		clientConfig.localLanAccess = (flags & 268435456) == 268435456;
		clientConfig.allowLogging = (flags & 2) == 2;

		//add additional strings
		String s;

		// Each non-empty string is copied into the field below it; an empty or null one leaves
		// that field null.
		s = binaryVpnConfiguration.getDnsSuffixes();
		if (!TextUtils.isEmpty(s)) {
			clientConfig.loginScript = s;
		}

		s = binaryVpnConfiguration.getDnsDomains();
		if (!TextUtils.isEmpty(s)) {
			clientConfig.logoutScript = s;
		}

		s = binaryVpnConfiguration.getProxyAutoConfig();

		if (!TextUtils.isEmpty(s)) {
			clientConfig.appHome = s;
		}

		this.internalConfig.clientConfig = clientConfig;
	}

	/**
	 * Convert binary proxy to JSON
	 */
	private void convertProxy(BinaryVpnConfig binaryVpnConfiguration) {
		NsProxy proxy = new NsProxy();
		String s;

		s = binaryVpnConfiguration.getProxy();
		if (!TextUtils.isEmpty(s)) {
			// A value containing "://" is taken as a PAC URL and its exclusions are dropped;
			// otherwise it is a host:port proxy server that keeps them.
			if (s.contains("://")) {
				proxy.autoProxy = s;
			} else {
				proxy.proxyServer = s;

				s = binaryVpnConfiguration.getProxyExclusions();
				if (!TextUtils.isEmpty(s)) {
					proxy.proxyException = s;
				}
			}
		}

		this.internalConfig.proxy = proxy;
	}

	/**
	 * Convert binary tunnel to JSON
	 */
	private void convertTunnelConfig(BinaryVpnConfig binaryVpnConfiguration) {
		TunnelConfig tunnelConfig = new TunnelConfig();

		//add splits
		tunnelConfig.splitTunnel = binaryVpnConfiguration.getSplitTunnel();
		tunnelConfig.splitDns = binaryVpnConfiguration.getSplitDns();

		convertTunnelRules(binaryVpnConfiguration, tunnelConfig);

		InetAddress addr = binaryVpnConfiguration.getClientIp();

		// Loopback and wildcard client addresses are left out; an IPv4 address gets prefix 32 and
		// any other prefix 128.
		if (!(addr.isLoopbackAddress() || addr.isAnyLocalAddress())) {
			if (addr instanceof Inet4Address) {
				tunnelConfig.ipV4Iip = addr;
				tunnelConfig.ipV4Prefix = 32;
			} else {
				tunnelConfig.ipV6Iip= addr;
				tunnelConfig.ipV6Prefix= 128;
			}
		}

		List sfl = binaryVpnConfiguration.getDnsSuffixList();

		// An empty suffix list leaves the field null, so Gson's default null handling omits the
		// key from the JSON.
		if (!sfl.isEmpty()) {
			tunnelConfig.dnsSuffixList = sfl;
		}

		int flags = binaryVpnConfiguration.getFlags();

		// Bit 0x80000 (524288) sets Kill-Connection and bit 0x20000000 (536870912) sets
		// Capture-Private-IP-Range.
		tunnelConfig.killConnection = (flags & 524288) == 524288;
		tunnelConfig.capturePrivateIpRange = (flags & 536870912) == 536870912;
		tunnelConfig.dnsTruncateFix = binaryVpnConfiguration.isTruncateFix();

		tunnelConfig.fqdnSpoofedIp = createSpoofedFqdnIp();

		this.internalConfig.tunnelConfig = tunnelConfig;
	}

	/**
	 * Add intranet app routes to JSON tunnel config
	 */
	private void convertTunnelRules(BinaryVpnConfig binaryVpnConfiguration, TunnelConfig tunnelConfig) {
		//add tunnel rules
		List<Pair<Long, Long>> routes= binaryVpnConfiguration.getIntranetRoutes();

		// With no routes tunnelRules stays null, which getIntranetRoutes reads as an empty list.
		if (!routes.isEmpty()) {
			List<TunnelRule> rules= new ArrayList<TunnelRule>(routes.size());

			for (Pair<Long, Long> route: routes) {
				try {
					TunnelRule tr= new TunnelRule();
					tr.protocol = "ANY";
					tr.type = "IPV4";
					// Each route's long endpoints become dotted IPv4 text through RouteHelper and
					// then an InetAddress; a route whose text fails to resolve is logged and
					// skipped.
					String start = RouteHelper.longToIp(route.first);
					String stop = RouteHelper.longToIp(route.second);
					tr.start = InetAddress.getByName(start);
					tr.stop  = InetAddress.getByName(stop);

					rules.add(tr);
				} catch (UnknownHostException e) {
					CtxLog.Info(logTag, "Should not happen, bad IP address: " + e.getMessage());
				}
			}

			tunnelConfig.tunnelRules = rules;
		}
	}


	/**
	 * Reverses the byte order of the IPv4 IIP.
	 */
	private void reverseIpv4Iip() {
		InetAddress iip = this.internalConfig.tunnelConfig.ipV4Iip;

		if (iip != null) {
			byte[] b = iip.getAddress();

			int i = 0;
			int j = b.length - 1;

			while (i < j) {
				byte t = b[i];
				b[i] = b[j];
				b[j] = t;

				i++;
				j--;
			}

			InetAddress ia;

			try {
				// getByAddress only rejects arrays that are not 4 or 16 bytes long, and the array
				// keeps the length that getAddress gave.
				ia= InetAddress.getByAddress(b);

				this.internalConfig.tunnelConfig.ipV4Iip = ia;
			} catch (UnknownHostException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Creates the default spoofed FQDN range 172.16.0.0/16.
	 */
	private static FqdnSpoofedIp createSpoofedFqdnIp() {
		FqdnSpoofedIp sf = new FqdnSpoofedIp();
		try {
			// A four-byte array is a valid length, so the catch below is not reached.
			sf.ip4= InetAddress.getByAddress(new byte[]{(byte)172, (byte)0x10, 0, 0});
		} catch (UnknownHostException e) {
		}
		sf.v4Prefix= 16;

		return sf;
	}

	/**
	 * Upconvert binary config to JSON
	 */
	private void convertFromBinary(BinaryVpnConfig binaryConfig) {
		InternalConfig config = new InternalConfig();
		this.internalConfig = config;
		// Converted configurations carry Version 0 in their JSON.
		config.version = 0;

		String s = binaryConfig.getServerDescription();
		if (!TextUtils.isEmpty(s)) {
			// The binary server description is stored under the Username key.
			config.userName = s;
		}

		//start converting
		CtxLog.g(logTag, "Converting Tunnel config");
		// Each step fills its own section of internalConfig, and all of them must be set before
		// the serialization below.
		convertTunnelConfig(binaryConfig);
		CtxLog.g(logTag, "Converting Proxy config");
		convertProxy(binaryConfig);
		CtxLog.g(logTag, "Converting Client config");
		convertClientConfig(binaryConfig);
		CtxLog.g(logTag, "Converting Client cleanup config");
		convertCleanupOptions(binaryConfig);

		// Reversed before serialization and reversed back after it, so the JSON text holds the
		// byte-swapped IPv4 address that parseConfig expects while getClientIp sees forward order.
		this.reverseIpv4Iip();

		//convert
		CtxLog.g(logTag, "Converting to JSON string");
		Gson g = new Gson();
		this.configJson = g.toJson(this.internalConfig, this.configType);

		this.reverseIpv4Iip();
	}

	private boolean isSplitDnsBoth() {
		return SplitDns.BOTH == this.internalConfig.tunnelConfig.splitDns;
	}

	private void parseConfig() {
		CtxLog.Info(logTag, "Parsing VPN configuration");
		// Any exception in syntax checking, mapping, proxy setup or validation is caught below and
		// leaves valid false, while configJson keeps the rejected text.
		try {
			Gson gson = new Gson();

			//validate JSON syntax
			JsonParser.parseString(this.configJson);

			//parse
			this.internalConfig = gson.fromJson(this.configJson, this.configType);

			applyProxy();

			// Undoes the reversal held in the JSON so the in-memory IPv4 client address is in
			// forward order.
			reverseIpv4Iip();
			loadHostnameRules();

			this.valid = validateConfig();
		} catch (Exception e) {
			CtxLog.k(logTag, "Invalid JSON configuration received from gateway: " + this.configJson, e);
			this.valid = false;
		}
	}

	private void setGatewayAddress(String gatewayAddress) {
		try {
			// Accepts an address literal or a host name; a name may need a DNS lookup, and on
			// failure the loopback default stays.
			this.gatewayAddress = InetAddress.getByName(gatewayAddress);
		} catch (UnknownHostException e) {
			CtxLog.Error(logTag, "Unknown gateway address in config, ignoring for tunnel setup");
		}
	}

	private void applyProxy() {
		this.proxyInfo = null;

		NsProxy ns = this.internalConfig.proxy;

		if (ns != null) {
			if (!TextUtils.isEmpty(ns.autoProxy)) {
				checkAutoProxy(ns);
			} else {
				applyProxyServer(ns);
			}
		}
	}

	@Override
	public InetAddress getClientIp() {
		// Returns loopback when no IPv4 client address is set; the IPv6 address is not returned
		// here.
		InetAddress inetAddress = this.internalConfig.tunnelConfig.ipV4Iip;

		if (inetAddress == null) {
			inetAddress = InetAddress.getLoopbackAddress();
		}
		return inetAddress;
	}

	@Override
	public ProxyInfo getProxyInfo() {
		return this.proxyInfo;
	}

	@Override
	public List getIntranetRoutes() {
		List<Pair<Long, Long>> list= new ArrayList<>();

		List<TunnelRule> rules= this.internalConfig.tunnelConfig.tunnelRules;

		if (rules != null) {
			for (TunnelRule rule: rules) {
				if (!"Hostname".equalsIgnoreCase(rule.type)) {
					// Each non-Hostname rule is read as an IPv4 range whatever its Type and
					// becomes a pair of longs through RouteHelper; a fresh list is built on each
					// call.
					list.add(new Pair<>(RouteHelper.ipv4ToLong(rule.start.getHostAddress()), RouteHelper.ipv4ToLong(rule.stop.getHostAddress())));
				}
			}
		}

		return list;
	}

	@Override
	public int getSplitDnsMode() {
		SplitDns splitDns= this.internalConfig.tunnelConfig.splitDns;
		// LOCAL maps to 1, REMOTE to 2, and BOTH, UNKNOWN or a missing value to 3.
		return (SplitDns.LOCAL == splitDns)
				? 1
				: ((SplitDns.REMOTE == splitDns)
				? (2) : (3));
	}

	@Override
	public SplitDns getSplitDns() {
		return this.internalConfig.tunnelConfig.splitDns;
	}

	@Override
	public SplitTunnel getSplitTunnel() {
		return this.internalConfig.tunnelConfig.splitTunnel;
	}

	@Override
	public List getIntranetHostNames() {
		// Callers get a read-only view that still reflects later reloads of the list.
		return Collections.unmodifiableList(this.intranetHostNames);
	}

	@Override
	public Pair getSpoofedIpRange() {
		FqdnSpoofedIp ip= this.internalConfig.tunnelConfig.fqdnSpoofedIp;

		if (ip == null) {
			return null;
		}

		// Only the IPv4 address and prefix are used; the IPv6 fields are ignored.
		return RouteHelper.getSubnetRange(ip.ip4, ip.v4Prefix, false);
	}

	@Override
	public List getDnsSuffixList() {
		// Returns a copy, so callers cannot change the stored list; the copy is empty when no
		// suffixes are set.
		List<String> list= new ArrayList<>();

		List<String> sfx= this.internalConfig.tunnelConfig.dnsSuffixList;
		if (sfx != null) {
			list.addAll(sfx);
		}

		return list;
	}

	@Override
	public boolean isTruncateFix() {
		return this.internalConfig.tunnelConfig.dnsTruncateFix;
	}

	@Override
	public boolean isValid() {
		return this.valid;
	}

	@Override
	public boolean isSplitTunnelOff() {
		// A null or UNKNOWN setting makes all three split-tunnel checks false.
		return SplitTunnel.OFF == this.internalConfig.tunnelConfig.splitTunnel;
	}

	@Override
	public boolean isSplitTunnelOn() {
		return SplitTunnel.ON == this.internalConfig.tunnelConfig.splitTunnel;
	}

	@Override
	public boolean isSplitTunnelReverse() {
		return SplitTunnel.REVERSE == this.internalConfig.tunnelConfig.splitTunnel;
	}

	@Override
	public String toString() {
		// Returns the received JSON even when parsing failed, and the generated JSON for binary
		// input.
		return this.configJson;
	}
}
