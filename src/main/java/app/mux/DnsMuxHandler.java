/*
 * Routes UDP and ICMP packets from the pipeline along one of three paths, picked by each packet's
 * priority: the local network, the access gateway as FinishablePacket trains, or, for DNS only,
 * both. process hands each command to TunnelCommandAdapter, which calls tunnelIcmp or tunnelUdp.
 * DNS queries for the gateway host name or for names in ipMap are answered by answerFromMap before
 * any routing. Local DNS queries run as DnsQueryTask through dnsjava's process-wide default
 * resolver, and replies come back through MuxResponseSink, which flags them for channel 1 and
 * dispatches them. The static lastDnsServer and pendingUdp are shared by all instances.
 */
package app.mux;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import app.pipeline.MessageSink;
import app.pipeline.MessageList;
import app.pipeline.ThreadedPipeline2;

import net.dns.DnsResolver;
import net.dns.HostResolver;

import net.zentanor.RouteHelper;
import net.ixvevel.Command;
import net.ixvevel.DnsPacket;
import net.ixvevel.FinishablePacket;
import net.ixvevel.IcmpPacket;
import net.ixvevel.PacketHandler;
import net.ixvevel.RawPacket;
import net.ixvevel.UdpPacket;
import net.calnelin.ConnectionStack;

import pool.ObjectPool;
import pool.PoolItem;

import vpn.session.HttpEndpoint;
import vpn.session.SplitDnsFilter;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class DnsMuxHandler extends ThreadedPipeline2 {
    private final MuxResponseSink responder;
    private DnsResolver resolver;
    /**
     * Shared by all instances and changed only under the DnsMuxHandler.class lock, so the resolver
     * is rebuilt only when the server address actually changes.
     */
    private static InetAddress lastDnsServer;
    private final HttpEndpoint context;
    private final boolean forceLocal;
    private final Map ipMap;
    /**
     * UDP trains still waiting for their last packet, keyed by the packet checksum value; static,
     * so every handler sees the same pending trains.
     */
    private static final Map pendingUdp= new ConcurrentHashMap(32);
    private ObjectPool pool2 = null;
    {
        // Reusable trains for the gateway path; callers clear each acquired train because it may
        // hold packets from an earlier use.
        pool2 = new ObjectPool(100, true) {
            @Override
            public PoolItem createItem() {
                return new FinishablePacket();
            }
        };
    }
    private final PacketHandler udpAdapter;
    
    public DnsMuxHandler(HttpEndpoint context,
			    boolean forceLocal,Map ipMap){
	udpAdapter = new TunnelCommandAdapter();
	// Local DNS replies and protected UDP channel data both return through this sink tagged with
	// channel 1.
	responder = new MuxResponseSink(1);
	this.context=context;
	this.forceLocal = forceLocal;
	this.ipMap=ipMap;
    }

    // Tags packets with the channel id and hands them back to the pipeline.
    private class MuxResponseSink extends MessageSink {
	private final int channelId;
	public MuxResponseSink(int channelId) {
	    this.channelId=channelId;
	}
	@Override
	public synchronized void deliver(Command cmd) {
	    cmd.setFlag(channelId);
	    DnsMuxHandler.this.dispatch(cmd);
	}
    }

    class DnsQueryTask implements Runnable  {
	private final Message msg;
	private final InetAddress clientAddress;
	private final int srcPort;
	private final int dstPort;
	private final MuxResponseSink responder;
	DnsQueryTask(Message msg,InetAddress clientAddress,int srcPort,int dstPort,MuxResponseSink responder){
	    this.msg=msg;
	    this.clientAddress=clientAddress;
	    this.srcPort=srcPort;
	    this.dstPort=dstPort;
	    this.responder=responder;
	    // Runs on the submitting thread, so the resolver points at the current server before the
	    // lookup starts.
	    syncDnsServer();
	}

	/**
	 * A null server keeps the old resolver; an unchanged one skips the rebuild.
	 */
	private void syncDnsServer(){
	  synchronized (DnsMuxHandler.class) {
	    InetAddress dns = getDnsServer(false);
	    if (dns != null && !dns.equals(lastDnsServer)) {
		lastDnsServer = dns;
		CtxLog.o("Mux", "Setting local DNS server to: %1$s", lastDnsServer.toString());
		setupResolver(dns);
	    }
	  }
	}

	private void sendResponse(Message response) {
	    CtxLog.g("Mux", "Got local DNS response: " + response.toString());
	    // re-check that the service is still running after the lookup
	    CitrixVpnService service = CitrixVpnService.getInstance();
	    if (service == null) {
		CtxLog.g("Mux", "Skip preparing DNS response, service has shut down");
		return;
	    }
	    InetAddress dnsip = service.getDnsIp();
	    if (dnsip == null) {
		// service is still starting up or shutting down
		CtxLog.g("Mux", "Skip sending DNS response, service is in transition");
		return;
	    }
	    UdpPacket packet = new UdpPacket();
	    byte[] wire = response.toWire();
	    // The unrewritten wire form is recorded, before any rewrite is applied.
	    HostResolver.recordDnsResponse(wire);
	    if(DnsMuxHandler.this.context.settings.isDnsRewriteEnabled()) {
		wire = DnsMuxHandler.this.context.settings.rewriteDnsResponse(wire);
	    }
	    // srcPort and dstPort were swapped when the task was built, so the reply goes from port 53
	    // back to the client's port, from the service DNS address to the client.
	    packet.initWithPorts(RouteHelper.ipv4ToInt(dnsip.getHostAddress()), RouteHelper.ipv4ToInt(clientAddress.getHostAddress()), srcPort, dstPort, wire.length);
	    packet.setPayload(ByteBuffer.wrap(wire), 0, wire.length);
	    packet.computeChecksum(true);
	    packet.computeIpChecksum(true);
	    responder.deliver(packet);
	}

	/**
	 * Replaces dnsjava's global default resolver, so every later Lookup in the process uses this
	 * server; on failure the previous resolver stays.
	 */
	private synchronized void setupResolver(InetAddress dns) {
	    try {
		resolver = new DnsResolver(dns.getHostAddress());
		Lookup.setDefaultResolver(resolver);
	    }
	    catch (Exception e) {
		CtxLog.g("Mux", "Failed to setup DNS resolver: " + e.getMessage());
	    }
	}

	/**
	 * Returns true only for a non-null server that differs from the last one, which is the only
	 * case where run retries.
	 */
	private boolean refreshDnsServer(){
	  synchronized (DnsMuxHandler.class) {
	    InetAddress dns = getDnsServer(true);
	    if (dns == null || dns.equals(lastDnsServer)) {
		return false;
	    }
	    lastDnsServer = dns;
	    CtxLog.o("Mux", "Updating local DNS server to: %1$s", lastDnsServer.toString());
	    setupResolver(dns);
	    return true;
	  }
	}

	@Override
	public void run() {

	    Record q = msg.getQuestion();
	    int qid = msg.getHeader().getID();
	    Name dn = q.getName();
	    int qType = q.getType();

	    Lookup lookup = new Lookup(dn, qType);
	    Record[] rs=null;
	    try {
		rs = lookup.run();
		// Each retry needs TRY_AGAIN or HOST_NOT_FOUND and a server that changed; once the server
		// stops changing the loop ends with rs still null.
		while (rs == null) {
		    if ((lookup.getResult() == Lookup.TRY_AGAIN || lookup.getResult() == Lookup.HOST_NOT_FOUND) && refreshDnsServer()) {
		    CtxLog.o("Mux", "Updated DNS resolver after getting null records for [%1$s], and recoverable error : [%2$s]", dn, lookup.getErrorString());
			lookup = new Lookup(dn, qType);
			rs = lookup.run();
		    } else {
			break;
		    }
		}
	    }
	    catch (Exception error) {
		CtxLog.h("Mux", "Failed to lookup domain: " + dn, error);
		// An exception drops the query with no reply.
		return;
	    }

	    Message qdnsResp=new Message(qid);
	    Header header=qdnsResp.getHeader();
	    int result = lookup.getResult();
	    // Lookup codes mostly match DNS rcodes (0 NOERROR, TRY_AGAIN 2 SERVFAIL, HOST_NOT_FOUND 3
	    // NXDOMAIN); TYPE_NOT_FOUND (4) becomes NOERROR with no answers, and UNRECOVERABLE (1)
	    // becomes SERVFAIL.
	    header.setRcode(result == Lookup.TYPE_NOT_FOUND ? Rcode.NOERROR : result == Lookup.UNRECOVERABLE ? Rcode.SERVFAIL : result);
	    Header reqHead=msg.getHeader();
	    header.setOpcode(Opcode.QUERY);
	    header.setFlag(Flags.QR);
	    header.setFlag(Flags.RA);
	    if (reqHead.getFlag(Flags.RD)) header.setFlag(Flags.RD);
	    qdnsResp.addRecord(q, Section.QUESTION);
	    if (rs != null) {
		for(int i=0;i<rs.length;i++){
		    // Each record is renamed to the queried name, so answers reached through an alias show
		    // the name the client asked for.
		    qdnsResp.addRecord(rs[i].withName(q.getName()), Section.ANSWER);
		}
	    } else {
		// With no records, a query id still pending in SplitDnsFilter gets no local reply at all.
		if (SplitDnsFilter.isPending(qid)) {
		    return;
		}
	    }
	    sendResponse(qdnsResp);
	}
    }

    private void handleDnsQuery(UdpPacket req) {
	// The UDP length includes the 8-byte header: a length of 40 yields a 32-byte DNS message.
	int dataLen = req.getLength()-8;
	byte[] dnsbuf = new byte[dataLen];
	System.arraycopy(req.getBytes(),req.getPayloadOffset(),dnsbuf,0,dnsbuf.length);
	Message msg = null;
	try {
	    // A parse failure throws IOException, which is logged and the packet dropped.
	    msg = new Message(dnsbuf);
	    InetAddress clientAddress = RouteHelper.longToAddress(RouteHelper.unsignedInt(req.getSourceAddress()));
	    Header header = msg.getHeader();
	    int opcode = header.getOpcode();
	    if (opcode == Opcode.QUERY && msg.getQuestion() != null) {
		// Ports go in swapped, destination first; only standard queries with a question are
		// resolved.
		this.execute(new DnsQueryTask(msg,clientAddress,req.getDestPort(),req.getSourcePort(),responder));
	    }
	    else {
		CtxLog.g("Mux", "Skipping non-query DNS message, opcode: " + Opcode.string(opcode));
	    }
	}
	catch (IOException e) {
	    CtxLog.g("Mux", "Failed to send DNS: "+e.getMessage());
	}
    }

    /**
     * The new channel registers itself under its local port, so later packets from that source
     * port reuse it via findByPort; returns null when the stack cannot open.
     */
    private ProtectedUdpChannel createUdpSession(UdpPacket pkt,int ip) {
	// establish non-muxed secure connection via mux connection stack
	ConnectionStack cs = ConnectionStack.open(ConnectionStack.ConnectionType.DIRECTUDP,null, ip, pkt.formatSourcePort(false), pkt.formatDestPort(false));
	// relay tunnel data to and fro
	if(cs!=null){
	    CtxLog.g("Mux", "Protected connection mode udp");
	    ProtectedUdpChannel channel = new ProtectedUdpChannel(responder,
		    pkt.getSourcePort(), pkt.getDestPort(), ip);
	    cs.addReader(channel);
	    cs.addWriter(channel);
	    cs.start();
	    return channel;
	}else{
	    CtxLog.Warning("Mux",
	    	    "Failed - Protected connection mode udp");
	    return null;
	}
    }

    // request arrived from client... send to local network
    private void tunnelLocal(UdpPacket udp) {
	CtxLog.g("Mux", "Tunnel local");
	if(udp.getDestPort()==53)
	    handleDnsQuery(udp);
	else{
	    int start=udp.getPayloadOffset();
	    int ip=udp.getDestination();
	    // Only the UDP payload, from its offset to the end of the IP packet, is sent on the
	    // protected channel.
	    RawPacket raw = new RawPacket();
	    raw.setBuffer(udp.getBytes(), start,
		    udp.getTotalLength()-start,3);

	    ProtectedUdpChannel channel = ProtectedUdpChannel
		    .findByPort(udp.getSourcePort());

	    if (channel == null) {
		channel = createUdpSession(udp,ip);
		if(channel==null)
		    return;//Create failed, skip packet
	    }
	    writeUdp(channel,raw);
	}

    }


    private Command tunnelIcmpLocal(IcmpPacket icmp) {
	//do nothing at present
	CtxLog.g("Mux", "Tunnel ICMP tunnelLocal. for now do nothing");
	return null;
    }
    private Command tunnelBoth(UdpPacket udp) {
	Command response=null;
	CtxLog.g("Mux", "Tunnel both");
	if(udp.getDestPort()==53){
	    // With no local DNS server, the query goes only to the gateway and its id is cleared from
	    // SplitDnsFilter; otherwise it is resolved locally and also sent to the gateway.
	    if (getDnsServer(false) == null){
		response = tunnelUdpToAg(udp);
		SplitDnsFilter.clearPending(((DnsPacket)udp).getId());
	    } else {
		tunnelLocal(udp);
		response = tunnelUdpToAg(udp);
	    }
	    return response;
	}
	return response;
    }
	
    private Command tunnelIcmpToAg(IcmpPacket icmp) {
	CtxLog.g("Mux", "Tunnel ICMP packet to ag");
	// A train marked finished is what MuxHeaderChannel treats as a single ICMP packet rather than
	// a UDP train.
	FinishablePacket train = (FinishablePacket) pool2.acquire();
	train.clear();
	train.markFinished();
	train.add(icmp);
	train.setFlag(1);
	return train;
    }

    private Command tunnelUdpToAg(UdpPacket udp) {
	CtxLog.g("Mux", "Tunnel UDPPacket to AG");
	FinishablePacket train = null;
	// Relevant DNS queries go to DnsLookupTask unless forceLocal is set, and nothing is returned
	// now.
	if(udp.getDestPort()==53 && ((DnsPacket)udp).isRelevant() && !this.forceLocal){
	    submit(new DnsLookupTask(udp, context,1));
	} else {
	    train = (FinishablePacket) pendingUdp.get(udp.getChecksum());
			
	    // Flag bit 1 clear marks a flow's last packet: it joins any pending train for its
	    // checksum, which leaves the map, and the train is returned. Bit set means hold and return
	    // null. Two held packets plus a final one go out as one three-packet train.
	    if((udp.getFlags() & 1) == 0) {
		// send the packet out right away
		if (train == null) {
		    train = (FinishablePacket) pool2.acquire();
		    train.clear();
		    train.add(udp);
		    train.setFlag(1);
		    return train;
		}
		pendingUdp.remove(udp.getChecksum());
		train.add(udp);
		train.setFlag(1);
		return train;
	    }
	    // otherwise collect the packet in the train for its flow
	    if(train == null) {
		MessageList pending = (FinishablePacket) pool2.acquire();
		pending.clear();
		pending.add(udp);
		pendingUdp.put(udp.getChecksum(), pending);
	    }
	    else {
		train.add(udp);
	    }
	}
	return null;
    }

    Command tunnelIcmp(IcmpPacket icmp) {
	Command response=null;
	switch(icmp.getPriority()){
	case 0:
	    //Local
	    tunnelIcmpLocal(icmp);
	    // Local ICMP is only logged, so the packet is recycled here.
	    icmp.recycle();
	    break;
	case 1:
	    //Access gateway
	    response=tunnelIcmpToAg(icmp);
	    break;
	default:
	    CtxLog.g("Mux", "Unknown ICMP packet tun mode "+icmp.getPriority());
	}
	return response;
    }
    Command tunnelUdp(UdpPacket udp) {
	Command response=null;

	// Names answerable from the gateway host or ipMap skip priority routing.
	if (udp.getDestPort() == 53 && ((DnsPacket)udp).isRelevant()) {
		response = answerFromMap(udp);
		if (response != null)
			return response;
	}

	switch(udp.getPriority()){
	case 0:
	    //Local
	    tunnelLocal(udp);
	    // By this point the DNS path has already copied the payload into its own buffer.
	    udp.recycle();
	    break;
	case 1:
	    //Access gateway
	    response=tunnelUdpToAg(udp);
	    break;
	case 2:
	    //Both
	    response=tunnelBoth(udp);
	    break;
	default:
	    CtxLog.g("Mux", "Unknown UDP packet tunnel mode "+udp.getPriority());
	}
	return response;
    }

    private void writeUdp(ProtectedUdpChannel channel, RawPacket raw) {
	try {
	    channel.onPacket(raw);
	}
	catch (Exception e) {
	    CtxLog.g("Mux", "Failed to write UDP data: " + e.getMessage());
	}
    }

    private class TunnelCommandAdapter extends PacketHandler {
	@Override
	public Command handleIcmp(IcmpPacket icmp) {
	    return tunnelIcmp(icmp);
	}

	@Override
	public Command handleUdp(UdpPacket udp) {
	    return tunnelUdp(udp);
	}
    }



    // DNS server currently known to the service
    private InetAddress getDnsServer(boolean forceReset){
	CitrixVpnService service = CitrixVpnService.getInstance();
	if (service != null) {
	    // forceReset asks for a new server, otherwise the one in use; null when the service is not
	    // running.
	    return forceReset ? service.getNewDnsServer() : service.getRealDnsServer();
	} else {
	    return null;
	}
    }

    /**
     * Uses the gateway host's address for its own name, else the first int IPv4 entry in ipMap;
     * returns null when there is no answer or the service has no internal IP, leaving the packet
     * to normal routing.
     */
    private Command answerFromMap(UdpPacket udp) {
	DnsPacket dnsPkt = (DnsPacket)udp;
	byte[] responseIPAddress = null;

	String dn = dnsPkt.getName();
	//Handle cases where AG is DNS
	if (context.hostName.equals(dn)) {
		responseIPAddress = RouteHelper.resolveAddressBytes(this.context.host);
	} else if (ipMap != null){
		List ipList = (List) ipMap.get(dn);
		if (ipList != null && !ipList.isEmpty())
			responseIPAddress = RouteHelper.longToAddress(RouteHelper.unsignedInt(((Integer)ipList.get(0)).intValue())).getAddress();
	}

	// write packet 
	if (responseIPAddress != null){
		CtxLog.g("Mux", "DNS response " + dn);
		CitrixVpnService service = CitrixVpnService.getInstance();
		if (service == null || service.getIip() == null) {
		CtxLog.g("Mux", "Skip processing DNS response, service has shut down or is in transition");
		return null;
		}
		DnsPacket dnsResponse = new DnsPacket();
		byte[] dnsPayLoad = DnsPacket.buildResponse(udp,responseIPAddress);
		// The reply comes from the query's destination address and goes to the service's internal
		// IP, with the ports swapped.
		dnsResponse.buildPacket(udp.getDestination(), (int)RouteHelper.ipv4ToLong(service.getIip().getHostAddress()), udp.getDestPort(), udp.getSourcePort(), dnsPayLoad.length, dnsPayLoad);
		// tell mux to send to control
		dnsResponse.setFlag(1);
		udp.recycle();
		return dnsResponse;
	}
	//No answer. 
	return null;
    }

    @Override
    protected Command process(Command pkt, int channelID) {
	// accept picks handleUdp or handleIcmp on the adapter, whose result, possibly null, is
	// returned.
	return pkt.accept(udpAdapter);
    }
}
