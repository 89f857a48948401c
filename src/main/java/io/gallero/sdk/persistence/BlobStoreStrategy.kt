package io.gallero.sdk.persistence

import android.content.Context
import io.gallero.sdk.blob.BlobType
import java.io.File

/**
 * Keeps blobs in the app's own files directory; OCR blobs live in the OCR data directory.
 */
class BlobStoreStrategy(context: Context) {

    private val rootDirectory: File = context.filesDir

    fun getOcrDataDirectory(): File = File(rootDirectory, BlobType.OCR_BLOBS.filename)

    fun getLocalFileFor(blobType: BlobType): File =
        File(if (blobType.isOcrBlob) getOcrDataDirectory() else rootDirectory, blobType.filename)
}
