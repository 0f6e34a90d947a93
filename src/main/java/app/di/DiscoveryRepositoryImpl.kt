package app.di

import app.di.contracts.DiscoveryRepository

/** The WH container's DiscoveryRepository binding. */
class DiscoveryRepositoryImpl : DiscoveryRepository
