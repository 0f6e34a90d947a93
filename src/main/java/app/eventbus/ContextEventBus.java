/*
 * Keeps one process-wide map from queue name to an RxJava PublishSubject, so publishers and
 * subscribers using keys with the same name meet on one subject, created lazily on first use. A
 * PublishSubject does not replay, so an event published before anyone subscribes is lost.
 */
package app.eventbus;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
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
    
    public static synchronized ContextEventBus getInstance()
    {
        if (instance == null)
            instance = new ContextEventBus();
        return instance;
    }
    
    @SuppressWarnings("unchecked")
    private synchronized Subject queueFor(QueueKey queue)
    {
        // Lookup is by name only, so a later key with the same name but other durability gets the
        // subject made for the first.
        Subject subject = (Subject)queues.get(queue.getName());
        if (subject == null)
        {
            if (queue.isDurable())
                subject = PublishSubject.create().toSerialized();
            else
                subject = PublishSubject.create();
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
    
    public DisposableObserver subscribe(QueueKey queue, DisposableObserver obs, ProviderSource ps)
    {
        Log.d("CAS-CtxEventBus", "Subscribing event of Queue:" + queue.getName());
        // subscribeWith returns the same observer so the caller can dispose it; callbacks run on
        // the ProviderSource's network scheduler.
        return (DisposableObserver)queueFor(queue).observeOn(ps.getNetworkProvider()).subscribeWith(obs);
    }

}
