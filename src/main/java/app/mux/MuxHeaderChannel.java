package app.mux;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import app.pipeline.MessageSink;
import app.pipeline.ThreadedPipeline;

import net.ixvevel.Command;
import net.ixvevel.FinishablePacket;
import net.ixvevel.IcmpPacket;
import net.ixvevel.IpPacket;
import net.ixvevel.PacketHandler;
import net.ixvevel.RawPacket;
import net.ixvevel.UdpPacket;

import net.calnelin.ConnectionStack;

import vpn.session.HttpEndpoint;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * A pipeline stage that wraps outbound UDP and ICMP trains in the 20-byte MUX header and writes
 * them to the MUX connection. Instances built with the private constructor only hold header values
 * for buildHeader.
 */
public class MuxHeaderChannel extends ThreadedPipeline {
	private static final String TAG = "MuxHeader";
	private MuxPacketHandler channel;
	// Do we really need to provide this to mux?
	private ConnectionStack muxConnection = null;
	private final PacketHandler adapter;
	private HttpEndpoint context;
	private int channelId;

	private static final byte MSG_VERSION = 0x1;

	// Message type for plain UDP data.
	private static final byte MSG_UDP_DATA_CONTROL = 0x12;

	// Mux control related messages types. New message type for each
	// recognized opcode type.
	private static final byte MSG_DNS_REQUEST = 0x15;

	private static final byte MSG_ICMP_PRIORITY_DATA =0x13;
	// General constants
	private static final byte MSG_LEN = 0x14;

	// always 1
	private byte version;

	// message type
	private byte msgType;

	// total length, in bytes not including this header
	private short totalLength;

	// flags
	private short flags;

	// Source IP address (as an unsigned integer)
	private int srcIp;

	// Destination IP address (as an unsigned integer)
	private int dstIp;

	// Source port (as an unsigned short)
	private short srcPort;

	// Destination port (as an unsigned short)
	private short dstPort;

	// checksum
	private short checksum;

	/**
	 * Opens a fresh MUX connection and closes any existing one first. It makes up to 5 attempts.
	 * Each attempt waits at most 5 seconds for the activator thread, plus 1 second of back-off
	 * after a timeout, so the caller can block for about 30 seconds. Returns false if the service
	 * stops or every attempt fails.
	 */
	public boolean connectMux() {
		// if we are already connected, then shut it down
		if (muxConnection != null) {
			muxConnection.close();
			muxConnection = null;
		}

		int numAttempts=0;


		// try a max number interval to open the connection
		final int MAX_ATTEMPTS = 5;
		// Check if the service is running before trying to activate MUX channel.
		while (numAttempts < MAX_ATTEMPTS) {
			// The service is read again on every attempt, so a stop during the retries ends the
			// loop instead of reconnecting.
			CitrixVpnService service = CitrixVpnService.getInstance();
			if (service == null || service.isStopped()) {
				CtxLog.Info(TAG, "VPN service has stopped, not reconnecting MUX.");
				return false;
			}
			numAttempts++;
			final MuxActivator ma=new MuxActivator(context);
			try {
				// use a thread to do this in case of network delays
				// at this stage we need to wait for that MUX channel
				CtxLog.g(TAG, "Connecting MUX channel, attempt: "+numAttempts);
				Thread t = new Thread(ma);
				t.start();
				// The open runs on its own thread so this wait is bounded. A result that arrives
				// after the timeout is handled through takeChannel marking the activator
				// abandoned.
				t.join(TimeUnit.SECONDS.toMillis(5));
				// Taking the channel after the join either claims a finished connection or tells
				// the activator to close one that arrives later.
				muxConnection=ma.takeChannel();
				if (muxConnection!=null){
					break;
				}
				if (t.isAlive()){
					t.interrupt();
					Thread.sleep(TimeUnit.SECONDS.toMillis(1));
				}
			}catch(InterruptedException notExpected){
				if (!ma.abandoned) {
					muxConnection=ma.takeChannel();
				}
				// Restores the interrupt status that the exception cleared.
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (muxConnection == null) {
			// failed to connect the UDP/MUX channel
			CtxLog.Info(TAG, "Can't connect MUX channel in "+numAttempts+" attempts");
			return false;
		}

		// UDP over UR
		channel = new MuxPacketHandler(new MuxChannelCallback(1), channelId, context);
		// incoming data comes in here
		muxConnection.addReader(channel);
		// outgoing data goes through here
		muxConnection.addWriter(channel);
		// Reader and writer are attached before start, so the handler is in place before the
		// connection moves data.
		muxConnection.start();

		CtxLog.Info(TAG, "New MUX channel activated: "+muxConnection);
		return true;
	}



	@Override
	public void start(){
		// The pipeline starts before connecting because packets read from the new connection are
		// dispatched into it. connectMux then blocks this thread for as long as it retries.
		super.start();
		connectMux();
	}

	@Override
	protected Command process(Command pkt, int channelID) {
		return pkt.accept(adapter);
	}

	/**
	 * The MUX handler stays null until connectMux succeeds; until then the relay methods drop
	 * trains.
	 */
	public MuxHeaderChannel(int id, HttpEndpoint context) {
		this.channelId=id;
		this.context = context;
		adapter = new MuxHeaderCommandAdapter();
	}

	/**
	 * Header value holder only: version 1 and flags 0, with no channel or context.
	 */
	private MuxHeaderChannel() {
		version = MSG_VERSION;
		flags = 0;
		adapter = new MuxHeaderCommandAdapter();
	}

	/**
	 * Opens the MUX connection on a separate thread. takeChannel and the tail of run share the
	 * instance lock, so a connection that opens after the caller gave up is closed instead of
	 * kept.
	 */
	private static class MuxActivator implements Runnable  {
		private final HttpEndpoint context;
		private 	ConnectionStack channel;
		private volatile boolean abandoned=false;

		MuxActivator(HttpEndpoint context){
			this.context=context;
			this.channel=null;
		}

		/**
		 * Called by connectMux after the join. A null result marks this activator abandoned.
		 */
		ConnectionStack takeChannel(){
			synchronized(this){
				if (this.channel == null)
					this.abandoned = true;
				return channel;
			}
		}

		@Override
		public void run() {
			try{
				channel = ConnectionStack.open(ConnectionStack.ConnectionType.MUX,context, 0 ,"","");
				synchronized(this){
					if (null != channel) {
						CtxLog.Info(TAG, "/cs returned 200 for UDP");
						if (abandoned){
							CtxLog.Info(TAG,"closing abandoned MUX channel");
							channel.close();
							channel=null;
						}
					} else {
						CtxLog.Info(TAG, "/cs returned null for MUX");
					}
				}
			}catch(Exception e){
				// A failure leaves channel null, which connectMux counts as a failed attempt.
				CtxLog.k(TAG, "MUX activation failed...", e);
			}

		}
	}

	// invoked by MuxPacketHandler
	private class MuxChannelCallback extends MessageSink {
		private final int channelId;
		public MuxChannelCallback(int channelId) {
			this.channelId=channelId;
		}

		/**
		 * Tags each message with this sink's channel id before handing it to the enclosing
		 * pipeline's dispatch.
		 */
		@Override
		public void deliver(Command msg) {
			msg.setFlag(channelId);
			MuxHeaderChannel.this.dispatch(msg);
		}
	}
	private class MuxHeaderCommandAdapter extends PacketHandler {
		private void logWriteError(Exception e) {
			CtxLog.g("MuxHeader", "Failed to write UDP data: " + e.getMessage());
		}

		/**
		 * Sends the single ICMP packet of a finished train. The whole IP packet, from offset 0,
		 * follows the header, and ports and checksum are zero. The cast expects the first packet
		 * to be ICMP.
		 */
		private void relayUdpRequest(FinishablePacket finishable) {
			//TODO : we should mark the MuxChannel object's state to indicate this is not working, object which produced ipPkt is still connected
			if(MuxHeaderChannel.getChannel(MuxHeaderChannel.this) == null){
				return;
			}


			IpPacket ipPkt = (IcmpPacket) finishable.get(0);

			MuxHeaderChannel muxHeader = new MuxHeaderChannel();
			MuxHeaderChannel.setType(muxHeader, MSG_ICMP_PRIORITY_DATA);
			MuxHeaderChannel.setDstPort(muxHeader, (short) 0);
			MuxHeaderChannel.setSrcPort(muxHeader, (short) 0);
			// Addresses are swapped relative to the packet, as in relayUdpResponse.
			MuxHeaderChannel.setSrcIp(muxHeader,ipPkt.getDestination());
			MuxHeaderChannel.setDstIp(muxHeader,ipPkt.getSourceAddress());
			MuxHeaderChannel.setChecksum(muxHeader,(short) 0);//bypass chksum
			// The length is stored as a short. putShort writes the low 16 bits, so 40000 (-25536
			// as a short) still goes out as 0x9C40.
			MuxHeaderChannel.setTotalLength(muxHeader,(short) ipPkt.getTotalLength());
			RawPacket raw = new RawPacket();
			int headerlen=ipPkt.getTotalLength();
			byte[] headerbuf=buildHeader(muxHeader,headerlen);
			System.arraycopy(ipPkt.getBytes(), 0, headerbuf, MSG_LEN, headerlen);
			raw.setBuffer(headerbuf,0,headerlen + MSG_LEN,3);
			try {
				MuxHeaderChannel.getChannel(MuxHeaderChannel.this).onPacket(raw);
			}
			catch (Exception e) {
				logWriteError(e);
			}
		}
		/**
		 * Sends a UDP train. Only the first packet gets a header; later packets follow as bare
		 * payload through the same RawPacket. Every packet after the first, and the train itself,
		 * are recycled here.
		 */
		private void relayUdpResponse(FinishablePacket finishable) {
			//TODO : we should mark the MuxChannel object's state to indicate this is not working, object which produced ipPkt is still connected
			if(MuxHeaderChannel.getChannel(MuxHeaderChannel.this) == null){
				return;
			}
			MuxHeaderChannel muxHeader = new MuxHeaderChannel();

			UdpPacket udp = (UdpPacket) finishable.get(0); //only the first packet in the train gets the mux header

			//muxHeader setup
			MuxHeaderChannel.setDstPort(muxHeader, udp.getSourcePort());
			// Header ports and addresses are the packet's, swapped: the header source is the
			// packet's destination.
			MuxHeaderChannel.setSrcPort(muxHeader, udp.getDestPort());
			MuxHeaderChannel.setSrcIp(muxHeader,udp.getDestination());
			MuxHeaderChannel.setDstIp(muxHeader,udp.getSourceAddress());
			MuxHeaderChannel.setChecksum(muxHeader, (short) 0);//bypass chksum
			// Payload length without the 8-byte UDP header: a UDP length of 108 gives 100.
			MuxHeaderChannel.setTotalLength(muxHeader,(short) (udp.getLength() - 8));
			// A header source port of 53, which is the packet's destination port, marks the
			// message as DNS.
			if(MuxHeaderChannel.getSrcPort(muxHeader)!=53)
				MuxHeaderChannel.setType(muxHeader, MSG_UDP_DATA_CONTROL);
			else
				MuxHeaderChannel.setType(muxHeader, MSG_DNS_REQUEST);

			//prepare buffer
			RawPacket raw = new RawPacket();
			int start=udp.getPayloadOffset();
			// Payload runs from the offset to the end of the packet: length 128 with offset 28
			// gives 100 bytes.
			int payloadSize = udp.getTotalLength() - start;
			byte[] headerbuf=buildHeader(muxHeader,payloadSize);
			System.arraycopy(udp.getBytes(), start, headerbuf, MSG_LEN, payloadSize);
			
			raw.setBuffer(headerbuf, 0, payloadSize + MSG_LEN,3);
			try {
				MuxHeaderChannel.getChannel(MuxHeaderChannel.this).onPacket(raw);
			}
			catch (Exception e) {
				logWriteError(e);
			}

			//send the rest of the fragments if any
			Iterator pktIterator = finishable.iterator();
			if (pktIterator.hasNext()) {
				// The first packet was already sent with the header above.
				pktIterator.next(); //skip the first packet in the list
			}
			while(pktIterator.hasNext()) {
				UdpPacket udpPkt = (UdpPacket) pktIterator.next();
				try {
					raw.setBuffer(udpPkt.getBytes(), udpPkt.getPayloadOffset() , udpPkt.getTotalLength() - udpPkt.getPayloadOffset() ,3);
					MuxHeaderChannel.getChannel(MuxHeaderChannel.this).onPacket(raw);
				}
				catch (Exception e) {
					logWriteError(e);
				}
				udpPkt.recycle();
			}
			//return the train object to the pool
			finishable.recycle();
		}

		// put the header in front of the data
		private byte[] buildHeader(MuxHeaderChannel muxHeader, int len){
			// Allocate space for the whole MUX data and header in one go
			ByteBuffer bb=ByteBuffer.allocate(len+MSG_LEN);
			// Big-endian, the ByteBuffer default. Layout: version at 0, type at 1, length at 2,
			// source and destination IPv4 at 4 and 8, ports at 12 and 14, checksum at 16, flags at
			// 18. That is 20 bytes in all before the payload.
			bb.put(0,MuxHeaderChannel.getVersion(muxHeader));
			bb.put(1, MuxHeaderChannel.getType(muxHeader));
			bb.putShort(2, MuxHeaderChannel.getTotalLength(muxHeader));
			bb.putInt(4, MuxHeaderChannel.getSrcIp(muxHeader));
			bb.putInt(8, MuxHeaderChannel.getDstIp(muxHeader));
			bb.putShort(12, MuxHeaderChannel.getSrcPort(muxHeader));
			bb.putShort(14, MuxHeaderChannel.getDstPort(muxHeader));
			bb.putShort(16, MuxHeaderChannel.getChecksum(muxHeader));
			bb.putShort(18, MuxHeaderChannel.getFlags(muxHeader));
			return bb.array();
		}

		/**
		 * Bare ICMP and UDP packets are only tagged for channel 1 and passed on without a header.
		 */
		@Override
		public Command handleIcmp(IcmpPacket icmp) {
			// tell dispatcher to send this out via channel 1
			icmp.setFlag(1);
			return icmp;
		}

		@Override
		public Command handleFinishable(FinishablePacket finishable) {
			// Finished trains come from tunnelIcmpToAg and hold one ICMP packet; others are UDP
			// trains. Returning null stops the train here.
			if (finishable.isFinished())
				relayUdpRequest(finishable); //single ICMP packet
			else
				relayUdpResponse(finishable); //UDP packet train
			return null;
		}

		@Override
		public Command handleUdp(UdpPacket udp) {
			// tell dispatcher to send this out via channel 1
			udp.setFlag(1);
			return udp;
		}

		@Override
		public String toString() {
			return " MuxHeaderCommandAdapter Adapter";
		}
	}

	/**
	 * The static accessors below read and write header fields of a value holder built with the
	 * private constructor.
	 */
	static void setType(MuxHeaderChannel muxHeader, byte type) {
		muxHeader.msgType = type;		
	}

	static void setSrcPort(MuxHeaderChannel muxHeader, short port) {
		muxHeader.srcPort = port;
	}

	static void setSrcIp(MuxHeaderChannel muxHeader, int ip) {
		muxHeader.srcIp = ip;		
	}

	/**
	 * @return the dstIp
	 */
	static int getDstIp(MuxHeaderChannel muxHeader) {
		return muxHeader.dstIp;
	}

	/**
	 * @return the dstPort
	 */
	static short getDstPort(MuxHeaderChannel muxHeader) {
		return muxHeader.dstPort;
	}

	/**
	 * @return the checksum
	 */
	static short getChecksum(MuxHeaderChannel muxHeader) {
		return muxHeader.checksum;
	}

	/**
	 * @return the totalLength
	 */
	static short getTotalLength(MuxHeaderChannel muxHeader) {
		return muxHeader.totalLength;
	}

	/**
	 * @return the flags
	 */
	static short getFlags(MuxHeaderChannel muxHeader) {
		return muxHeader.flags;
	}

	/**
	 * @return the srcIp
	 */
	static int getSrcIp(MuxHeaderChannel muxHeader) {
		return muxHeader.srcIp;
	}

	/**
	 * @return the srcPort
	 */
	static short getSrcPort(MuxHeaderChannel muxHeader) {
		return muxHeader.srcPort;
	}

	/**
	 * @return the type
	 */
	static byte getType(MuxHeaderChannel muxHeader) {
		return muxHeader.msgType;
	}

	/**
	 * @return the channel
	 */
	static MuxPacketHandler getChannel(MuxHeaderChannel muxHeader) {
		return muxHeader.channel;
	}


	/**
	 * @return the version
	 */
	static byte getVersion(MuxHeaderChannel muxHeader) {
		return muxHeader.version;
	}


	/**
	 * @param checksum the checksum to set
	 */
	static void setChecksum(MuxHeaderChannel muxHeader,short checksum) {
		muxHeader.checksum = checksum;
	}


	/**
	 * @param dstIp the dstIp to set
	 */
	static void setDstIp(MuxHeaderChannel muxHeader, int dstIp) {
		muxHeader.dstIp = dstIp;
	}

	/**
	 * @param dstPort the dstPort to set
	 */
	static void setDstPort(MuxHeaderChannel muxHeader, short dstPort) {
		muxHeader.dstPort = dstPort;
	}


	/**
	 * @param totalLength the totalLength to set
	 */
	static void setTotalLength(MuxHeaderChannel muxHeader, short totalLength) {
		muxHeader.totalLength = totalLength;
	}


}
