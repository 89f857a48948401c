package io.gallero.sdk.camera

import android.hardware.Camera
import io.gallero.sdk.util.log.LoggerProvider

/**
 * Runs once the camera has reached the zoom that [runnable] asked for.
 */
class PinchZoomCompleteListener(private val camera: Camera, private val runnable: Runnable) : Runnable {

    override fun run() {
        LoggerProvider.getLogger().logMethod()
    }
}
