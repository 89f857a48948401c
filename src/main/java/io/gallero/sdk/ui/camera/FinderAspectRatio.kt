package io.gallero.sdk.ui.camera

/**
 * Aspect ratio of the finder window, e.g. FinderAspectRatio(4.0, 3.0).
 */
class FinderAspectRatio(val width: Double, val height: Double)
