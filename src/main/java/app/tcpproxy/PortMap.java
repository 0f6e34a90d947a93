/*
 * Process-wide singleton table of proxied TCP flows, keyed by the client's port as a boxed short.
 * An entry is added when a flow is first seen, later gets its ConnectionStack and state through
 * the port, and is removed when the flow ends; clear empties the table. The map is concurrent, so
 * the packet pipeline and the listener thread can read and update it at the same time.
 */
package app.tcpproxy;

import com.pelvaro.worx.sdk.CtxLog;

import net.calnelin.ConnectionStack;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class PortMap {

    private final static Logger LOG = Logger.getLogger(PortMap.class.getName());

    private final static PortMap INSTANCE;

    private final ConcurrentHashMap connections;

    static {
        INSTANCE = new PortMap();
    }

    private PortMap() {
        connections = new ConcurrentHashMap(128);
    }

    public static PortMap getInstance() {
        return INSTANCE;
    }

    public void clear() {
        connections.clear();
    }

    public void remove(short sourcePort) {
        // Ports are masked with 0xffff only for logging, so values above 32767 print unsigned; for
        // example, a stored short of -15536 prints as 50000.
        CtxLog.g("PortMap", "PortMap remove sp :"+(sourcePort & 0xffff));
        connections.remove(sourcePort);
        CtxLog.g("PortMap","OutStanding connections = "+connections.size());
    }

    public PortMapEntry get(short sourcePort) {
        return (PortMapEntry) connections.get(sourcePort);
    }

    public ConnectionStack getConnection(short sourcePort) {
        PortMapEntry p = (PortMapEntry) connections.get(sourcePort);
        if (p != null)
            return p.getConnection();
        return null;
    }

    public void add(PortMapEntry portMapEntry) {
        // An existing entry for the port is kept and the new one is discarded, so a duplicate add
        // never overwrites an attached connection or state.
        if (connections.containsKey(portMapEntry.getSrcPort())){
            CtxLog.g("PortMap", "THIS SRCPORT EXISTS SURPRISING !! : "+ (portMapEntry.getSrcPort() & 0xffff) );
            return;
        }
        connections.put(portMapEntry.getSrcPort(), portMapEntry);
        CtxLog.g("PortMap","OutStanding connections = "+connections.size());
    }

    public void setState(short sourcePort, byte state) {
        PortMapEntry p = (PortMapEntry) connections.get(sourcePort);
        if (p != null)
            p.setState(state);
    }

    public void setConnection(short sourcePort, ConnectionStack conStack) {
        PortMapEntry p = (PortMapEntry) connections.get(sourcePort);
        if (p != null)
            p.setConnection(conStack);
    }
}
