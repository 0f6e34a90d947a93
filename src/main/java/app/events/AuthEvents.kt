package app.events

/** The redirect URI that ended a store (DS auth) sign-in. */
class DSAuthResult(val data: String?)

/** The redirect URI that ended a classic (OAuth) sign-in. */
class ClassicAuthResult(val data: String?)

/** A store (DS auth) sign-in that ended without a redirect. */
class DSAuthCancelled(val error: Throwable)

/** A classic (OAuth) sign-in that ended without a redirect. */
class ClassicAuthCancelled(val error: Throwable)
