package io.gallero.sdk.camera

interface CameraOpenCallback {
    fun onCameraOpened()

    companion object {
        val NULL: CameraOpenCallback = object : CameraOpenCallback {
            override fun onCameraOpened() {}
        }
    }
}
