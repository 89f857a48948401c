/*
 * Makes SDK blobs bundled in the app's assets available as local files and reports which ones are
 * present. fetch and forceFetch copy an asset to the path chosen by BlobStoreStrategy after
 * creating its parent folder. They skip any blob whose local file already matches the asset's
 * size, as checked by isBlobAvailable. The file getters resolve paths through the same strategy.
 * Most non-deprecated getters throw when the file is missing, so a blob must be fetched before its
 * getter is read.
 */
package io.gallero.sdk.blob

import android.content.res.AssetManager
import android.net.Uri
import io.gallero.sdk.entity.Blob
import io.gallero.sdk.entity.Language
import io.gallero.sdk.exceptions.files.blobManager.BlobsDirectoryException
import io.gallero.sdk.exceptions.files.blobManager.BlobsException
import io.gallero.sdk.persistence.BlobStoreStrategy
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import java.io.File
import java.io.IOException
import java.util.EnumSet
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

class BlobManager(
    private val blobStoreStrategy: BlobStoreStrategy,
    private val assetManager: AssetManager,
    private val blobFactory: BlobFactory
) {
    private val logger: Logger = LoggerProvider.getLogger()

    @Deprecated(
        message = "barcodeDetectionModel is outdated and removed from the library assets.",
        level = DeprecationLevel.WARNING,
    )
    /**
     * Like the other deprecated getters, this returns the strategy's path without checking that
     * anything exists there.
     */
    val barcodeDetectionModelFile: File
        get() = blobStoreStrategy.getLocalFileFor(BlobType.BARCODE_DETECTION_MODEL)

    @Deprecated(
        message = "barcodeBinarizationModel is outdated and removed from the library assets.",
        level = DeprecationLevel.WARNING,
    )
    val barcodeBinarizationModelFile: File
        get() = blobStoreStrategy.getLocalFileFor(BlobType.BARCODE_BINARIZATION_MODEL)

    @Deprecated(
        message = "dc_forms_models files are outdated and removed from the library assets.",
        level = DeprecationLevel.WARNING,
    )
    val dcModelsFolderFile: File
        get() = blobStoreStrategy.getLocalFileFor(BlobType.DC_FORM_MODELS)

    @Deprecated(
        message = "idCardScannerModelsFolderFile is outdated and removed from the library assets.",
        level = DeprecationLevel.WARNING,
    )
    val idCardScannerModelsFolderFile: File
        get() = blobStoreStrategy.getLocalFileFor(BlobType.IDCARD_SCANNER_MODELS)

    @Deprecated(
        message = "genericTextRecognizerModelsFolderFile is outdated and removed from the library assets.",
        level = DeprecationLevel.WARNING,
    )
    val genericTextRecognizerModelsFolderFile: File
        get() = blobStoreStrategy.getLocalFileFor(BlobType.GENERIC_TEXT_RECOGNIZER_MODELS)

    @Deprecated(
        message = "documentDetectorModelFile is outdated and removed from the library assets.",
        level = DeprecationLevel.WARNING,
    )
    val documentDetectorModelFile: File
        get() = blobStoreStrategy.getLocalFileFor(BlobType.DOC_DETECTOR_MODEL)

    @Throws(IOException::class)
    private fun getLocalFileOrThrow(blobType: BlobType): File {
        // This only checks that the file exists and never fetches it, so a blob not yet copied
        // makes the caller's getter throw BlobsException.
        val blob = blobStoreStrategy.getLocalFileFor(blobType)
        if (blob.exists()) {
            return blob
        }
        throw BlobsException("Can't get file for blob type: $blobType")
    }

    /**
     * Put blob to local storage
     */
    @Throws(IOException::class)
    private fun copyFromAssets(blob: Blob, blobUri: Uri) {
        // Only the path part of the URI names the asset; when that path is null, nothing is copied
        // and no error is raised.
        val path = blobUri.path
        if (path != null) {
            FileUtils.copyInputStreamToFile(assetManager.open(path), File(blob.localPath))
        }
    }

    /**
     * Checks if parent directory exists. If not tries to create it.
     *
     * @param blob blob to create parent directory for
     * @throws IOException if directory can't be created.
     */
    @Throws(IOException::class)
    private fun ensureParentDirectory(blob: Blob) {
        val parentDirectory = File(blob.localPath).parentFile
        // The existence test comes first, so mkdirs runs only when the folder is missing; a false
        // result from it then means creation failed.
        if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
            throw BlobsDirectoryException("Can't create destination directory")
        }
    }

    /**
     * @return true if all blobs from @param blobs are available locally
     */
    @Throws(IOException::class)
    fun allBlobsAvailable(blobs: Collection<Blob>): Boolean {
        // The loop stops at the first missing blob, and an empty collection yields true.
        for (blob in blobs) {
            if (!isBlobAvailable(blob)) {
                return false
            }
        }
        return true
    }

    /**
     * @return true if a @param blob is available locally
     */
    @Throws(IOException::class)
    fun isBlobAvailable(blob: Blob): Boolean {
        val blobFile = File(blob.localPath)
        val stream = assetManager.open(blob.remotePath)
        try {
            // A blob counts as available when its local file exists and its length equals the
            // asset stream's available() count, for example 1024 and 1024. A partial copy of 512
            // bytes fails the check and is fetched again. A missing asset makes open throw before
            // any check, and the stream is closed in every other case.
            return blobFile.exists() && stream.available().toLong() == blobFile.length()
        } finally {
            stream.close()
        }
    }

    val allLanguagesWithAvailableOcrBlobs: Set<Language>
        @Throws(IOException::class)
        get() {
            // The EnumSet holds each language at most once.
            val langs = EnumSet.noneOf(
                Language::class.java
            )
            // go through the local storage where OCR data should be and check what languages we have
            val files = blobStoreStrategy.getOcrDataDirectory().listFiles()
            // listFiles returns null when the directory is missing or unreadable, which gives an
            // empty set.
            if (files != null) for (file in files) {
                if (!file.isDirectory) {
                    // The tag is the file name minus its last extension, so eng.traineddata gives
                    // eng; names with no matching language are skipped.
                    val lang =
                        Language.languageByTessTag(FilenameUtils.removeExtension(file.name))
                    if (lang != null) {
                        langs.add(lang)
                    }
                }
            }
            return langs
        }

    val ocrBlobsDirectory: File
        @Throws(IOException::class)
        get() {
            val ocrDir = blobStoreStrategy.getOcrDataDirectory()
            // This creates the OCR directory on first use, unlike the getter above, which only
            // lists it.
            if (!ocrDir.exists() && !ocrDir.mkdirs()) {
                throw BlobsDirectoryException("Can't get OCR blobs directory")
            }
            return ocrDir
        }

    val banksDataFile: File
        @Throws(IOException::class)
        get() {
            return getLocalFileOrThrow(BlobType.BANKS_DATA)
        }

    val blurEstimatorModelFile: File
        @Throws(IOException::class)
        get() {
            return getLocalFileOrThrow(BlobType.BLUR_ESTIMATOR_MODEL)
        }

    val mrzCascadeFile: File
        @Throws(IOException::class)
        get() {
            return getLocalFileOrThrow(BlobType.MRZ_CASCADE)
        }

    val filterPredictionModelFile: File
        @Throws(IOException::class)
        get() {
            return getLocalFileOrThrow(BlobType.FILTER_PREDICTION_MODEL)
        }

    val chequeDigitPredictionModelFile: File
        @Throws(IOException::class)
        get() {
            return getLocalFileOrThrow(BlobType.CHEQUE_DIGIT_RECOGNITION_MODEL)
        }

    val imageProcessorModelsFolderFile: File
        /**
         * Unlike the throwing getters above, this returns the path without checking that the
         * folder exists.
         */
        @Throws(IOException::class)
        get() = blobStoreStrategy.getLocalFileFor(BlobType.IMAGE_PROCESSOR_MODELS)

    @Throws(IOException::class)
    fun fetch(blob: Blob) {
        // Blobs that already match are left untouched, so repeated calls copy nothing.
        if (isBlobAvailable(blob)) {
            return
        }

        // The parent folder must exist before the copy writes the file into it.
        ensureParentDirectory(blob)
        val blobUri = Uri.parse(blob.remotePath)
        copyFromAssets(blob, blobUri)
    }

    @Throws(IOException::class)
    fun forceFetch(blobType: BlobType) {
        val blobs = blobFactory.getBlobsForType(blobType)
        // Each blob goes through fetch, so blobs already available locally are not copied again.
        for (blob in blobs) {
            fetch(blob)
        }
    }
}
