package io.gallero.sdk.ui.camera.util

interface FinderViewAttributeHandler {
    /**
     * The id of the finder view beside the camera view, or -1 when none is set.
     */
    fun getFinderViewId(): Int
}
