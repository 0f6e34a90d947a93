/*
 * Contract for taking an item with acquire and handing it back with release.
 */
package pool;

public interface Pool  {
	Poolable acquire();
	void release(Poolable item);
}
