package app.eventbus;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jc.b_2;
import mc.a_2;
import net.evsarix.api.ProviderSource;

public final class ContextEventBus
{
    private static ContextEventBus instance;
    
    /* our queuing map */
    private final Map queues;
    
    private ContextEventBus()
    {
        queues = new HashMap();
    }
    
    /**
     * Lazily creates the single bus; synchronized so concurrent first calls all get the same
     * instance.
     */
    public static synchronized ContextEventBus getInstance()
    {
        if (instance == null)
            instance = new ContextEventBus();
        return instance;
    }
    
    @SuppressWarnings("unchecked")
    private synchronized a_2 queueFor(QueueKey queue)
    {
        // Keyed by name only: a later key with the same name but different durability reuses the
        // subject created first.
        a_2 subject = (a_2)queues.get(queue.getName());
        if (subject == null)
        {
            if (queue.isDurable())
                subject = (a_2)a_2.H().F();
            else
                subject = (a_2)a_2.H();
            queues.put(queue.getName(), subject);
        }
        return subject;
    }
    
    @SuppressWarnings("unchecked")
    public void publish(QueueKey queue, Object obj)
    {
        Log.d("CAS-CtxEventBus", "Publishing event to Queue:" + queue.getName());
        queueFor(queue).onNext(obj);
    }
    
    public b_2 subscribe(QueueKey queue, b_2 obs, ProviderSource ps)
    {
        Log.d("CAS-CtxEventBus", "Subscribing event of Queue:" + queue.getName());
        return (b_2)queueFor(queue).s(ps.getNetworkProvider()).B(obs);
    }

}
