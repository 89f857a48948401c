package io.gallero.sdk.entity

/**
 * remotePath is the path of the blob in the app's assets; localPath is where it is stored.
 */
data class Blob(val remotePath: String, val localPath: String)
