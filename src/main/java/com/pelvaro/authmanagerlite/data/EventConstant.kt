/*
 * Supplies six fixed event-name strings through read-only companion properties, each calling a
 * private getter that returns a private var holding the literal. Nothing shown reassigns those
 * vars, so every read yields the same text.
 */
package com.pelvaro.authmanagerlite.data

import androidx.annotation.Keep

/**
 * Abstract with no members outside the companion, so the names are read as EventConstant.NAME
 * without an instance.
 */
abstract class EventConstant {

    /**
     * Keeps the companion from being removed or renamed by code shrinking, so its members stay
     * reachable.
     */
    @Keep
    companion object {

        val PRIMARY_TOKEN_OBTAINED: String get() = getPrimaryTokenObtained()

        val PRIMARY_TOKEN_NOT_OBTAINED: String get() = getPrimaryTokenNotObtained()

        val SECONDARY_TOKEN_OBTAINED: String get() = getSecondaryTokenObtained()

        val SECONDARY_TOKEN_NOT_OBTAINED: String get() = getSecondaryTokenNotObtained()

        val CONTROL_SWITCH_AUTHTO_SSP: String get() = getControlSwitchAuthToSsp()

        val ONLINE_AUTH_SUCCEEDED: String get() = getOnlineAuthSucceeded()

        private var primaryTokenObtained = "Primary_Token_Obtained"
        private var primaryTokenNotObtained = "Primary_Token_NotObtained"
        private var secondaryTokenObtained = "Secondary_Token_Obtained"
        private var secondaryTokenNotObtained = "Secondary_Token_NotObtained"
        private var controlSwitchAuthToSsp = "ControlSwitch_AuthToSSP"
        private var onlineAuthSucceeded = "Online_Auth_Succeeded"

        private fun getPrimaryTokenObtained(): String = primaryTokenObtained

        private fun getPrimaryTokenNotObtained(): String = primaryTokenNotObtained

        private fun getSecondaryTokenObtained(): String = secondaryTokenObtained

        private fun getSecondaryTokenNotObtained(): String = secondaryTokenNotObtained

        private fun getControlSwitchAuthToSsp(): String = controlSwitchAuthToSsp

        private fun getOnlineAuthSucceeded(): String = onlineAuthSucceeded
    }
}
