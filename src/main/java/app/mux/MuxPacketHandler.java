/*
 * Parses a byte stream of mux frames from the server into IP packets for the client side. onData
 * appends each chunk to a fixed 64 KiB buffer and cuts off complete frames: byte 0 must be 1, the
 * low nibble of byte 1 selects the protocol and the high nibble the packet kind, bytes 2 and 3
 * give the big-endian payload length, and a 20-byte header precedes the payload. UDP and ICMP
 * frames become pooled packets passed to the MessageSink, while UDP fragments are collected per
 * key in a static map shared by all instances until the last one arrives; DNS replies may be
 * rewritten and recorded on the way.
 */
package app.mux;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import app.pipeline.MessageSink;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dns.HostResolver;
import net.ixvevel.FinishablePacket;
import net.ixvevel.IcmpPacket;
import net.ixvevel.IpPacket;
import net.ixvevel.RawPacket;
import net.ixvevel.UdpPacket;
import net.calnelin.TunnelTask;
import pool.ObjectPool;
import pool.PoolItem;
import vpn.session.HttpEndpoint;

public class MuxPacketHandler extends TunnelTask
{
	/**
	 * Static, so fragments in flight are shared by every handler; keyed by header bytes 14 and 15
	 * as an unsigned 16-bit int.
	 */
	private static final Map sessions = new ConcurrentHashMap<Integer, ReassemblyState>(32);

	private static final int MAX_PACKET_LEN = 65536;
	private static final int MAX_PAYLOAD_LEN = 4096;
	private static final int MUX_HEADER_LEN = 20;
	private static final int MUX_HDR_MAGIC = 1;

	private final MessageSink dispatcher;
	private final int clientId;
	private final HttpEndpoint config;

	/**
	 * Unconsumed frame bytes lie between readStart and readEnd; onData writes each new chunk at
	 * readEnd before it moves readEnd.
	 */
	private byte[] recvBuffer;
	private int readEnd = 0;
	private int readStart = 0;
	private ObjectPool udpPool = null;
	private ObjectPool icmpPool = null;

	public MuxPacketHandler(MessageSink dispatcher, int clientId, HttpEndpoint config)
	{
		super(true);
		this.dispatcher = dispatcher;
		this.clientId = clientId;
		this.config = config;
		recvBuffer = new byte[MAX_PACKET_LEN];
		// Packets come from pools of 100, so UDP and ICMP objects are reused rather than allocated
		// per frame.
		udpPool = new ObjectPool(100, true) {
	        @Override
			public PoolItem createItem()
	        {
	            return new UdpPacket();
	        }
	    };

		icmpPool = new ObjectPool(100, true) {
	        @Override
			public PoolItem createItem()
	        {
	            return new IcmpPacket();
	        }
	    };
	}

	/*
	 * Called when the buffered data is no longer than a mux header. A header-only packet whose
	 * type nibble is 0xA signals a session timeout from the server.
	 */
	private void handlePartialData(int len)
	{
		// readEnd + len - readStart is the count of buffered bytes; exactly a bare header whose
		// byte 1 has high nibble 0xA means session timeout.
		if (readEnd + len - readStart == 20
			&& (this.recvBuffer[readStart+1] & 0xf0) == 0xa0)
		{
			CtxLog.Info("Mux", "Session timeout received from server on MUX");
			CitrixVpnService vpnService = CitrixVpnService.getInstance();
			if (vpnService != null)
				vpnService.sendMessageToReceiver(5003);
			// readEnd is left unchanged, so the next chunk is written over this header.
			return;
		}
		CtxLog.Info("Mux", "partial data received: " + (readEnd + len - readStart));

		// len is 0 when an earlier loop pass already counted the new bytes into readEnd.
		if (len != 0)
		{
			readEnd += len;
		}
	}

	private void reassembleUdpPacket(ReassemblyState info)
	{
		UdpPacket responsePacket = null;
		short totalLen = info.totalLength;

		// totalLength is a short summed from fragment lengths, so a sum above 32767 wraps
		// negative; e.g. 20000 + 20000 becomes -25536 and the packet is dropped here.
		if (totalLen < 0)
		{
			CtxLog.Warning("Mux", "Dropping DNS packet, invalid total size " + totalLen);
			return;
		}

		if (totalLen > MAX_PAYLOAD_LEN)
		{
			CtxLog.l("Mux", "Dropping DNS packet, too big, total size %d > %d", totalLen, MAX_PAYLOAD_LEN);
			return;
		}

		ByteBuffer buff = ByteBuffer.allocate(totalLen);
		Iterator it = info.packets.iterator();

		try
		{
			while (it.hasNext())
			{
				UdpPacket fragment = (UdpPacket)it.next();
				int headerLength = fragment.getPayloadOffset();
				int payloadLength = fragment.getTotalLength() - headerLength;

				// Each fragment contributes the bytes after its own header; a sum larger than
				// totalLength overflows the buffer, and the catch below drops the packet.
				buff.put(fragment.getBytes(), headerLength, payloadLength);
			}
		}
		catch (Exception e)
		{
			CtxLog.k("Mux", "Exception in re-assembling UDP packet ", e);
			return;
		}

		((Buffer) buff).flip();
		responsePacket = new UdpPacket();
		// The first fragment holds the original addresses and ports, so the rebuilt packet takes
		// them from it.
		UdpPacket packet = (UdpPacket) info.packets.get(0);
		responsePacket.initWithPorts(packet.getSourceAddress(),
				packet.getDestination(),
				packet.getSourcePort(),
				packet.getDestPort(),
				buff.limit());

		responsePacket.setChecksum((short)packet.getChecksum());
		responsePacket.setUdpChecksum((short)0);
		responsePacket.setPayload(buff, 0, buff.limit());
		// DNS rewriting runs before the checksum, so the checksum covers the final bytes.
		processDnsResponse(responsePacket);
		responsePacket.computeIpChecksum(true);
		sendToClient(responsePacket);

	}

	private void handleUdpFragment(ByteBuffer readBuff)
	{
		short len = readBuff.getShort(2);
		int srcAddress = readBuff.getInt(4);
		int dstAddress = readBuff.getInt(8);
		char srcPort = readBuff.getChar(12);
		char dstPort = readBuff.getChar(14);
		short sessionId = readBuff.getShort(16);
		// The last fragment's bytes 14 and 15 must match the key startUdpReassembly stored.
		ReassemblyState reassemblyInfo = (ReassemblyState)sessions.get((int)dstPort);
		if (reassemblyInfo != null)
		{
			reassemblyInfo.totalLength += len;
			UdpPacket fragment = (UdpPacket) udpPool.acquire();
			// A zero destination means the client itself, so clientId is used.
			fragment.initUdp(srcAddress, dstAddress == 0 ? clientId : dstAddress, len);
			// fragmentCount holds the next offset in 8-byte units, as startUdpReassembly computed
			// it.
			fragment.setFragmentOffset(reassemblyInfo.fragmentCount);
			// Flags 0 marks this as the final fragment, against 1 on the earlier ones.
			fragment.setFlags(0);
			fragment.setChecksum(sessionId);
			fragment.copyPayloadAt(readBuff, MUX_HEADER_LEN, len, 0);
			fragment.computeIpChecksum(true);
			reassemblyInfo.packets.add(fragment);

			// '5' compares as char value 53, the DNS port; only DNS replies are merged into one
			// packet when rewriting is on, since rewriting needs the whole payload.
			if ('5' == srcPort && this.config.settings.isDnsRewriteEnabled())
			{
				reassembleUdpPacket(reassemblyInfo);
			}
			else
			{
				UdpPacket headerFrag = (UdpPacket) reassemblyInfo.packets.get(0);
				// The first fragment's UDP length becomes the full payload plus the 8-byte UDP
				// header, e.g. 1472 + 1000 payload bytes give 2480.
				headerFrag.setLength((short) (reassemblyInfo.totalLength + 8));

			    Iterator it = reassemblyInfo.packets.iterator();
			    while (it.hasNext())
			    {
			    	UdpPacket udpPacket = (UdpPacket)it.next();
			    	sendToClient(udpPacket);
			    }
			}
		}
		else
		{
			CtxLog.Error("Mux", "Missing server UDP fragment for reassembly");
		}

		// Removed in every case, including when no state was found.
		sessions.remove(Integer.valueOf(dstPort));
	}

	private UdpPacket parseUdpPacket(ByteBuffer readBuff)
	{
	    short len = readBuff.getShort(2);
	    int srcAddress = readBuff.getInt(4);
	    int dstAddress = readBuff.getInt(8);
	    char srcPort = readBuff.getChar(12);
	    char dstPort = readBuff.getChar(14);

	    UdpPacket packet = (UdpPacket) udpPool.acquire();
	    // A zero destination address is replaced by clientId.
	    packet.initWithPorts(srcAddress, dstAddress == 0 ? clientId : dstAddress, srcPort, dstPort, len);
	    packet.setPayload(readBuff, MUX_HEADER_LEN, len);
	    return packet;
	}

	private void startUdpReassembly(ByteBuffer readBuff)
	{
		UdpPacket fragment;

		short len = readBuff.getShort(2);
		int srcAddress = readBuff.getInt(4);
		int dstAddress = readBuff.getInt(8);
		char srcPort = readBuff.getChar(12);
		char identification = readBuff.getChar(14);
		short sessionId = readBuff.getShort(16);
		// This key is the same field handleUdpFragment reads as dstPort.
		ReassemblyState reassemblyInfo = (ReassemblyState)sessions.get((int)identification);
		if (reassemblyInfo == null)
		{
			reassemblyInfo = new ReassemblyState();
			reassemblyInfo.port = sessionId;
			// Next fragment offset in 8-byte units, counting the 8-byte UDP header: a first
			// payload of 1472 gives (1472 + 8) / 8 = 185.
			reassemblyInfo.fragmentCount = (short)((len + 8) / 8);
			reassemblyInfo.totalLength = len;
			reassemblyInfo.packets = new FinishablePacket();
			fragment = (UdpPacket) udpPool.acquire();
			fragment.initWithPorts(srcAddress, dstAddress == 0 ? clientId : dstAddress, srcPort, identification, len);
			fragment.setFragmentOffset(0);
			fragment.setPayload(readBuff, MUX_HEADER_LEN, len);
			reassemblyInfo.packets.add(fragment);
			sessions.put((int)identification, reassemblyInfo);
			fragment.setUdpChecksum((short)0);
		}
		else
		{
			fragment = (UdpPacket) udpPool.acquire();
			fragment.initUdp(srcAddress, dstAddress == 0 ? clientId : dstAddress, len);
			fragment.setFragmentOffset(reassemblyInfo.fragmentCount);
			// Adds this payload's 8-byte units, e.g. a 1480-byte middle fragment moves the next
			// offset from 185 to 370.
			reassemblyInfo.fragmentCount += (len/8);
			reassemblyInfo.totalLength += len;
			fragment.copyPayloadAt(readBuff, MUX_HEADER_LEN, len, 0);
			reassemblyInfo.packets.add(fragment);
		}
		// Flags 1 goes on every fragment collected here; the final one gets 0 in
		// handleUdpFragment.
		fragment.setFlags(1);
		fragment.setChecksum(sessionId);
		fragment.computeIpChecksum(true);
	}

	private boolean handleIcmpPacket(ByteBuffer readBuff)
	{
		// The relative get reads byte 0, the mux marker, since the slice starts at position 0.
		final byte protocol = readBuff.get();
		if(protocol != 1)
		{
			return false;
		}
		final byte temp = readBuff.get(1);
		final short len = readBuff.getShort(2);
		final int srcAddress = readBuff.getInt(4);
		final int dstAddress = readBuff.getInt(8);
		final int prevampedType = (temp & 0xf0);

		// High nibble 0x90 is rejected before the switch.
		if ((prevampedType) == 0x90)
		{
			CtxLog.Warning("Mux", "***ERROR*** ICMP packet error");
			return false;
		}

		IcmpPacket responsePacket = null;

		switch(prevampedType)
		{
		case 0x10 : // 0x01 << 4
			{
				responsePacket = (IcmpPacket) icmpPool.acquire();

				responsePacket.initIcmp(srcAddress, dstAddress == 0 ? clientId : dstAddress, len);
				responsePacket.copyPayloadBytes(readBuff, MUX_HEADER_LEN, len);
				responsePacket.setDestination(dstAddress == 0 ? clientId : dstAddress);
				responsePacket.setSourceAddress(srcAddress);
				break;
			}
		// Fragmented ICMP leaves responsePacket null, so nothing is sent and false is returned.
		case 0x30: // 0x03 << 4
		case 0x20: // 0x02 << 4
			{
				CtxLog.Warning("Mux", "ICMP fragments are not supported for now");
				break;
			}
		default:
			CtxLog.Warning("Mux", "***ERROR*** NetScaler returns Wrong type");
			return false;
		}

		if (responsePacket != null)
		{
			responsePacket.setFlag(1);
			responsePacket.computeIpChecksum(true);
			sendToClient(responsePacket);

			return true;
		}

		return false;
	}

	private void dispatchMuxPacket(int len)
	{
		// Values above Short.MAX_VALUE are refused here, although two length bytes can give up to
		// 65535.
		if (len < 0 || len > Short.MAX_VALUE)
		{
			CtxLog.Warning("Mux", "Unsupported length in mux header: " + len);
			return;
		}

		// slice makes index 0 the frame's first byte, so the handlers read header fields at fixed
		// offsets.
		ByteBuffer buf = ByteBuffer.wrap(this.recvBuffer, readStart, len + MUX_HEADER_LEN).slice();
		byte temp = buf.get(1);
		byte protoType = (byte) (temp & 0x0F);

		switch(protoType)
		{
			case 0x01 :
				CtxLog.Info("Mux", "SIC not supported");
				break;
			case 0x02 : // VPN
				handleMuxPacket(buf);
				break;
			case 0x03 : //ICMP
				handleIcmpPacket(buf);
				break;
			// Control frames are consumed without action.
			case 0x05 : //CTRL
				break;
			default:
				CtxLog.Info("Mux", "Unsupported protocol in mux header");
				break;
		}
	}

	private void sendToClient(IpPacket packet)
	{
		try
		{
			dispatcher.deliver(packet);
		}
		catch (RuntimeException e)
		{
			// A delivery failure is logged and swallowed, so onData keeps parsing the remaining
			// frames.
			CtxLog.Warning("Mux", "Could not deliver packet to client: " + e.getMessage());
		}
	}

	private void processDnsResponse(UdpPacket udpPacket)
	{
		if (udpPacket.getSourcePort() != 53) // not a DNS response
		{
			return;
		}

		byte[] data = udpPacket.getBytes();
		int offset = udpPacket.getPayloadOffset();
		// The UDP length includes its 8-byte header; the rest is the DNS message.
		int len = udpPacket.getLength() - 8;
		byte[] single_DNS_Response = new byte[len];

		System.arraycopy(data, offset, single_DNS_Response, 0, len);

		byte[] processedResponse = this.config.settings.rewriteDnsResponse(single_DNS_Response);

		// A different array means the response changed, and it is copied back over the payload at
		// the same offset.
		if (processedResponse != single_DNS_Response)
		{
			System.arraycopy(processedResponse, 0,data, offset, processedResponse.length);
		}

		// The copy taken before rewriting is recorded, not the rewritten bytes.
		HostResolver.recordDnsResponse(single_DNS_Response);
	}

	private boolean handleMuxPacket(ByteBuffer readBuff)
	{
	    final byte protocol = readBuff.get();
	    final byte temp = readBuff.get(1);
	    if(protocol != 1)
	    {
	    	return false;
	    }

    	UdpPacket responsePacket = null;
    	switch(temp & 0xf0)
    	{
			case 0x10 : // 0x01 << 4, complete UDP packet
				responsePacket = parseUdpPacket(readBuff);
				break;

    		case 0x20 : // 0x02 << 4, UDP fragment, just collect it
    			startUdpReassembly(readBuff);
    			return true;

			case 0x30 : // 0x03 << 4, last UDP fragment
    			handleUdpFragment(readBuff);
    			return true;

    		case 0x70 : // 0x07 << 4
    			CtxLog.Info("Mux", "CSECQ not supported");
    			return false;

    		// Type 0x90 leaves responsePacket null, so the frame is dropped and false is returned.
    		case 0x90 : // 0x09 << 4
    			break;

    		default:
    			CtxLog.Warning("Mux", "***ERROR*** NetScaler returns Wrong type");
    			return false;
    	}

		if (responsePacket != null)
		{
			// Only with rewriting on; processDnsResponse itself skips anything not from port 53.
			if (this.config.settings.isDnsRewriteEnabled())
				processDnsResponse(responsePacket);

			responsePacket.setFlag(1);

    		responsePacket.computeIpChecksum(true);
    		sendToClient(responsePacket);

			return true;
		}

        return false;
	}

	@Override
	public void onError(int errorCode, Throwable e)
	{
		super.onError(errorCode, e);
		if (listener != null) listener.onError(errorCode, e);
		CtxLog.Info("Mux", "MUX gone - endConsuming");
		CitrixVpnService vpnService = CitrixVpnService.getInstance();
		// Losing the mux stream reconnects the mux channel when the service still exists.
		if (vpnService != null)
			vpnService.reconnectMuxChannel();
	}

	@Override
	public void onError(Throwable e)
	{
		super.onError(e);
		if (downstream != null) downstream.onError(e);
		CtxLog.Info("Mux", "MUX gone - endWriting");
	}

	@Override
	public void onPacket(RawPacket packet) throws IOException
	{
		// Outbound packets pass straight to the downstream task.
		downstream.onPacket(packet);
	}

	@Override
	public void onData(final RawPacket raw)
	{
		int _available = raw.getLength();
		// When new data would run past the buffer end, unconsumed bytes move to index 0; e.g.
		// readStart 60000, readEnd 65000 and 2000 new bytes: 5000 bytes move to 0, readEnd becomes
		// 5000 and the new data lands at 5000.
		if (readEnd + _available > MAX_PACKET_LEN)
		{
			System.arraycopy(recvBuffer, readStart, recvBuffer, 0, readEnd - readStart);
			readEnd -= readStart;
			readStart = 0;
		}
		System.arraycopy(raw.getData(), 0, recvBuffer, readEnd, _available);

		// Counts unconsumed bytes including the new chunk, which readEnd does not yet cover.
		int remaining = readEnd - readStart + _available;
		while (remaining > 0)
		{
			// A wrong marker means frame alignment is lost, so all buffered data is discarded.
			if (recvBuffer[readStart] != MUX_HDR_MAGIC)
			{
				CtxLog.Warning("Mux", "no mux header");
				readStart = 0;
				readEnd = 0;
				break;
			}

			if (remaining <= MUX_HEADER_LEN)
			{
				handlePartialData(_available);
				break;
			}
			byte hi = recvBuffer[readStart + 2];
			byte lo = recvBuffer[readStart + 3];

			// Big-endian unsigned length, e.g. bytes 0x01 0x2C give 300.
			int dataLen = ((hi & 0xff) << 8) | (lo & 0xff);

			if (dataLen + MUX_HEADER_LEN > MAX_PACKET_LEN)
			{
				CtxLog.Warning("Mux", "mux packet too large: " + dataLen);
				readStart = 0;
				readEnd = 0;
				break;
			}

			if (remaining < (dataLen + MUX_HEADER_LEN))	// partial IP packet data, skip processing and wait for rest of data to arrive
			{
				// Keeps the partial frame by counting the new bytes into readEnd.
				readEnd += _available;
				break;
			}

			dispatchMuxPacket(dataLen);

			// The data ended exactly on a frame boundary, so the buffer is reset to empty.
			if (remaining == (dataLen + MUX_HEADER_LEN))
			{
				readStart = 0;
				readEnd = 0;
				break;
			}

			// e.g. a 100-byte chunk into an empty buffer whose first frame has dataLen 30 moves
			// readStart to 50, readEnd to 100 and remaining to 50.
			readStart += (dataLen + MUX_HEADER_LEN); // shift the start of the next data packet by the remaining bytes in the mux
			readEnd += _available;
			remaining -= (dataLen + MUX_HEADER_LEN);
			// the new data is now accounted for in readEnd
			_available = 0;
		}
	}

	/**
	 * Progress of one fragmented UDP datagram between its first and last fragment.
	 */
	private static class ReassemblyState
	{
		public short port;
		/**
		 * Next fragment offset in 8-byte units.
		 */
		public short fragmentCount;
		/**
		 * Sum of payload lengths so far; as a short it can wrap negative.
		 */
		public short totalLength;
		public FinishablePacket packets;

		public ReassemblyState()
		{
			port = 0;
			fragmentCount = 0;
			totalLength = 0;
			packets = null;
		}
	}
}
