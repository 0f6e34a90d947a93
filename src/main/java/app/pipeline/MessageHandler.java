/*
 * Contract for consuming one Command; implementations may block, hence InterruptedException.
 */
package app.pipeline;

import net.ixvevel.Command;

public interface MessageHandler
{
    abstract void handle(Command packet) throws InterruptedException;
}
