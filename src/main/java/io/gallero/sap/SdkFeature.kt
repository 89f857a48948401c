package io.gallero.sap

/**
 * Features a licence can grant.
 */
enum class SdkFeature {
    NoSdkFeature
}
