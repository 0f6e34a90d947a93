/*
 * Per-flow record held in PortMap: endpoint addresses and ports, the attached ConnectionStack and
 * a teardown state. A new entry starts as NEW.
 */
package app.tcpproxy;

import net.calnelin.ConnectionStack;

public class PortMapEntry {

    /**
     * States are distinct bit values 1, 2, 4 and 8; IDLE and DEFAULT share the value 0.
     */
    static byte STATE_NEW = 1;
    static byte STATE_CONNECTED = 2;
    static byte STATE_FIN_WAIT = 4;
    static byte STATE_CLOSED = 8;
    static byte STATE_IDLE = 0;
    static byte STATE_DEFAULT = 0;

    ConnectionStack connection;
    private int clientAddress;
    private int serverAddress;
    private short srcPort;
    private short dstPort;
    private boolean initialized;
    private byte state;
    private byte previousState;

    public PortMapEntry(int clientAddress, int serverAddress, short srcPort, short dstPort,
                        ConnectionStack connection, boolean initialized) {
        this.clientAddress = clientAddress;
        this.serverAddress = serverAddress;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.connection = connection;
        this.initialized = initialized;
        this.state = STATE_NEW;
        this.previousState = STATE_DEFAULT;
    }

    public byte getState() {
        return this.state;
    }

    public ConnectionStack getConnection() {
        return this.connection;
    }

    public short getDstPort() {
        return this.dstPort;
    }

    public short getSrcPort() {
        return this.srcPort;
    }
    /**
     * Steps the close sequence: FIN_WAIT becomes CLOSED, and any other state becomes FIN_WAIT. For
     * example, from CONNECTED (2) a first FIN gives 4 and a second gives 8. Returns the new state.
     */
    public byte toggleState() {
        byte val;
        if (getState() == STATE_FIN_WAIT) {
            setState(STATE_CLOSED);
            val = STATE_CLOSED;
        } else {
            setState(STATE_FIN_WAIT);
            val = STATE_FIN_WAIT;
        }
        return val;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void setConnection(ConnectionStack conn) {
        this.connection = conn;
    }
}
