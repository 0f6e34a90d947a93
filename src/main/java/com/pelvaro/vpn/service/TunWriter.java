/*
 * Acts as a pipeline dispatcher stage that writes IP packets coming from the gateway into the tun
 * descriptor. For each IpPacket, process may rewrite the source address through
 * VpnSettings.mapAddress, traces the packet at log level 15 or higher (decoding replies from port
 * 53 as DNS), writes getTotalLength bytes to the tun stream and recycles the packet. Every
 * command, IP or not, is then passed on to super.process.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;

import app.pipeline.AbstractDispatcher;
import app.pipeline.BlockingBuffer;

import pool.ByteBufferItem;

import com.pelvaro.worx.sdk.CtxLog;

import vpn.config.VpnSettings;

import net.io.PacketWriter;

import net.ixvevel.Command;
import net.ixvevel.DnsPacket;
import net.ixvevel.IcmpPacket;
import net.ixvevel.IpPacket;
import net.ixvevel.TcpPacket;
import net.ixvevel.UdpPacket;

import net.zentanor.RouteHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.xbill.DNS.Message;

public class TunWriter extends AbstractDispatcher {
    private final VpnSettings addressMapper;
    /**
     * Wraps the tun descriptor, so each write hands one packet back to the device side of the VPN.
     */
    private final FileOutputStream tunOutput;

    TunWriter(ParcelFileDescriptor tun, VpnSettings addressMapper) {
        super(null, null);
        this.addressMapper = addressMapper;
        this.tunOutput = new FileOutputStream(tun.getFileDescriptor());
    }

    /**
     * Parses the UDP payload as a dnsjava Message only to trace it; a parse failure is dropped, so
     * logging never blocks the write.
     */
    private void logDnsResponse(UdpPacket udp) {
        byte[] packetBytes = udp.getBytes();
        // The UDP header is 8 bytes, so a UDP length of 40 leaves 32 payload bytes. A first fragment
        // holds fewer bytes than its UDP length says, so only the bytes present are read.
        int payloadLength = Math.min(udp.getLength() - 8, udp.getTotalLength() - udp.getPayloadOffset());
        byte[] payload = new byte[payloadLength];
        System.arraycopy(packetBytes, udp.getPayloadOffset(), payload, 0, payloadLength);
        try {
            Message dnsMessage = new Message(payload);
            CtxLog.traceFormat("Tun", "DNS response: %s", new Object[]{dnsMessage.toString()});
        } catch (IOException e) {
        }
    }

    /**
     * Calls computeChecksum(true) on the IP header and on the ICMP, TCP or UDP header matching the
     * packet's class; any other protocol gets only the IP header call.
     */
    private void disableChecksums(IpPacket ipPkt) {
        ipPkt.computeIpChecksum(true);
        if (ipPkt instanceof IcmpPacket) {
            ((IcmpPacket) ipPkt).computeChecksum(true);
        } else if (ipPkt instanceof TcpPacket) {
            ((TcpPacket) ipPkt).computeChecksum(true);
        } else if (ipPkt instanceof UdpPacket) {
            ((UdpPacket) ipPkt).computeChecksum(true);
        }
    }

    /**
     * Turns the 32-bit source into an InetAddress so VpnSettings can map it; when mapAddress
     * returns the same address, the ints compare equal and the packet stays untouched.
     */
    private void spoofSourceAddress(IpPacket ipPkt) {
        int origSourceAddress = ipPkt.getSourceAddress();
        InetAddress sourceAddr = RouteHelper.longToAddress(origSourceAddress);
        InetAddress toAddr = this.addressMapper.mapAddress(sourceAddr);
        // Narrowing to int keeps the low 32 bits, which hold the whole IPv4 address.
        int newSourceAddress = (int) RouteHelper.addressToLong(toAddr);
        if (newSourceAddress != origSourceAddress) {
            CtxLog.logFormat("Tun", "Found address that needs spoofing in packet. " +
                            "Spoofed: %s, Real: %s",
                    new Object[]{toAddr, sourceAddr});
            ipPkt.setSourceAddress(newSourceAddress);
            disableChecksums(ipPkt);
        }
    }

    @Override // app.pipeline.AbstractDispatcher
    protected Command process(Command packet, BlockingBuffer in) {
        IpPacket loggedPkt;
        try {
            if (packet instanceof IpPacket) {
                IpPacket ipPkt = (IpPacket) packet;
                if (this.addressMapper.isAddressSpoofing()) {
                    spoofSourceAddress(ipPkt);
                }
                // Below level 15 none of the DNS parsing or string building runs.
                if (CtxLog.getLevel() >= 15) {
                    if ((ipPkt instanceof UdpPacket) && ((UdpPacket) ipPkt).getSourcePort() == 53) {
                        // Wraps the same bytes in a DnsPacket so the trace line shows the DNS view
                        // instead of the plain IP view.
                        DnsPacket dnsPkt = new DnsPacket();
                        dnsPkt.attach(new ByteBufferItem(ByteBuffer.wrap(ipPkt.getBytes())));
                        logDnsResponse((UdpPacket) ipPkt);
                        loggedPkt = dnsPkt;
                    } else {
                        loggedPkt = ipPkt;
                    }
                    CtxLog.trace("Tun", "gw -> app [" + loggedPkt.toString() + "]");
                }
                // Writes only getTotalLength bytes, since the backing array can be longer than the
                // packet.
                this.tunOutput.write(ipPkt.getBytes(), 0, ipPkt.getTotalLength());
                PacketWriter.recycle((IpPacket) packet);
            }
        } catch (IOException ioe) {
            CtxLog.logError("Tun", ioe.getLocalizedMessage());
        }
        return super.process(packet, in);
    }
}
