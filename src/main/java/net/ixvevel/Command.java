/*
 * A pooled, runnable unit of work that carries a timestamp, a priority (default 1) and two boolean
 * flags. accept gives packet subclasses visitor dispatch through PacketHandler, and the base
 * version returns the command unchanged. reset clears only the flags and leaves the timestamp and
 * priority as they were.
 */
package net.ixvevel;

import com.pelvaro.worx.sdk.CtxLog;
import pool.PoolItem;

public abstract class Command extends PoolItem implements Runnable {
    private long timestamp = 0;
    private boolean firstFlag = false;
    private boolean secondFlag = false;
    private int priority = 1;

    public void reset() {
        firstFlag = false;
        secondFlag = false;
    }

    public Command accept(PacketHandler visitor) {
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Flag number 1 selects the first flag, and any other number selects the second.
     */
    public boolean isFlagSet(int flagNumber) {
        return flagNumber == 1 ? firstFlag : secondFlag;
    }

    public int getPriority() {
        return priority;
    }

    public void setFlag(int flagNumber) {
        if(flagNumber == 1)
            firstFlag = true;
        else
            secondFlag = true;
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void run() {
        CtxLog.b("Command", "run");
    }
}
