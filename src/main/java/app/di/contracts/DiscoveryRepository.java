package app.di.contracts;

/**
 * Discovery results, bound in the WH container.
 */
public interface DiscoveryRepository {
}
