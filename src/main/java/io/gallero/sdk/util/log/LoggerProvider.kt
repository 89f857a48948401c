package io.gallero.sdk.util.log

import kotlin.jvm.JvmStatic

object LoggerProvider {
    private val logger = Logger()

    @JvmStatic
    fun getLogger(): Logger = logger
}
