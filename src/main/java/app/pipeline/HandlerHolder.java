/*
 * Holds the primary handler, initially null, behind synchronized accessors so it can be set while
 * worker threads read it.
 */
package app.pipeline;

abstract class HandlerHolder
{
    private MessageHandler handler;
    
    public HandlerHolder()
    {
        this.handler = null;
    }
    
    public synchronized void setHandler(MessageHandler handler)
    {
        this.handler = handler;
    }
    
    protected synchronized MessageHandler getHandler()
    {
        return this.handler;
    }
}
