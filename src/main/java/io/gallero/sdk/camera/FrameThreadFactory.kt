package io.gallero.sdk.camera

import java.util.concurrent.ThreadFactory

/**
 * Makes the worker thread that processes preview frames. It is a daemon, so a pending frame never
 * keeps the process alive.
 */
object FrameThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "FrameProcessor").apply { isDaemon = true }
}
