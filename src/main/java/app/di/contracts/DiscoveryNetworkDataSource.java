package app.di.contracts;

/**
 * Discovery over the network, bound in the WH container.
 */
public interface DiscoveryNetworkDataSource {
}
