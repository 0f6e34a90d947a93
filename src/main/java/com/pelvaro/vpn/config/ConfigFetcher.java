/*
 * Downloads a VPN gateway's configuration and saves it as JSON. fetchConfig requires the endpoint
 * to have a host name and realm. It then opens a ConfigConnection that streams the body into a
 * ConfigByteSink and reads the version the connection reports. An empty version means a binary
 * body, which BinaryVpnConfig parses and JsonVpnConfiguration converts; version "1" means a UTF-8
 * JSON body that is used as is; any other version fails with IOException. The resulting JSON goes
 * to ConfigFileStore, and the connection is closed however the fetch ends.
 */
package com.pelvaro.vpn.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;

import net.zentanor.ConfigFileStore;
import vpn.session.HttpEndpoint;
import net.http.TunnelSocketFactory;
import net.calnelin.ConfigConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public abstract class ConfigFetcher {
	private static final String logTag = "com.pelvaro.vpn.config.b";

	public static String fetchConfig(Context context, HttpEndpoint sp, String configName) throws IOException {
		TunnelSocketFactory asf = new TunnelSocketFactory();

		CtxLog.b(logTag, "server:" + sp.hostName + " port:" + sp.port + " scheme:" + sp.scheme + " userAgent:" + sp.credentials + "");
		if (TextUtils.isEmpty(sp.hostName)) {
			throw new InvalidParameterException("server is null");
		} else if (TextUtils.isEmpty(sp.realm)) {
			throw new InvalidParameterException("cookie is null");
		} else {
			CtxLog.Info(logTag, "Address found for GW : " + sp.host);

			ConfigByteSink bytesSink = new ConfigByteSink();

			CtxLog.Info(logTag, "fetching /cfg");

			ConfigConnection cfgConnection = new ConfigConnection(asf, sp, bytesSink);

			try {
				cfgConnection.connect();
				cfgConnection.fetchConfig();
				CtxLog.Info(logTag, "/cfg returned 200");
				// getBytes reads the buffer that the sink's complete() sets, so fetchConfig must
				// have finished the body before this line.
				byte[] b = bytesSink.getBytes();
				CtxLog.g(logTag, "Config size: " + b.length);

				String version = cfgConnection.getConfigVersion();

				JsonVpnConfiguration json;

				if (TextUtils.isEmpty(version)) {
					CtxLog.g(logTag, "Got binary config");
					BinaryVpnConfig vpnConfig = new BinaryVpnConfig(b, sp.host);
					vpnConfig.parse();
					json = new JsonVpnConfiguration(vpnConfig, sp.host);
				} else if ("1".equalsIgnoreCase(version)) {
					String s = new String(b, StandardCharsets.UTF_8);
					CtxLog.g(logTag, "Got JSON config: " + s);
					json = new JsonVpnConfiguration(s, sp.host);
				} else {
					throw new IOException("Unknown config version: " + version);
				}

				byte[] write = json.toString().getBytes(StandardCharsets.UTF_8);
				CtxLog.t("VpnConfig.json", write);
				// The file key combines host name and port, for example "gw_443", so each gateway
				// endpoint keeps its own stored copy under configName.
				return ConfigFileStore.writeConfigFile(context, sp.hostName + "_" + sp.port, configName, write);
			} finally {
				cfgConnection.close();
			}
		}
	}
}
