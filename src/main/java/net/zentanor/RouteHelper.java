/*
 * Converts IPv4 addresses between dotted strings, InetAddress, signed ints and unsigned values
 * held in longs, and computes subnet ranges and CIDR summaries. Long values use the low 32 bits
 * with the first octet highest. getSubnetRange and addressToLong produce inputs for
 * summarizeRange, which prints its blocks with longToIp. resolveIpv4Addresses yields signed ints
 * that unsignedInt maps into the same long form.
 */
package net.zentanor;

import android.util.Pair;

import com.pelvaro.worx.sdk.CtxLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class RouteHelper {
    private static final int[] NETMASKS = new int[]{0, -2147483648, -1073741824, -536870912, -268435456, -134217728, -67108864, -33554432, -16777216, -8388608, -4194304, -2097152, -1048576, -524288, -262144, -131072, -65536, -32768, -16384, -8192, -4096, -2048, -1024, -512, -256, -128, -64, -32, -16, -8, -4, -2, -1};

    /**
     * Keeps the low 8 bits after shifting right by i bytes, so i = 0 gives the lowest octet.
     */
    public static byte extractByte(long j, int i) {
        return (byte) ((int) (j >> (i * 8)));
    }

    public static Pair getSubnetRange(InetAddress inetAddress, int i, boolean z) {
        if (inetAddress instanceof Inet4Address) {
            byte[] address = inetAddress.getAddress();
            long[] jArr = new long[address.length];
            for (int i2 = 0; i2 < address.length; i2++) {
                jArr[i2] = (long) (address[i2] & 255);
            }
            long j = (((jArr[0] << 24) + (jArr[1] << 16)) + (jArr[2] << 8)) + jArr[3];
            long hostMask = hostMask(i);
            long hostBits = j & hostMask;
            if (z) {
                j -= hostBits;
            } else {
                hostMask -= hostBits;
            }
            return new Pair<>(Long.valueOf(j), Long.valueOf(j + hostMask));
        }

        else return null;
    }

    /**
     * Returns signed ints from ipv4ToInt and skips link-local addresses. UnknownHostException
     * escapes through rethrow.
     */
    public static List resolveIpv4Addresses(String str) throws UnknownHostException {
        try {
            ArrayList arrayList = new ArrayList();
            StringBuilder stringBuilder;
            for (InetAddress inetAddress : InetAddress.getAllByName(str)) {
                if (inetAddress instanceof Inet4Address) {
                    if (!inetAddress.isLinkLocalAddress()) {
                        arrayList.add(ipv4ToInt(inetAddress.getHostAddress()));
                    }
                }
            }
            if (arrayList.isEmpty()) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("Failed to get valid IPv4 Address, for :");
                if (str == null) {
                    str = "null address object";
                }
                stringBuilder.append(str);
                throw new UnknownHostException(stringBuilder.toString());
            }
            return arrayList;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Non-IPv4 addresses yield 0, the same value as 0.0.0.0.
     */
    public static long addressToLong(InetAddress inetAddress) {
        long j = 0;
        if (inetAddress instanceof Inet4Address) {
            for (byte b : inetAddress.getAddress()) {
                j = (j << 8) | ((long) (b & 255));
            }
        }
        return j;
    }

    public static InetAddress longToAddress(long j) {
        int i;
        byte[] bArr = new byte[4];
        for (i = 0; i < 4; i++) {
            // Byte i from the low end goes to array slot 3 - i, so the highest octet comes first.
            bArr[3 - i] = extractByte(j, i);
        }
        try {
            return InetAddress.getByAddress(bArr);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Undoes the sign from ipv4ToInt: -1062731443 becomes 3232235853, which is 192.168.1.77.
     */
    public static long unsignedInt(int i) {
        return ((long) i) & 0xffffffffL;
    }

    /**
     * Splits the inclusive range j..j2 into CIDR strings, making each block as large as both its
     * alignment and the remaining count allow. The list is empty when j2 < j.
     */
    public static List summarizeRange(long j, long j2) {
        ArrayList arrayList = new ArrayList();
        while (j2 >= j) {
            int i;
            // Shortest prefix for which j is still a block start
            for (i = 32; i > 0 && ((long) (NETMASKS[i - 1] & j)) == j; i--) {

            }
            // Shortest prefix whose block still fits into the remaining range
            int fitPrefix = (int) (32.0d - Math.floor(Math.log((double) ((1 + j2) - j)) / Math.log(2.0d)));
            if (i < fitPrefix) {
                i = fitPrefix;
            }
            arrayList.add(longToIp(j) + "/" + i);
            // Advances by the block size, 2^(32 - i) addresses.
            j = (long) (((double) j) + Math.pow(2.0d, (double) (32 - i)));
        }
        return arrayList;
    }

    public static int ipv4ToInt(String str) {
        int i;
        int i2 = 0;
        try {
            int[] iArr = new int[4];
            String[] split = str.split("\\.");
            for (i = 0; i < 4; i++) {
                iArr[i] = Integer.valueOf(split[i]);
            }
            // Uses int arithmetic, so a first octet of 128 or above gives a negative result.
            i = (int) ((((iArr[0] << 24) + (iArr[1] << 16)) + (iArr[2] << 8)) + iArr[3]);
        } catch (Exception e) {
            CtxLog.k("RouteHelper", "Can't convert IP to int: " + str, e);
            // Any parse failure, including fewer than four parts, is logged and returns 0.
            i = i2;
        }
        return i;
    }

    public static long ipv4ToLong(String str) {
        long j;
        long j2 = 0;
        try {
            long[] jArr = new long[4];
            String[] split = str.split("\\.");
            // Strings without exactly four dot-separated parts return 0, as do parse errors.
            if (split.length == 4) {
                for (int i = 0; i < 4; i++) {
                    jArr[i] = Long.valueOf(split[i]);
                }
                j = (jArr[0] << 24) + (jArr[1] << 16);
                j = j + (jArr[2] << 8);
                j = (jArr[3] + j);
            } else {
                j = j2;
            }
        } catch (Exception e) {
            CtxLog.k("RouteHelper", "Can't convert IP to long: " + str, e);
            j = j2;
        }
        return j;
    }

    public static byte[] resolveAddressBytes(String str) {
        byte[] bArr = null;
        try {
            InetAddress byName = InetAddress.getByName(str);
            if (byName != null) {
                // Four bytes for IPv4, sixteen for IPv6.
                bArr = byName.getAddress();
            }
            return bArr;
        } catch (UnknownHostException e) {
            CtxLog.Warning("RouteHelper", "Can't resolve address: " + e.getMessage());
            return null;
        }
    }

    public static String longToIp(long j) {
        return ((j >> 24) & 255) + "." + ((j >> 16) & 255) + "." + ((j >> 8) & 255) + "." + (j & 255);
    }

    private static long hostMask(int ip) {
        // Prefix 24 gives 255, prefix 32 gives 0 and prefix 0 gives 4294967295.
        return (1L << (32 - ip)) - 1L;
    }

    // Throws the given throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
