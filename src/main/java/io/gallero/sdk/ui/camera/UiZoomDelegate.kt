package io.gallero.sdk.ui.camera

interface UiZoomDelegate {
    fun setUiZoomLevel(zoomLevel: Float)
}
