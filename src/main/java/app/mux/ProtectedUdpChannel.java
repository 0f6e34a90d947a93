package app.mux;

import com.pelvaro.vpn.service.CitrixVpnService;

import app.pipeline.MessageSink;

import net.zentanor.RouteHelper;
import net.ixvevel.RawPacket;
import net.ixvevel.UdpPacket;
import net.calnelin.TunnelTask;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays one client UDP flow over a direct protected connection. There is one instance per client
 * source port, registered in sessions by its constructor.
 */
public class ProtectedUdpChannel extends TunnelTask {
	private short localPort;
	private int remoteIp;
	private short remotePort;
	private InetAddress localIp = null;
	MessageSink sink = null;

	// lookup table of session objects by local port
	private static Map sessions = new ConcurrentHashMap(10);

	public ProtectedUdpChannel(MessageSink sink, short localPort,
			short remotePort, int remoteIp) {
		super(true);

		this.localPort = localPort;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		// The int cast makes the key an Integer, matching findByPort's int lookup. A Short key
		// would never match.
		sessions.put((int) localPort, this);
		localIp = CitrixVpnService.getInstance().getIip();
		this.sink = sink;
	}

	public static ProtectedUdpChannel findByPort(int port) {
		return (ProtectedUdpChannel) sessions.get(port);
	}

	@Override
	public void onError(int code, Throwable e) {
		super.onError(code, e);
		listener.onError(code, e);
	}

	@Override
	public void onError(Throwable e) {
		super.onError(e);
		downstream.onError(e);
	}

	// any incoming data from socket goes through here
	@Override
	public void onPacket(RawPacket pkt) throws IOException {
		downstream.onPacket(pkt);
	}

	// callback from tunnel task. Any incoming data from UdpChannel goes through
	// here
	@Override
	public void onData(RawPacket pkt) {
		// we need to wrap it into a udp packet
		UdpPacket m = new UdpPacket();
		// Replies are rebuilt as UDP from the remote endpoint to the tunnel address, with ports
		// swapped back: the remote port is the source and the local port the destination.
		m.initWithPorts(remoteIp, (int) RouteHelper.ipv4ToLong(localIp.getHostAddress()),
				remotePort, localPort, pkt.getLength());
		m.setPayload(ByteBuffer.wrap(pkt.getData()), 0, pkt.getLength());
		// Checksums are computed after the payload and length are set.
		m.computeChecksum(true);
		m.computeIpChecksum(true);
		sink.deliver(m);
	}

}
