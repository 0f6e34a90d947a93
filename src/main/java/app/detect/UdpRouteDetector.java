/*
 * Decides whether the app that sent a UDP packet is allowed. It scans /proc/net/udp6 or udp for
 * the line whose local port equals the routeKey set by setConnection and passes that line's uid to
 * AppUidFilter. Verdicts are kept in class-wide caches shared by every instance: allowed routes in
 * routeMap, refused ones in an LruCache of 12. Each cache gets its own Timer when first created,
 * which ages entries every 10 seconds and tears down the cache and itself once it empties. All
 * cache and timer access is synchronized on the class, and setConnection must be called before
 * detectOwner.
 */
package app.detect;

import android.util.LruCache;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UdpRouteDetector {
    private static LinkedHashMap routeMap = null;
    private static LruCache lruRouteCache = null;
    private static Timer mapTimer = null;
    private static Timer lruTimer = null;
    private AppUidFilter allowanceFilter;
    private String remoteHost = null;
    private String routeKey = null;
    private String sourceHost = null;

    /**
     * Loops over a snapshot, so entries can be removed during the loop. Each tick takes 10000 from
     * ttl and drops entries at or below 10000, so a refused entry set to 120000 goes on the 11th
     * tick after its last refresh. When the cache empties, the timer cancels itself and both
     * statics become null, so recordDenied builds fresh ones.
     */
    private static class LruExpiryTask extends TimerTask {
        @Override
        public void run() {
            synchronized (UdpRouteDetector.class) {
                if (lruRouteCache != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) lruRouteCache.snapshot().entrySet()) {
                        int ttl = ((UdpRouteEntry) entry.getValue()).ttl - 10000;
                        ((UdpRouteEntry) entry.getValue()).ttl = ttl;
                        if (ttl <= 10000) {
                            lruRouteCache.remove(entry.getKey());
                        }
                    }
                    if (lruRouteCache.size() == 0) {
                        lruRouteCache = null;
                        lruTimer.cancel();
                        lruTimer = null;
                    }
                }
            }
        }
    }

    /**
     * Ages entries the same way through the map iterator. An allowed entry set to 300000 is
     * removed on the 29th tick after its last refresh.
     */
    private static class MapExpiryTask extends TimerTask {
        @Override
        public void run() {
            synchronized (UdpRouteDetector.class) {
                if (routeMap != null) {
                    Iterator it = routeMap.entrySet().iterator();
                    while (it.hasNext()) {
                        UdpRouteEntry udpRouteEntry = (UdpRouteEntry) ((Map.Entry) it.next()).getValue();
                        int ttl = udpRouteEntry.ttl - 10000;
                        udpRouteEntry.ttl = ttl;
                        if (ttl <= 10000) {
                            it.remove();
                        }
                    }
                    if (routeMap.isEmpty()) {
                        routeMap = null;
                        mapTimer.cancel();
                        mapTimer = null;
                    }
                }
            }
        }
    }

    /**
     * The routeKey field stores the remoteHost value from setConnection, not the cache key;
     * lookups compare both stored hosts with the current connection.
     */
    private static class UdpRouteEntry {
        String routeKey;
        String sourceHost;
        int ttl;

        UdpRouteEntry(String sourceHost, String routeKey, int ttl) {
            this.sourceHost = sourceHost;
            this.routeKey = routeKey;
            this.ttl = ttl;
        }
    }

    /**
     * A hit with the same hosts refreshes ttl to 120000 and returns true. An entry under the key
     * with different hosts is removed and false is returned, so the port gets scanned again.
     */
    private static boolean isRecentlyDenied(String key, String host, String otherHost) {
        UdpRouteEntry udpRouteEntry;
        synchronized (UdpRouteDetector.class) {
            if (lruRouteCache != null) {
                udpRouteEntry = (UdpRouteEntry) lruRouteCache.get(key);
                if (udpRouteEntry != null) {
                    if (!udpRouteEntry.sourceHost.equals(host) || !udpRouteEntry.routeKey.equals(otherHost)) {
                        lruRouteCache.remove(key);
                    } else if (udpRouteEntry.ttl > 0) {
                        udpRouteEntry.ttl = 120000;
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Works like isRecentlyDenied on the allowed map, refreshing a hit to 300000.
     */
    private static boolean isRecentlyAllowed(String key, String host, String otherHost) {
        UdpRouteEntry udpRouteEntry;
        synchronized (UdpRouteDetector.class) {
            if (routeMap != null) {
                udpRouteEntry = (UdpRouteEntry) routeMap.get(key);
                if (udpRouteEntry != null) {
                    if (!udpRouteEntry.sourceHost.equals(host) || !udpRouteEntry.routeKey.equals(otherHost)) {
                        routeMap.remove(key);
                    } else if (udpRouteEntry.ttl > 0) {
                        udpRouteEntry.ttl = 300000;
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the uid column text, or null for "0" so such lines are passed over.
     */
    private String parseRouteKey(boolean isV6, String line, int colonIndex) {
        String field = isV6 ? extractHexField(line, colonIndex, 120) : extractHexField(line, colonIndex, 72);
        if (field.equals("0")) {
            field = null;
        }
        return field;
    }

    /**
     * Takes five characters at the offset. A leading space is dropped and the remaining four are
     * trimmed.
     */
    private String extractHexField(String line, int colonIndex, int offset) {
        offset += colonIndex;
        if (' ' != line.charAt(offset)) {
            return line.substring(offset, offset + 5);
        }
        return line.substring(offset + 1, offset + 5).trim();
    }

    /**
     * Scans the lines after the header until one's local-port column equals routeKey. An allowed
     * uid records the route in routeMap and returns 1; any other answer records it in the LRU
     * cache and returns -1. With no match, the passed-in result comes back unchanged: 0 for v6 and
     * -1 for v4.
     */
    private int scanRoutes(BufferedReader bufferedReader, boolean isV6, int result) throws IOException {
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                return result;
            }
            int indexOf = readLine.indexOf(58, 0);
            String uidField = parseRouteKey(isV6, readLine, indexOf);
            if (uidField != null) {
                if (isV6) {
                    readLine = readLine.substring(indexOf + 35, indexOf + 39);
                } else {
                    readLine = readLine.substring(indexOf + 11, indexOf + 15);
                }
                if (readLine.equals(this.routeKey)) {
                    if (this.allowanceFilter.isUidAllowed(Integer.parseInt(uidField)) == 1) {
                        recordAllowed(readLine);
                        result = 1;
                    } else {
                        recordDenied(readLine);
                        result = -1;
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Creating the map also starts its timer, which first ticks 20 seconds later. Entries take the
     * current sourceHost and remoteHost, so setConnection must run first.
     */
    private void recordAllowed(String key) {
        synchronized (UdpRouteDetector.class) {
            if (routeMap == null) {
                routeMap = new LinkedHashMap(32, 0.75f, false);
                mapTimer = new Timer();
                mapTimer.scheduleAtFixedRate(new MapExpiryTask(), 20000, 10000);
            }
            UdpRouteEntry udpRouteEntry = new UdpRouteEntry(this.sourceHost, this.remoteHost, 300000);
            CtxLog.g("UdpDetector", "New route allowed: " + Integer.parseInt(key, 16));
            routeMap.put(key, udpRouteEntry);
        }
    }

    private void recordDenied(String key) {
        synchronized (UdpRouteDetector.class) {
            if (lruRouteCache == null) {
                // Holds at most 12 refused routes; adding more evicts the least recently used one.
                lruRouteCache = new LruCache(12);
                lruTimer = new Timer();
                lruTimer.scheduleAtFixedRate(new LruExpiryTask(), 20000, 10000);
            }
            UdpRouteEntry udpRouteEntry = new UdpRouteEntry(this.sourceHost, this.remoteHost, 120000);
            lruRouteCache.put(key, udpRouteEntry);
            CtxLog.g("UdpDetector", "New route disallowed: " + Integer.parseInt(key, 16));
        }
    }

    /**
     * A v6 scan starts at 0 to signal "no match", so the caller falls back to the v4 table; a v4
     * scan starts at -1. The caches are checked only after the file opens, so a failed open skips
     * them and returns the starting value.
     */
    public int detectOwner(String path, boolean isV6) {
        int result;
        if (isV6) {
            result = 0;
        } else {
            result = -1;
        }
        try (InputStream fileInputStream = new FileInputStream(path);
             InputStream dataInputStream = new DataInputStream(fileInputStream);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataInputStream))) {
            // Refusals are checked before allowances, and either hit returns without reading the
            // table.
            if (isRecentlyDenied(this.routeKey, this.sourceHost, this.remoteHost)) {
                CtxLog.g("UdpDetector", "Route is not allowed: " + Integer.parseInt(this.routeKey, 16));
                return -1;
            }
            if (isRecentlyAllowed(this.routeKey, this.sourceHost, this.remoteHost)) {
                CtxLog.g("UdpDetector", "Route is allowed: " + Integer.parseInt(this.routeKey, 16));
                return 1;
            }
            if (bufferedReader.readLine() == null) {
                CtxLog.g("UdpDetector", "Nothing to read; allowed: " + result);
            } else {
                result = scanRoutes(bufferedReader, isV6, result);
            }
        } catch (IOException e) {
            CtxLog.Error("UdpDetector", "Exception while trying to detect UDP originating app: " + e);
            return result;
        }
        return result;
    }

    public UdpRouteDetector(AppUidFilter appUidFilter) {
        this.allowanceFilter = appUidFilter;
    }

    /**
     * The source port passed in becomes routeKey, which is matched against the local-port column
     * and used as the cache key.
     */
    public void setConnection(String sourceHost, String routeKey, String remoteHost) {
        this.sourceHost = sourceHost;
        this.routeKey = routeKey;
        this.remoteHost = remoteHost;
    }

    /**
     * Empties both caches and cancels their timers; the next verdict recreates them.
     */
    public void clearRoutes() {
        synchronized (UdpRouteDetector.class) {
            if (lruRouteCache != null) {
                lruRouteCache.evictAll();
                lruRouteCache = null;
                lruTimer.cancel();
                lruTimer = null;
            }
            if (routeMap != null) {
                routeMap.clear();
                routeMap = null;
                mapTimer.cancel();
                mapTimer = null;
            }
        }
    }
}
