/*
 * Base for typed pools. Subclasses supply createItem and may override onAcquire and onRelease,
 * which the synchronized bounded pool calls through its factory.
 */
package pool;

public abstract class ObjectPool {
  private final int limit;
  private final boolean reusable;
  private final Pool pool;

  public ObjectPool(final int limit, boolean reusable) {
    this.reusable = reusable;
    this.limit = limit;

    this.pool = Pools.synchronize(Pools.newPool(new PoolFactory() {
      @Override
      public void onAcquire(Poolable item) {
        PoolItem poolItem = (PoolItem) item;
        ObjectPool.this.onAcquire(poolItem);
      }

      @Override
      public void onRelease(Poolable item) {
        PoolItem poolItem = (PoolItem) item;
        ObjectPool.this.onRelease(poolItem);
      }

      @Override
      public PoolItem newInstance() {
        // In reusable mode the created item itself is bound to the pool. Otherwise a new PoolItem
        // is bound and holds the created item as its owner. Reading pool here works because new
        // items are made only inside acquire, after the constructor has assigned the field.
        if (reusable) {
          PoolItem poolItem = createItem();
          poolItem.setPool(pool);
          return poolItem;
        } else {
          PoolItem poolItem = new PoolItem(pool);
          poolItem.owner = createItem();
          return poolItem;
        }
      }
    }, limit));
  }

  public abstract PoolItem createItem();

  public Object acquire() {
    return pool.acquire();
  }

  public void onRelease(PoolItem item) {
  }

  public void onAcquire(PoolItem item) {
  }
}
