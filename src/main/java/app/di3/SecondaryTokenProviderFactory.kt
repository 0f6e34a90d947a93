/*
 * Top-level factory lambda that builds a new DsAuthTokenRepository and exposes it as Preferences.
 */
package app.di3

import app.auth.session.DsAuthTokenRepository
import app.oauth.Preferences
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val SecondaryTokenProviderFactory: Scope.(DefinitionParameters) -> Preferences = { DsAuthTokenRepository() }
