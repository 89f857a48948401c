/*
 * Turns a pinch scale factor into a camera zoom step. The current zoom ratio is multiplied by the
 * scale, snapped to the nearest supported ratio, clamped to the ratios at the view's zoomRange
 * limits and requested by index through the view's zoomTo chain. It does nothing without an open
 * camera or when the result equals the current ratio, and camera errors are only logged.
 */
package io.gallero.sdk.camera

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class PinchZoomRunnable(
    private val listener: PinchZoomListener,
    private val scale: Float
) : Runnable {


    override fun run() {
        val camera = listener.view.camera
        if (camera != null) {
            try {
                val params = camera.parameters
                val currentZoom = params.zoom
                val zoomRatios = params.zoomRatios
                // Zoom ratios are percentages indexed by zoom step, with 100 for 1x; a current
                // ratio of 200 and a scale of 1.1 give 220.
                val currentZoomRatio = zoomRatios[currentZoom]

                val calculatedZoomRatio = currentZoomRatio * scale

                // look what's the closest number to the zoomRatio
                val targetZoom = zoomRatios.reduce { closest, zoom ->
                    if (abs(calculatedZoomRatio.toInt() - closest) < abs(calculatedZoomRatio.toInt() - zoom)) {
                        // On equal distance the later ratio wins, since the earlier one is kept
                        // only when strictly closer.
                        closest
                    } else {
                        zoom
                    }
                }

                // apply the desired zoom
                val maxZoom = params.maxZoom
                // Range factors are fractions of maxZoom: with maxZoom 60 and factors 0.0 and 0.5,
                // the limits are the ratios at indices 0 and 30.
                val minimumZoom = zoomRatios[(maxZoom * listener.view.zoomRange.minZoomFactor).toInt()]
                val maximumZoom = zoomRatios[(maxZoom * listener.view.zoomRange.maxZoomFactor).toInt()]

                val updatedZoom = min(maximumZoom, max(minimumZoom, targetZoom))

                if (updatedZoom != currentZoomRatio) {
                    // indexOf returns the first step with that ratio.
                    listener.view
                        .zoomTo(zoomRatios.indexOf(updatedZoom))
                        .onComplete(PinchZoomCompleteListener(camera, this))
                        .go()
                }
            } catch (e: RuntimeException) {
                listener.view.logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
            }
        }
    }
}
