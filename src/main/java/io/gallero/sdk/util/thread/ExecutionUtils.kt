package io.gallero.sdk.util.thread

import android.os.Looper

object ExecutionUtils {

    @JvmStatic
    fun ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("This method must be called on the main thread")
        }
    }
}
