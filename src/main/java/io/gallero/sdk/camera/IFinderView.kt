package io.gallero.sdk.camera

/**
 * A finder view told the preview frame size (in display orientation) and the preview mode.
 */
interface IFinderView {
    fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode)
}
