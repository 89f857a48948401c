/*
 * Applies the view's stored optical zoom level to the open camera. It converts the level to a zoom
 * index, maxZoom times initialZoomLevel, and when that differs from the current index it starts
 * the view's zoom request with OpticalZoomCompleteListener. It does nothing without a camera and
 * logs camera parameter errors.
 */
package io.gallero.sdk.camera

class OpticalZoomRunnable(private val view: CameraView) : Runnable {


    override fun run() {
        val camera = view.camera

        if (camera != null) {
            try {
                val params = camera.parameters
                val currentValue = params.zoom
                val updatedValue = (params.maxZoom * view.initialZoomLevel).toInt()

                if (updatedValue != currentValue ) {
                    view
                        .zoomTo(updatedValue)
                        .onComplete(OpticalZoomCompleteListener(camera, this))
                        .go()
                }
            } catch (e: RuntimeException) {
                view.logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
            }
        }
    }
}
