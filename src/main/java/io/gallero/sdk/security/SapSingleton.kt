package io.gallero.sdk.security

import io.gallero.sap.SdkFeature
import io.gallero.sdk.util.log.LoggerProvider
import kotlin.jvm.JvmStatic

/**
 * The licence check. No licence is installed, so every feature is refused.
 */
class SapSingleton private constructor() {

    fun checkLicenseStatus(feature: SdkFeature): Boolean {
        LoggerProvider.getLogger().e(TAG, "No valid license is installed: $feature is not available.")
        return checkLicenseStatusSilently(feature)
    }

    fun checkLicenseStatusSilently(feature: SdkFeature): Boolean = false

    companion object {
        private const val TAG = "License"
        private val instance = SapSingleton()

        @JvmStatic
        fun getInstance(): SapSingleton = instance
    }
}
