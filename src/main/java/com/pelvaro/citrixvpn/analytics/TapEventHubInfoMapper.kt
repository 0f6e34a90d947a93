package com.pelvaro.citrixvpn.analytics

import ab.c_2

/**
 * Each property is paired with the key string in its annotation.
 */
data class TapEventHubInfoMapper(
  @c_2("telemetryEndpoint")
  val endpoint: String,
  @c_2("authorizationToken")
  val authToken: String,
  @c_2("expirationTimestamp")
  val expiry: Long,
)
