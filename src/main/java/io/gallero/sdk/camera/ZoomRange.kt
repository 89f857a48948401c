package io.gallero.sdk.camera

/**
 * Bounds of the optical zoom as fractions of the camera's maximum zoom.
 */
class ZoomRange(val minZoomFactor: Float = 0f, val maxZoomFactor: Float = 1f)
