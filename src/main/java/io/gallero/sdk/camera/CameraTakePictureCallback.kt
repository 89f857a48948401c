package io.gallero.sdk.camera

interface CameraTakePictureCallback {
    fun onTakePictureCancelled()
}
