/*
 * Reads and rewrites DNS messages carried in UDP packets. process is the entry point:
 * checkManagedApp clears a marker bit if it is set and recomputes checksums, then a standard
 * single-question query goes to parseName and is marked relevant if it asks for an A or any-type
 * record with a non-empty name. The static buildQuery and buildResponse copy a request's DNS bytes
 * into a new array and overwrite the header after the ID; buildResponse also appends one fixed
 * answer that carries a given IPv4 address. getName parses lazily and caches the result through
 * nameParsed.
 */
package net.ixvevel;

import com.pelvaro.worx.sdk.CtxLog;
import net.zentanor.RouteHelper;
import pool.ByteBufferItem;

import java.nio.ByteBuffer;

/**
 * Helper class for dealing with raw DNS packets.
 */

public class DnsPacket extends UdpPacket {
    /**
     * Copied over bytes 2 to 11 of a query, so the two-byte ID at the start is kept.
     */
    private static final byte[] QUERY_HEADER = {
            (byte)0x80, (byte)0x03, /* flags */
            (byte)0x00, (byte)0x01, /* questions */
            (byte)0x00, (byte)0x00, /* answers */
            (byte)0x00, (byte)0x00, /* NS */
            (byte)0x00, (byte)0x00, /* additional records */
    };

    private static final byte[] RESPONSE_HEADER = {
            (byte)0x85, (byte)0x80, /* flags */
            (byte)0x00, (byte)0x01, /* questions */
            (byte)0x00, (byte)0x01, /* answers */
            (byte)0x00, (byte)0x00, /* NS */
            (byte)0x00, (byte)0x00, /* additional records */
    };

    /**
     * Sixteen bytes appended after the copied request; buildResponse overwrites the final four
     * with the address.
     */
    private static final byte[] ANSWER_RECORD = {
            (byte)0xc0, (byte)0x0c, /* pointer to domain name in question */
            (byte)0x00, (byte)0x01, /* answer type: A record */
            (byte)0x00, (byte)0x01, /* class code: Internet */
            (byte)0x00, (byte)0x00, (byte)0x0e, (byte)0x10, /* ttl: fixed 1 hour */
            (byte)0x00, (byte)0x04, /* response length: 4 bytes */
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, /* IP... */
    };
    private static boolean skipManagedCheck = false;
    /**
     * Set by process once the query passes every check and has a non-empty name.
     */
    private boolean relevant = false;
    /**
     * True when the marker bit was found, and also when it was not found but skipManagedCheck is
     * false.
     */
    private boolean fromManagedApp = false;
    /**
     * Guards the lazy parse in getName. It stays false after a failed parse, so getName retries on
     * each call.
     */
    private boolean nameParsed = false;
    private short recordType; /* only valid after parseName; indicates the requested record type */
    private String name = null;

    /**
     * Bytes 2 and 3 of the DNS message hold the flag bits; these getters mask and shift single
     * fields for toString.
     */
    private int getTruncated() {
        return (getBytes()[getPayloadOffset() + 2] & 0x02) >> 1;
    }

    private int getReserved() {
        return (getBytes()[getPayloadOffset() + 3] & 0x70) >> 4;
    }

    private int getAuthoritative() {
        return (getBytes()[getPayloadOffset() + 2] & 0x04) >> 2;
    }

    /**
     * The counts are big-endian 16-bit values at offsets 4 to 11, each built from two bytes.
     */
    private int getAnswerCount() {
        return (getBytes()[getPayloadOffset() + 6] << 8) + getBytes()[getPayloadOffset() + 7];
    }

    /**
     * The UDP length minus its 8-byte header gives the DNS message size, which must be at least 12
     * (a full DNS header) and must fit in the array after the payload offset. For example, a UDP
     * length of 45 gives 37.
     */
    private static int dnsLength(UdpPacket request) {
        int length = request.getLength() - 8;
        int available = request.getBytes().length - request.getPayloadOffset();
        if (length < 12 || length > available) {
            throw new IllegalArgumentException("invalid UDP length: " + request.getLength() + ", available: " + available);
        }
        return length;
    }

    public static byte[] buildQuery(UdpPacket request) {
        int length = dnsLength(request);
        byte[] query = new byte[length];
        System.arraycopy(request.getBytes(), request.getPayloadOffset(), query, 0, length);
        // Order matters: the request is copied first, then the fixed header overwrites offsets 2
        // to 11 while the original ID and question stay in place.
        System.arraycopy(QUERY_HEADER, 0, query, 2, QUERY_HEADER.length);
        return query;
    }

    public static byte[] buildResponse(UdpPacket request, byte[] address) {
        int length = dnsLength(request);
        // Room for the whole request plus the 16-byte answer record, so a 37-byte request gives 53
        // bytes.
        byte[] response = new byte[length + ANSWER_RECORD.length];
        System.arraycopy(request.getBytes(), request.getPayloadOffset(), response, 0, length);
        System.arraycopy(RESPONSE_HEADER, 0, response, 2, RESPONSE_HEADER.length);
        System.arraycopy(ANSWER_RECORD, 0, response, length, ANSWER_RECORD.length);
        // The address lands in the last four bytes. It must be at most four bytes long or
        // arraycopy throws; a shorter array leaves the remaining bytes zero.
        System.arraycopy(address, 0, response, response.length - 4, address.length);

        return response;
    }

    /**
     * Reads the first question name as length-prefixed labels that start right after the 12-byte
     * header and joins them with dots, then reads the two bytes after the terminating zero as the
     * record type. For example, labels 3 a b c, 2 d e, 0 give "abc.de". On any bounds or length
     * failure it logs and returns with an empty name and nameParsed still false.
     */
    private void parseName(byte[] data, int offset) {
        short index = (short) (offset + 12);

        // Reset first, so an early return leaves an empty name rather than a stale one.
        this.name = "";
        StringBuilder name = new StringBuilder(32);

        while (index < data.length && data[index] != 0 ) {
            short length = (short) data[index++];
            if (index + length > data.length) {
                CtxLog.Error("DNS", "name is longer than dns packet? index: " + index + ", len: " + length + ", data len: " + data.length);
                return;
            }
            // Caps the collected characters at 256, checked before each label is copied.
            if (name.length() + length > 256) {
                CtxLog.Error("DNS", "name is longer than max");
                return;
            }

            while (length-- > 0) {
                // Each byte becomes one char directly, with no charset decoding.
                name.append((char)data[index++]);
            }

            name.append('.');
        }

        // index sits on the terminating zero, so the type occupies index+1 and index+2, and both
        // must be inside the array. This check also catches a loop that ran off the end.
        if (index + 2 >= data.length) {
            CtxLog.Error("DNS", "dns packet ends before question type? index: " + index + ", data len: " + data.length);
            return;
        }

        int nameLength = name.length();
        // Drops the dot appended after the last label.
        if (nameLength > 0 && name.charAt(nameLength - 1) == '.') {
            name.deleteCharAt(nameLength - 1);
        }
        this.name = name.toString();

        // Big-endian type: bytes 0x00 0x01 give 1, and bytes 0x00 0xFF give 255.
        this.recordType = (short) (((short)data[index+1] << 8) | (data[index+2] & 0xFF));
        nameParsed = true;
        CtxLog.Info("DNS", "DNS name:" + this.name + " type " + recordType);
    }

    private int getNameserverCount() {
        return (getBytes()[getPayloadOffset() + 8] << 8) + getBytes()[getPayloadOffset() + 9];
    }

    private int getOpcode() {
        return (getBytes()[getPayloadOffset() + 2] & 0x78) >> 3;
    }

    private int getAuthorityCount() {
        return (getBytes()[getPayloadOffset() + 10] << 8) + getBytes()[getPayloadOffset() + 11];
    }

    private int isResponse() {
        return (getBytes()[getPayloadOffset() + 2] & 0x80) >> 7;
    }

    private int getQuestionCount() {
        return (getBytes()[getPayloadOffset() + 4] << 8) + getBytes()[getPayloadOffset() + 5];
    }

    private int isRecursionAvailable() {
        return (getBytes()[getPayloadOffset() + 3] & 0x80) >> 7;
    }

    private int getRcode() {
        return getBytes()[getPayloadOffset() + 3] & 0x0F;
    }

    private int isRecursionDesired() {
        return (getBytes()[getPayloadOffset() + 2]) & 0x01;
    }

    /**
     * Reads the flag byte at offset+2 of the DNS message. When the marker bit is set, it is
     * cleared in the shared array, the array is reattached as a new buffer item, and the UDP and
     * IP checksums are recomputed because a covered byte changed.
     */
    public void checkManagedApp(byte[] data, int offset) {
        byte flags = data[offset+2];
        if ((flags & 0x40) == 0x40) { /* managed app marker bit is set */
            fromManagedApp = true;
            CtxLog.g("DNS", "Packet came from Managed App");
            data[offset+2] = (byte)(flags & 0xBF); /* clear the marker bit */
            attach(new ByteBufferItem(ByteBuffer.wrap(data)));
            computeChecksum(true);
            computeIpChecksum(true);
        } else {
            fromManagedApp = !skipManagedCheck;
        }
    }

    /**
     * Builds a fresh UDP/IPv4 packet around a DNS message. The headers are written first, then the
     * payload is copied 8 bytes past the UDP start, and the checksums come last because they cover
     * those bytes. len must be at least buffer.length for the copy to fit.
     */
    public void buildPacket(int srcAddr, int destAddr, short srcPort, short destPort, int len, byte buffer[]) {
        initWithPorts(srcAddr, destAddr, srcPort, destPort, len);
        setPayload(ByteBuffer.wrap(buffer), 0, buffer.length);
        computeChecksum(true);
        computeIpChecksum(true);
    }

    public String getName() {
        if (!nameParsed) {
            parseName(getBytes(), getPayloadOffset());
        }
        return name;
    }

    /**
     * Each byte is masked before the two are combined, so 0x12 and 0xAB give 0x12AB.
     */
    public Integer getId() {
        return ((getBytes()[getPayloadOffset()] & 0xff) << 8) | (getBytes()[getPayloadOffset() + 1] & 0xff);
    }

    public boolean isRelevant() {
        return relevant;
    }

    @Override
    public String toString() {
        StringBuilder c = new StringBuilder();
        byte[] payload = getBytes();

        c.append(RouteHelper.longToIp(getSourceAddress()))
                .append(":")
                .append(getSourcePort() & 0xFFFF)
                .append("-->")
                .append(RouteHelper.longToIp(getDestination()))
                .append(":")
                .append(getDestPort() & 0xFFFF)
                .append(" id: ")
                .append(String.format("%02X%02X", payload[getPayloadOffset()], payload[getPayloadOffset() + 1]))
                .append(" qr: ")
                .append(isResponse())
                .append(" oc: ")
                .append(getOpcode())
                .append(" aa: ")
                .append(getAuthoritative())
                .append(" tc: ")
                .append(getTruncated())
                .append(" rd: ")
                .append(isRecursionDesired())
                .append(" ra: ")
                .append(isRecursionAvailable())
                .append(" zz: ") 
                .append(getReserved())
                .append(" rc: ")
                .append(getRcode())
                .append(" qs: ")
                .append(getQuestionCount())
                .append(" as: ")
                .append(getAnswerCount())
                .append(" ns: ")
                .append(getNameserverCount())
                .append(" os: ")
                .append(getAuthorityCount())
                .append(" name: ");


        int end = getTotalLength();
                c.append(getName());
        // After the name, prints every byte from the question onward, up to the IP total length,
        // in hex.
        for (int index = getPayloadOffset() + 12; index < end; index++) {
            c.append(String.format(" %02X", payload[index]));
        }

        return c.toString();
    }

    public void process() {
        byte[] data = getBytes();
        int offset = getPayloadOffset();

        this.checkManagedApp(data, offset);

        // Mask 0xf8 covers the response bit and the four opcode bits, so only a query with opcode
        // 0 passes. Only the low byte of the question count is checked, and it must be 1.
        if ((data[offset + 2] & 0xf8) != 0 || data[offset + 5] != 1) {
            return; /* not a standard query or not a single question */
        }
        parseName(data, offset);
        // The value 255 matches the any-type request. If parsing stopped before the type,
        // recordType keeps its earlier value, but the empty name still leaves relevant false.
        if (recordType != 1 && recordType != (short)255) {
            CtxLog.g("DNS", "Not an A or * record request, skipping");
            return; /* not an A or * record */
        }

        if (!name.isEmpty()) {
            relevant = true;
        }
    }

}
