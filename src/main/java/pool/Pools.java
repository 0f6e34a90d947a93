/*
 * Factory methods for a bounded pool and for a wrapper that serializes calls on another pool.
 */
package pool;

public abstract class Pools {

  public static Pool newPool(PoolFactory factory, int limit) {
    return new BoundedPool(factory, limit);
  }

  public static Pool synchronize(Pool pool) {
    return new SynchronizedPool(pool);
  }
}
