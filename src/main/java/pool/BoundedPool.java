/*
 * Bounded pool that keeps released items in a singly linked stack of at most limit entries.
 * acquire pops the head or asks the factory for a new item. release pushes back items that are not
 * already marked recycled.
 */
package pool;

class BoundedPool implements Pool {
  private final int limit;
  private final boolean unlimited;
  private final PoolFactory factory;

  private Poolable head;
  private int size;

  BoundedPool(PoolFactory factory, int limit) {
    if (limit <= 0) {
      throw new IllegalArgumentException("The pool limit must be > 0");
    }
    this.factory = factory;
    this.limit = limit;
    this.unlimited = false;
  }

  @Override
  public Poolable acquire() {
    Poolable first = head;
    if (first != null) {
      head = (Poolable) first.getNext();
      size--;
    } else {
      first = factory.newInstance();
    }
    if (first != null) {
      first.setNext(null);
      first.setRecycled(false);
      factory.onAcquire(first);
    }
    return first;
  }

  /**
   * An item already marked recycled is ignored, so releasing it twice does nothing. With limit 2
   * and two items stored, a third release is not kept, but onRelease still runs for it.
   */
  @Override
  public void release(Poolable item) {
    if (!item.isRecycled()) {
      if (unlimited || size < limit) {
        size++;
        item.setNext(head);
        item.setRecycled(true);
        head = item;
      }
      factory.onRelease(item);
    }
  }
}
