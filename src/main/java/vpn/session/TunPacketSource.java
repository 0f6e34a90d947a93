/*
 * Reads one raw IPv4 packet per nextItem call from the tun descriptor into a pooled 1500-byte
 * buffer, checks its length, wraps it in a pooled ICMP, TCP, UDP or DNS packet object by protocol
 * and starts it at priority 1. When address rewriting is enabled, bypassed destinations are sent
 * direct and spoofed ones replaced before the packet goes to PacketWriter and is returned as the
 * Command. Failed reads, bad lengths, other protocols and errors yield null.
 */
package vpn.session;

import android.os.ParcelFileDescriptor;

import com.pelvaro.vpn.nativeinterface.JNIInterface;
import com.pelvaro.worx.sdk.CtxLog;

import app.pipeline.WorkerLoop;
import net.io.PacketWriter;
import net.zentanor.RouteHelper;
import net.ixvevel.Command;
import net.ixvevel.DnsPacket;
import net.ixvevel.IcmpPacket;
import net.ixvevel.IpPacket;
import net.ixvevel.TcpPacket;
import net.ixvevel.UdpPacket;
import pool.ByteBufferItem;
import pool.ObjectPool;
import pool.PoolItem;
import vpn.config.VpnSettings;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class TunPacketSource extends WorkerLoop {

  /**
   * The descriptor number is only valid while the ParcelFileDescriptor passed in stays open.
   */
  private final int tunFd;
  private final VpnSettings settings;

  private final ObjectPool tcpPool =
      new ObjectPool(100, true) {
        @Override
        public PoolItem createItem() {
          return new TcpPacket();
        }
      };

  private final ObjectPool udpPool =
      new ObjectPool(100, true) {
        @Override
        public PoolItem createItem() {
          return new UdpPacket();
        }
      };

  /**
   * A separate DnsPacket pool lets SplitDnsFilter later cast port-53 UDP packets to DnsPacket.
   */
  private final ObjectPool dnsPool =
      new ObjectPool(100, true) {
        @Override
        public PoolItem createItem() {
          return new DnsPacket();
        }
      };

  private final ObjectPool icmpPool =
      new ObjectPool(100, true) {
        @Override
        public PoolItem createItem() {
          return new IcmpPacket();
        }
      };

  private final ObjectPool bufferPool =
      new ObjectPool(100, true) {
        @Override
        public PoolItem createItem() {
          // Sized to the 1500-byte maximum passed to readFromInterface, so a read fits the backing
          // array.
          return new ByteBufferItem(ByteBuffer.allocate(1500));
        }
      };

  public TunPacketSource(ParcelFileDescriptor vpn, VpnSettings settings) {
    this.tunFd = vpn.getFd();
    this.settings = settings;
  }

  /**
   * Compares the IPv4 total-length field at bytes 2-3, read big-endian, with the byte count from
   * the read: 60 bytes read with 60 in the header passes, with 52 it is dropped.
   */
  private boolean isLengthConsistent(ByteBuffer bb, int rfLen, byte proto) {
    short len = bb.getShort(2);

    if (len != rfLen) {
      CtxLog.r(
          "Tun",
          "Dropping IP packet with inconsistent packet length. Expected: %d, LenInIPHdr: %d, proto: %d",
          rfLen,
          (int) len,
          proto & 0xFF);

      return false;
    }

    return true;
  }

  private IcmpPacket buildIcmp(ByteBufferItem bufferItem) {
    IcmpPacket icmp = (IcmpPacket) icmpPool.acquire();
    icmp.setPriority(1);
    icmp.reset();
    icmp.attach(bufferItem);
    icmp.setFlag(1);
    return icmp;
  }

  private IpPacket buildTcp(ByteBufferItem bufferItem) {
    TcpPacket tcp = (TcpPacket) tcpPool.acquire();
    tcp.setPriority(1);
    tcp.reset();
    tcp.attach(bufferItem);
    tcp.getTotalLength();
    tcp.setFlag(2);

    // SYN set and ACK clear
    if ((tcp.getTcpFlags() & 0x12) == 2) {
      tcp.setTimestamp(System.currentTimeMillis());
    }

    return tcp;
  }

  private UdpPacket buildUdp(ByteBuffer bb, ByteBufferItem bufferItem) {
    UdpPacket udp = null;

    // Offset 22 is the UDP destination port when the IPv4 header has the minimal 20 bytes, plus 2
    // into the UDP header.
    boolean isDns = bb.getShort(10 + 12) == 53;
    if (isDns) {
      udp = (UdpPacket) dnsPool.acquire();
    } else {
      udp = (UdpPacket) udpPool.acquire();
    }

    udp.setPriority(1);
    udp.reset();
    udp.attach(bufferItem);
    udp.setFlag(1);
    return udp;
  }

  /**
   * TCP and UDP checksums cover a pseudo-header holding the destination address, so they must be
   * redone after the address changes, as must the IP header checksum.
   */
  private void recomputeChecksums(IpPacket pkt) {
    pkt.computeIpChecksum(true);

    if (pkt instanceof IcmpPacket) ((IcmpPacket) pkt).computeChecksum(true);
    else if (pkt instanceof TcpPacket) ((TcpPacket) pkt).computeChecksum(true);
    else if (pkt instanceof UdpPacket) ((UdpPacket) pkt).computeChecksum(true);
  }

  private void rewriteDestination(IpPacket pkt) {
    int dst = pkt.getDestination();
    InetAddress address = RouteHelper.longToAddress(dst);
    if (settings.isBypassed(address)) {
      CtxLog.i("Tun", "Tunneling %s directly", address);
      pkt.setPriority(0); // Force-direct the traffic
      return;
    }
    InetAddress rewrite = settings.getRealAddress(address);
    int realAddress = (int) RouteHelper.addressToLong(rewrite);
    if (realAddress != dst) {
      CtxLog.i("Tun",
          "Found spoofed address in packet. Spoofed: %s, Real: %s",
          address,
          rewrite);

      pkt.setDestination(realAddress);
      recomputeChecksums(pkt);
    }
  }

  @Override
  public Command nextItem() {
    ByteBufferItem bufferItem = (ByteBufferItem) bufferPool.acquire();
    ByteBuffer bb = bufferItem.getBuffer();
    // The count of bytes read; zero or less yields null with nothing parsed.
    int rfLen = JNIInterface.readFromInterface(tunFd, bb.array(), 1500, 5000000);

    if (rfLen <= 0) {
      return null;
    }

    Command cmd = null;

    try {
      bb.limit(rfLen);
      // Byte 9 is the IPv4 protocol field: 1 is ICMP, 6 TCP, 17 UDP; any other value leaves cmd
      // null and nothing is written.
      final byte ipProto = bb.get(9);

      if (!isLengthConsistent(bb, rfLen, ipProto)) {
        return null;
      }

      CtxLog.f("Tun", "tun -> app -> gw, proto: %d", ipProto & 0xFF);
      switch (ipProto) {
        case 1:
          cmd = buildIcmp(bufferItem);
          break;
        case 6:
          cmd = buildTcp(bufferItem);
          break;
        case 17:
          cmd = buildUdp(bb, bufferItem);
          break;
      }

      if (cmd != null) {
        // Rewriting comes before PacketWriter.write, so the written packet carries the real
        // destination or the direct priority.
        if (settings.isRewriteEnabled()) {
          rewriteDestination((IpPacket) cmd);
        }
        CtxLog.d("Tun", "app -> gw [" + cmd.toString() + "]");
        PacketWriter.write((IpPacket) cmd);
      }
    } catch (Exception e) {
      CtxLog.Warning("Tun", "Error while processing packet: " + e.getMessage());
      return null;
    }

    return cmd;
  }
}
