package pool;

/**
 * Wraps another pool so that acquire and release run one at a time, each taking a lock on the
 * wrapper itself.
 */
class SynchronizedPool implements Pool {
	private final Object lock;
	private final Pool delegate;

	public SynchronizedPool(Pool delegate) {
		this.delegate = delegate;
		this.lock = this;
	}

	@Override
	public Poolable acquire() {
		synchronized (lock) {
			return delegate.acquire();
		}
	}

	@Override
	public void release(Poolable item) {
		synchronized (lock) {
			delegate.release(item);
		}
	}
}
