package app.session;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LazySession {
    private volatile i3.f_2 session;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private final f3.f_2 factory;

    public LazySession(f3.f_2 factory) {
        this.factory = factory;
    }

    private i3.f_2 create() {
        String key = getKey();
        return factory.c(key);
    }

    // The cached instance is shared by one caller at a time; others get a fresh one.
    private i3.f_2 resolve(boolean reuse) {
        i3.f_2 result;
        if (reuse) {
            if (session == null) {
                session = create();
            }
            result = session;
        } else {
            result = create();
        }
        return result;
    }

    public i3.f_2 getSession() {
        init();
        return resolve(inUse.compareAndSet(false, true));
    }

    protected void init() {
        factory.a();
    }

    public void release(i3.f_2 statement) {
        if (statement == session) {
            inUse.set(false);
        }
    }

    protected abstract String getKey();
}
