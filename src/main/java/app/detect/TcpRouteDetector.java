/*
 * Finds which app opened an outgoing TCP connection by scanning /proc/net/tcp or tcp6 for a
 * SYN_SENT line whose ports and remote address match the connection set by setCachedRoute. It then
 * asks AppUidFilter whether that line's uid is allowed. Each scan also fills routeCache, keyed by
 * the local-port column, so checkCachedRoute can answer later packets without reading /proc.
 * setCachedRoute must run before detectOwner: it sets the values to match, clears the cache and
 * stamps the time that bounds later cache hits. Results are 1 allowed, 0 refused, and -1 when
 * nothing matched or the read failed.
 */
package app.detect;

import android.system.ErrnoException;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpRouteDetector {
    private AppUidFilter allowanceFilter = null;
    private String cachedHost = null;
    private String cachedPort = null;
    private String cachedRemoteHost = null;
    /**
     * A cache lookup counts only when the packet timestamp is below this value; 0 disables the
     * cache until setCachedRoute stamps it again.
     */
    private long cacheExpiry = 0;
    /**
     * Keyed by the local-port text from /proc. The second argument given to TcpRouteEntry is the
     * connection's remote port, stored in its localPort field.
     */
    private Map routeCache = new ConcurrentHashMap(128);

    private static class TcpRouteEntry {
        String localPort;
        String remoteAddress;
        int uid;

        TcpRouteEntry(String remoteAddress, String localPort, int uid) {
            this.remoteAddress = remoteAddress;
            this.localPort = localPort;
            this.uid = uid;
        }
    }

    public TcpRouteDetector(AppUidFilter appUidFilter) {
        this.allowanceFilter = appUidFilter;
    }

    /**
     * Returns the index of the first non-whitespace character at or after start, or -1 if the rest
     * of the string is blank.
     */
    private int skipWhitespace(String str, int start) {
        for (int index = start; index < str.length(); index++) {
            if (!Character.isWhitespace(str.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    // Returns the uid column of a /proc/net/tcp line if the connection is in SYN_SENT ("02") state
    private String parseUid(boolean isV6, String line, int colonIndex) {
        String state;
        String uid;
        if (isV6) {
            // Offsets count from the first colon in the line; in v6 lines the state and uid sit
            // further right.
            state = line.substring(colonIndex + 78, colonIndex + 80);
            uid = extractField(line, colonIndex, 120);
        } else {
            state = line.substring(colonIndex + 30, colonIndex + 32);
            uid = extractField(line, colonIndex, 72);
        }
        // Lines whose uid column is "0" are skipped, as well as lines not in state "02".
        if (uid == null || !state.equals("02") || uid.equals("0")) {
            return null;
        }
        return uid;
    }

    /**
     * Leading spaces are skipped first. When no space follows the field, indexOf gives -1 and
     * substring throws; parseLines catches that and drops the line.
     */
    private String extractField(String line, int colonIndex, int offset) {
        int start = colonIndex + offset;
        int end;
        if (' ' != line.charAt(start)) {
            end = line.indexOf(32, start);
        } else {
            start = skipWhitespace(line, start);
            if (start == -1) {
                return null;
            }
            end = line.indexOf(32, start);
        }
        return line.substring(start, end).trim();
    }

    /**
     * Reads the lines left after the header. Every SYN_SENT line with a non-zero uid is put into
     * routeCache before it is compared, so the matching line is cached too. The scan stops at the
     * first line whose local port, remote port and remote address equal the values from
     * setCachedRoute, and returns isUidAllowed's 1 or 0 for it. If no line matches, it returns -1.
     */
    private int parseLines(BufferedReader bufferedReader, boolean isV6) throws IOException {
        String remoteAddress;
        int result = -1;
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                return result;
            }
            try {
                int indexOf = line.indexOf(58, 0);
                String uidField = parseUid(isV6, line, indexOf);
                if (uidField != null) {
                    String localPort;
                    String remotePort;
                    if (isV6) {
                        int uid;
                        localPort = line.substring(indexOf + 35, indexOf + 39);
                        remoteAddress = line.substring(indexOf + 64, indexOf + 72);
                        remotePort = line.substring(indexOf + 73, indexOf + 77);
                        uid = Integer.parseInt(uidField);
                        this.routeCache.put(localPort, new TcpRouteEntry(remoteAddress, remotePort, uid));
                        // cachedRemoteHost holds the source port given to setCachedRoute, so this
                        // compares the local-port column against it.
                        if (localPort.equals(this.cachedRemoteHost) && remotePort.equals(this.cachedPort) && remoteAddress.equals(this.cachedHost)) {
                            result = this.allowanceFilter.isUidAllowed(uid);
                            CtxLog.g("AppDetector", "src " + localPort + " dstport " + remotePort + " allowed: " + result);
                            return result;
                        }
                    } else {
                        int uid;
                        localPort = line.substring(indexOf + 11, indexOf + 15);
                        remoteAddress = line.substring(indexOf + 16, indexOf + 24);
                        remotePort = line.substring(indexOf + 25, indexOf + 29);
                        uid = Integer.parseInt(uidField);
                        this.routeCache.put(localPort, new TcpRouteEntry(remoteAddress, remotePort, uid));
                        if (localPort.equals(this.cachedRemoteHost) && remotePort.equals(this.cachedPort) && remoteAddress.equals(this.cachedHost)) {
                            result = this.allowanceFilter.isUidAllowed(uid);
                            CtxLog.g("AppDetector", "src " + localPort + " dstport " + remotePort + " allowed: " + result);
                            return result;
                        }
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                // Malformed line; skip it
            }
        }
    }

    /**
     * The first line is a column header and is discarded. A FileNotFoundException caused by EACCES
     * yields 1, so the connection passes; any other open or read failure keeps -1.
     */
    public int detectOwner(String path, boolean isV6) {
        int result = -1;
        try (InputStream fileInputStream = new FileInputStream(path);
             InputStream dataInputStream = new DataInputStream(fileInputStream);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataInputStream), 102400)) {
            if (bufferedReader.readLine() == null) {
                CtxLog.g("AppDetector", "Nothing to read; allowed: " + result);
            } else {
                result = parseLines(bufferedReader, isV6);
            }
        } catch (FileNotFoundException e) {
            Throwable cause = e.getCause();
            // errno 13 is EACCES
            if ((cause instanceof ErrnoException) && ((ErrnoException) cause).errno == 13) {
                CtxLog.Warning("AppDetector", "Allowing connection after EACCES error reading /proc/net");
                result = 1;
            } else {
                CtxLog.Error("AppDetector", "Error getting UID for App Detection");
            }
        } catch (IOException e) {
            CtxLog.k("AppDetector", "TcpDetectorException", e);
        }
        return result;
    }

    /**
     * Example: after setCachedRoute stamps time T, a packet stamped before T whose source port has
     * an entry with equal address and port gets the filter's 1 or 0. A packet stamped at or after
     * T, or one with no entry, gets -1. When the entry's address or port differ, cacheExpiry drops
     * to 0, so every later lookup misses until setCachedRoute runs again.
     */
    public int checkCachedRoute(long timestamp, String sourcePort, String destination, String destPort) {
        if (timestamp < this.cacheExpiry) {
            TcpRouteEntry tcpRouteEntry = (TcpRouteEntry) this.routeCache.get(sourcePort);
            if (tcpRouteEntry != null) {
                if (destination.equals(tcpRouteEntry.remoteAddress) && destPort.equals(tcpRouteEntry.localPort)) {
                    return this.allowanceFilter.isUidAllowed(tcpRouteEntry.uid) == 1 ? 1 : 0;
                } else {
                    this.cacheExpiry = 0;
                }
            }
        }
        return -1;
    }

    public void clearCache() {
        Map map = this.routeCache;
        if (map != null) {
            map.clear();
        }
    }

    /**
     * The argument order differs from checkCachedRoute. Clearing the cache here means entries come
     * only from the detectOwner scans that follow.
     */
    public void setCachedRoute(String destination, String sourcePort, String destPort) {
        this.cachedHost = destination;
        this.cachedRemoteHost = sourcePort;
        this.cachedPort = destPort;
        this.routeCache.clear();
        this.cacheExpiry = System.currentTimeMillis();
    }
}
