package io.gallero.sdk.camera

/**
 * How the preview fills the view: FIT_IN shows the whole frame, FILL_IN covers the view and crops
 * the frame.
 */
enum class CameraPreviewMode {
    FIT_IN,
    FILL_IN
}
