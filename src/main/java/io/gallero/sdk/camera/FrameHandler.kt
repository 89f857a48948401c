package io.gallero.sdk.camera

import android.graphics.Rect
import android.graphics.RectF

/**
 * Handles preview frames. Returning true marks the frame as handled, so later handlers skip it.
 */
interface FrameHandler {

    fun handleFrame(frame: Frame): Boolean

    /**
     * An NV21 preview frame. finderRect is in frame pixels; visibleRect is the part of the frame
     * shown to the user, normalized to 0..1.
     */
    class Frame(
        val bytes: ByteArray,
        val width: Int,
        val height: Int,
        val frameOrientation: Int,
        val finderRect: Rect?,
        val visibleRect: RectF?,
        val finderInnerThreshold: Int,
        val finderOuterThreshold: Int
    )
}
