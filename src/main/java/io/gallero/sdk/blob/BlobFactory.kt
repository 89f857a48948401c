package io.gallero.sdk.blob

import android.content.res.AssetManager
import io.gallero.sdk.entity.Blob
import io.gallero.sdk.persistence.BlobStoreStrategy
import java.io.File

/**
 * Maps a blob type to its assets: a file type is the asset of its filename, a folder type gives
 * one blob per asset file in the asset folder of its filename.
 */
class BlobFactory(private val assetManager: AssetManager, private val blobStoreStrategy: BlobStoreStrategy) {

    fun getBlobsForType(blobType: BlobType): List<Blob> {
        val localFile = blobStoreStrategy.getLocalFileFor(blobType)
        if (!blobType.isFolder) {
            return listOf(Blob(blobType.filename, localFile.path))
        }
        return assetManager.list(blobType.filename).orEmpty().map {
            Blob("${blobType.filename}/$it", File(localFile, it).path)
        }
    }
}
