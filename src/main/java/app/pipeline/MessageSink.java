/*
 * Abstract endpoint that receives each Command through deliver.
 */
package app.pipeline;

import net.ixvevel.Command;

public abstract class MessageSink
{
    public abstract void deliver(Command packet);
}
