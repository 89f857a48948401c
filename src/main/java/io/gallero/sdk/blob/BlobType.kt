/*
 * Lists the blob kinds that BlobManager resolves through BlobStoreStrategy and BlobFactory, each
 * with its file or folder name plus flags that mark folders and OCR blobs.
 */
package io.gallero.sdk.blob

/**
 * Both flags default to false, though every constant passes them explicitly.
 */
enum class BlobType(val filename: String, val isFolder: Boolean = false, val isOcrBlob: Boolean = false) {
    OCR_BLOBS("tessdata", true, false),
    /**
     * Only PDF_FONT and MRZ_TRAINEDDATA set isOcrBlob; the tessdata folder does not.
     */
    PDF_FONT("pdf.ttf", false, true),
    BANKS_DATA("banks.csv", false, false),
    MRZ_TRAINEDDATA("ocrb.traineddata", false, true),
    MRZ_CASCADE("mrz.xml", false, false),
    BLUR_ESTIMATOR_MODEL("blur_estimator_model.tflite", false, false),
    FILTER_PREDICTION_MODEL("FilterPrediction.tflite", false, false),
    CHEQUE_DIGIT_RECOGNITION_MODEL("ChequeDigitRecognizerModel.tflite", false, false),
    IMAGE_PROCESSOR_MODELS("image_processor_models", true, false),
    DOC_DETECTOR_MODEL("DocumentDetectorModel.tflite", false, false),
    IDCARD_SCANNER_MODELS("idcard_scanner_models", true, false),
    GENERIC_TEXT_RECOGNIZER_MODELS("generic_text_recognizer_models", true, false),
    BARCODE_DETECTION_MODEL("barcode_detector.tflite", false, false),
    BARCODE_BINARIZATION_MODEL("barcode_binarization.tflite", false, false),
    DC_FORM_MODELS("dc_forms_models", true, false),
}
