package io.gallero.sdk.blob

import io.gallero.sdk.blob.BlobType.*
import io.gallero.sdk.entity.Blob
import io.gallero.sdk.entity.Language
import io.gallero.sdk.exceptions.files.blobManager.BlobsDirectoryException
import io.gallero.sdk.exceptions.files.blobManager.BlobsException
import io.gallero.sdk.persistence.BlobStoreStrategy
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlobManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = app.filesDir
    private val factory = BlobFactory(app.assets, BlobStoreStrategy(app))
    private val manager = BlobManager(BlobStoreStrategy(app), app.assets, factory)

    @Test
    fun forceFetchCopiesEveryAssetBlobOfTheType() {
        val models = factory.getBlobsForType(IMAGE_PROCESSOR_MODELS)
        assertTrue(manager.allBlobsAvailable(emptyList()))
        assertFalse(manager.allBlobsAvailable(models))

        listOf(BANKS_DATA, MRZ_TRAINEDDATA, IMAGE_PROCESSOR_MODELS).forEach(manager::forceFetch)

        assertEquals("b;1", manager.banksDataFile.readText())
        assertEquals("ocr", File(dir, "tessdata/ocrb.traineddata").readText())
        val copies = manager.imageProcessorModelsFolderFile.listFiles()!!.sorted()
        assertEquals(listOf("1", "22"), copies.map { it.readText() })
        assertEquals(2, models.size)
        assertTrue(manager.allBlobsAvailable(models))
    }

    @Test
    fun fetchCopiesOnlyWhenTheLocalSizeDiffers() {
        val local = File(dir, "banks.csv")
        val blob = Blob("banks.csv", local.path)
        local.writeText("xyz")
        manager.fetch(blob)
        assertEquals("xyz", local.readText())

        local.writeText("xy")
        assertFalse(manager.isBlobAvailable(blob))
        manager.fetch(blob)
        assertEquals("b;1", local.readText())

        File(dir, "f").writeText("")
        assertThrows(BlobsDirectoryException::class.java) {
            manager.fetch(Blob("banks.csv", File(dir, "f/d/banks.csv").path))
        }
    }

    @Test
    fun languagesComeFromTraineddataFilesInTheOcrDirectory() {
        assertEquals(emptySet<Language>(), manager.allLanguagesWithAvailableOcrBlobs)
        val ocr = manager.ocrBlobsDirectory
        assertTrue(ocr.isDirectory)
        File(ocr, "deu.traineddata").writeText("")
        File(ocr, "ocrb.traineddata").writeText("")
        File(ocr, "eng.traineddata").mkdir()
        assertEquals(setOf(Language.GERMAN), manager.allLanguagesWithAvailableOcrBlobs)
    }

    @Test
    @Suppress("DEPRECATION")
    fun modelGettersGiveTheLocalFileOnlyOnceItExists() {
        val getters = mapOf(
            BANKS_DATA to { manager.banksDataFile },
            BLUR_ESTIMATOR_MODEL to { manager.blurEstimatorModelFile },
            MRZ_CASCADE to { manager.mrzCascadeFile },
            FILTER_PREDICTION_MODEL to { manager.filterPredictionModelFile },
            CHEQUE_DIGIT_RECOGNITION_MODEL to { manager.chequeDigitPredictionModelFile },
        )
        for ((type, get) in getters) {
            assertThrows(BlobsException::class.java) { get() }
            File(dir, type.filename).writeText("")
            assertEquals(File(dir, type.filename), get())
        }
        val paths = listOf(
            IMAGE_PROCESSOR_MODELS, BARCODE_DETECTION_MODEL, BARCODE_BINARIZATION_MODEL,
            DC_FORM_MODELS, IDCARD_SCANNER_MODELS, GENERIC_TEXT_RECOGNIZER_MODELS, DOC_DETECTOR_MODEL,
        ).map { File(dir, it.filename) }
        assertEquals(paths, with(manager) {
            listOf(
                imageProcessorModelsFolderFile, barcodeDetectionModelFile, barcodeBinarizationModelFile,
                dcModelsFolderFile, idCardScannerModelsFolderFile, genericTextRecognizerModelsFolderFile,
                documentDetectorModelFile,
            )
        })
    }
}
