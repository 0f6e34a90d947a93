package app.eventbus;

/*
 * Defines the queue mapping for the context event bus
 */
public abstract class EventBusQueues
{
    /**
     * Carries Integer events under this name; it is never durable, since the builder has no way to
     * set durable.
     */
    public static final QueueKey fetchTrackerAuthorization = QueueKey.<Integer>builder(Integer.class).setName("fetch_tracker_authorization").build();
}
