/*
 * Immutable queue identifier holding a name and a durability flag, made through Builder, whose
 * build rejects a missing name with IllegalArgumentException. The Class argument to builder only
 * fixes the generic type and is not stored.
 */
package app.eventbus;

public final class QueueKey
{
    private final String name;
    
    private final boolean durable;
    
    /**
     * Package-private, so other packages must go through builder.
     */
    QueueKey(String name, boolean durable)
    {
        this.name = name;
        this.durable = durable;
    }
    
    public static final class Builder<T>
    {
        private String name;
        private boolean durable;
        
        public final Builder setName(String name)
        {
            this.name = name;
            return this;
        }
           
        public final QueueKey build()
        {
            if(this.name == null)
                throw new IllegalArgumentException("Name of the queue can never be null");
            return new QueueKey(this.name, this.durable);
        }
    }
    
    public static <T> Builder<T> builder(Class<T> clazz)
    {
        return new Builder<T>();
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public boolean isDurable()
    {
        return this.durable;
    }
}
