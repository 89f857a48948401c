package io.gallero.sdk.camera

import android.view.ScaleGestureDetector

/**
 * Turns pinch gestures into optical zoom steps on the camera of [view].
 */
internal class PinchZoomListener(val view: CameraView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        view.post(PinchZoomRunnable(this, detector.scaleFactor))
        return true
    }
}
