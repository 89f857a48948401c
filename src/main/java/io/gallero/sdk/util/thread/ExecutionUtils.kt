package io.gallero.sdk.util.thread

import android.os.Looper
import kotlin.jvm.JvmStatic

object ExecutionUtils {

    @JvmStatic
    fun ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("This method must be called on the main thread")
        }
    }
}
