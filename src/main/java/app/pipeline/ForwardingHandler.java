/*
 * Links stages by passing every Command it handles to the next Receiver's enqueue rather than its
 * handle.
 */
package app.pipeline;

import net.ixvevel.Command;

public class ForwardingHandler implements MessageHandler
{
    protected final Receiver next;
    
    public ForwardingHandler(Receiver next)
    {
        this.next = next;
    }
    
    @Override
    public void handle(Command packet)
    {
        this.next.enqueue(packet);
    }
}
