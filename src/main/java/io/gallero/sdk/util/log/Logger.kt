package io.gallero.sdk.util.log

import android.util.Log

/**
 * Writes the SDK's log through android.util.Log.
 */
class Logger {

    /**
     * Logs the name of the calling method.
     */
    fun logMethod() {
        val caller = Throwable().stackTrace.getOrNull(1) ?: return
        Log.d(TAG, "${caller.className.substringAfterLast('.')}.${caller.methodName}()")
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun logException(e: Throwable) {
        Log.e(TAG, e.message ?: e.javaClass.name, e)
    }

    companion object {
        private const val TAG = "GalleroSDK"
    }
}
