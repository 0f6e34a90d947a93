/*
 * Creates new pooled items and receives a callback whenever an item is acquired or released.
 */
package pool;

public interface PoolFactory {
	Poolable newInstance();
	void onAcquire(Poolable item);
	void onRelease(Poolable item);
}
