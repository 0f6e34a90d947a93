/*
 * A MessageHandler with a second entry point, enqueue, for incoming Commands.
 */
package app.pipeline;

import net.ixvevel.Command;

public interface Receiver extends MessageHandler
{
    abstract void enqueue(Command packet);
}
