/*
 * A chain link that is also Runnable, with a run that does nothing here; ConnectionStack.start
 * submits the newest reader when it is one.
 */
package net.calnelin;

public abstract class TunnelTask extends ChainLink implements Runnable {
    public TunnelTask(boolean lifecycle) {
        super(lifecycle);
    }

    @Override
    public void run() {
    }
}
