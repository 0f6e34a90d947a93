/*
 * Poolable base that links into a pool's free list through next and hands itself back to its own
 * pool on recycle.
 */
package pool;

public class PoolItem implements Poolable {
  private boolean recycled;
  private PoolItem next;

  Pool pool;
  Object owner;

  public PoolItem() {
    this.pool = null;
  }

  @Override
  public boolean isRecycled() {
    return recycled;
  }

  @Override
  public void setRecycled(boolean recycled) {
    this.recycled = recycled;
  }

  /**
   * Casts its argument to PoolItem, so linking any other Poolable type fails with
   * ClassCastException.
   */
  @Override
  public void setNext(Object item) {
    setNext((PoolItem) item);
  }

  @Override
  public PoolItem getNext() {
    return next;
  }

  /**
   * Does nothing when no pool is set, as with an item built by the public no-argument constructor.
   */
  public void recycle() {
    if (pool != null) {
      pool.release(this);
    }
  }

  public void setNext(PoolItem next) {
    this.next = next;
  }

  void setPool(Pool pool) {
    this.pool = pool;
  }

  PoolItem(Pool pool) {
    this.pool = pool;
    this.owner = null;
  }
}
