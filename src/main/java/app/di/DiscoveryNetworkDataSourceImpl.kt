package app.di

import app.di.contracts.DiscoveryNetworkDataSource

/** The WH container's DiscoveryNetworkDataSource binding. */
class DiscoveryNetworkDataSourceImpl : DiscoveryNetworkDataSource
