/*
 * Gson model that maps the JSON keys telemetryEndpoint, authorizationToken and expirationTimestamp
 * onto shorter property names.
 */
package com.pelvaro.citrixvpn.analytics

import com.google.gson.annotations.SerializedName

data class TapEventHubInfoMapper(
  @SerializedName("telemetryEndpoint")
  val endpoint: String,
  @SerializedName("authorizationToken")
  val authToken: String,
  @SerializedName("expirationTimestamp")
  val expiry: Long,
)
