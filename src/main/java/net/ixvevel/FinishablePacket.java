/*
 * A message list that dispatches to PacketHandler.handleFinishable and carries a finished flag,
 * which markFinished sets.
 */
package net.ixvevel;

import app.pipeline.MessageList;

public class FinishablePacket extends MessageList {
    private boolean finished = false;

    @Override
    public Command accept(PacketHandler visitor) { return visitor.handleFinishable(this); }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        finished = true;
    }
}
