/*
 * Items a pool can hold: each has a recycled flag and a link to the next item.
 */
package pool;

public interface Poolable {
	boolean isRecycled();
	void setRecycled(boolean recycled);

	Object getNext();
	void setNext(Object item);
}
