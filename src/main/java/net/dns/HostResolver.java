package net.dns;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which name each address was resolved from, so a TCP connection to that address can
 * name its host to the gateway (CSHOST).
 */
public final class HostResolver {
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    private HostResolver() {
    }

    /** Records the A answers of a DNS response in wire format; anything unreadable is ignored. */
    public static void recordDnsResponse(byte[] wire) {
        try {
            Message message = new Message(wire);
            String question = message.getQuestion() == null ? null : message.getQuestion().getName().toString(true);
            for (Record record : message.getSection(Section.ANSWER)) {
                if (record instanceof ARecord && question != null) {
                    names.put(((ARecord) record).getAddress().getHostAddress(), question);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** The name an address was last resolved from, or null. */
    public static String resolve(String ip) {
        return names.get(ip);
    }
}
