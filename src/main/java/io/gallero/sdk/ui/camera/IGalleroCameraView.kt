/*
 * Declares the contract for a camera preview view, with no behaviour of its own. Callers use it to
 * pick a preview mode, trigger captures with optional focus, and register listeners. It also
 * controls focus, flash, orientation locks, zoom, frame handlers and preview start and stop.
 */
package io.gallero.sdk.ui.camera

import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange

public interface IGalleroCameraView {

    public fun setPreviewMode(mode: CameraPreviewMode)

    public fun takePicture(acquireFocus: Boolean)

    public fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean)

    /**
     * Picture, state and take-picture callbacks come as add/remove pairs, while the camera-open
     * callback has only a setter.
     */
    public fun addPictureCallback(pictureCallback: BasePictureCallback)

    public fun removePictureCallback(pictureCallback: BasePictureCallback)

    public fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback)

    /**
     * A mutable property, so each implementation must supply both a getter and a setter.
     */
    public var delayAfterFocusCompleteMs: Long

    public fun addCameraStateCallback(cameraStateCallback: CameraStateCallback)

    public fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback)

    public fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    public fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    public fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)

    public fun autoFocus()

    public fun continuousFocus()

    public fun useFlash(useFlash: Boolean)

    public fun lockToPortrait(lockPicture: Boolean)

    public fun lockToLandscape(lockPicture: Boolean)

    public fun unlockOrientation()

    public fun usePinchToZoom(usePinchToZoom: Boolean)

    public fun setOpticalZoomLevel(zoomLevel: Float)

    public fun setOpticalZoomRange(zoomRange: ZoomRange)

    public fun setCameraModule(cameraModule: CameraModule)

    public fun addFrameHandler(frameHandler: FrameHandler)

    public fun removeFrameHandler(frameHandler: FrameHandler)

    /**
     * The class argument fixes the return type, so callers need no cast; the result is nullable
     * and callers must handle null.
     */
    public fun <T : FrameHandler> getAttachedFrameHandler(
        clazz: Class<T>
    ): T?

    public fun isFlashEnabled(): Boolean

    /**
     * This method is used to restart or start the preview screen after it was stopped before.
     *
     * @see stopPreview()
     */
    public fun startPreview()

    public fun stopPreview()

}
