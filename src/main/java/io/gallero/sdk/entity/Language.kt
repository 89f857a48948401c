package io.gallero.sdk.entity

/**
 * OCR languages with their Tesseract tags, e.g. "deu" for German.
 */
enum class Language(val tessTag: String) {
    ENGLISH("eng"),
    GERMAN("deu"),
    FRENCH("fra"),
    SPANISH("spa"),
    ITALIAN("ita"),
    PORTUGUESE("por"),
    DUTCH("nld"),
    POLISH("pol"),
    RUSSIAN("rus"),
    TURKISH("tur");

    companion object {
        @JvmStatic
        fun languageByTessTag(tag: String): Language? = values().firstOrNull { it.tessTag == tag }
    }
}
