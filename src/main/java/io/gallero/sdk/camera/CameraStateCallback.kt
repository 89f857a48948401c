package io.gallero.sdk.camera

interface CameraStateCallback {
    fun onResume()

    fun onPause()
}
