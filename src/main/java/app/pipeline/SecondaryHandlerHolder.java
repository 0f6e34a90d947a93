/*
 * Adds a second, initially null handler slot; both slots share the instance lock, so dispatch can
 * read either while another thread sets them.
 */
package app.pipeline;

abstract class SecondaryHandlerHolder extends HandlerHolder
{
    private MessageHandler secondary;

    public SecondaryHandlerHolder()
    {
        this.secondary = null;
    }

    public synchronized void setSecondary(MessageHandler handler)
    {
        this.secondary = handler;
    }
    
    protected synchronized MessageHandler getSecondary()
    {
        return this.secondary;
    }
}
