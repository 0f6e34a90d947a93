/*
 * A stage in a packet chain with two neighbours: packets are handed on to downstream, and
 * processed data, status errors and failures go to listener. onError(Throwable) travels
 * downstream, while onError(int, Throwable) and onFailure travel to listener. Each forwarder does
 * nothing while its neighbour is unset, so ConnectionStack wires links with setDownstream and
 * setListener before traffic flows.
 */
package net.calnelin;

public abstract class ChainLink implements TunnelListener, PacketListener {
    protected PacketListener downstream;
    protected TunnelListener listener = null;
    private boolean enabled;
    private boolean initiallyEnabled;

    protected ChainLink(boolean lifecycle) {
        this.enabled = lifecycle;
        this.initiallyEnabled = lifecycle;
    }

    @Override
    public void onError(int status, Throwable error) {
        if (listener != null)
            listener.onError(status, error);
    }

    @Override
    public void onError(Throwable error) {
        if (downstream != null)
            downstream.onError(error);
    }

    @Override
    public void onFailure(Throwable error) {

        if (listener != null)
            listener.onFailure(error);
    }

    public void setListener(TunnelListener listener) {
        this.listener = listener;
    }

    public void setDownstream(PacketListener downstream) {
        this.downstream = downstream;
    }
}
