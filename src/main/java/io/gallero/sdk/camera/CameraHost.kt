/*
 * Supplies camera settings to the camera library's host callbacks and passes each captured picture
 * on to registered listeners. While opening the camera, the library queries the facing, full-bleed
 * mode, picture size, preview size and preview parameters; the setters here change what later
 * queries return. When a picture is saved, saveImage hands the bytes, the orientation, the last
 * finder points and the automatic-capture flag to every registered callback, under a lock shared
 * with add and remove. The sound toggles work by skipping the superclass's onAutoFocus, or by
 * returning a null shutter callback.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PointF
import android.hardware.Camera
import android.hardware.Camera.Size
import com.commonsware.cwac.camera.CameraHost.RecordingHint
import com.commonsware.cwac.camera.PictureTransaction
import com.commonsware.cwac.camera.SimpleCameraHost
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils

class CameraHost(context: Context) : SimpleCameraHost(context) {

    /**
     * Being a set, registering the same callback twice keeps one entry; every access synchronizes
     * on this set.
     */
    private val pictureCallbacks = mutableSetOf<BasePictureCallback>()
    private val logger: Logger = LoggerProvider.getLogger()
    /**
     * Null means getPictureSize falls back to the largest supported picture size read from the
     * parameters.
     */
    private var defaultPictureSize: Size? = null
    private var defaultPreviewSize: Size? = null
    private var autoFocusSound: Boolean = true
    private var shutterSound: Boolean = true
    private var isCapturedAutomatically = false
    private var shutterCallback: Camera.ShutterCallback = Camera.ShutterCallback { }
    /**
     * Sent unchanged with each picture, so it must be set before capture for the points to match
     * that shot.
     */
    private var currentFinderRectF: List<PointF> = emptyList()

    var cameraModule: CameraModule = CameraModule.BACK

    var previewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN

    /**
     * FILL_IN requests full-bleed preview and FIT_IN does not; with no else branch, adding an enum
     * value stops compilation until it is handled here.
     */
    override fun useFullBleedPreview(): Boolean {
        return when (previewMode) {
            CameraPreviewMode.FIT_IN -> false
            CameraPreviewMode.FILL_IN -> true
        }
    }

    /**
     * FRONT and FRONT_MIRRORED both select the front camera; mirroring is not decided here.
     */
    override fun useFrontFacingCamera(): Boolean {
        return when (cameraModule) {
            CameraModule.BACK -> false
            CameraModule.FRONT, CameraModule.FRONT_MIRRORED -> true
        }
    }

    override fun getRecordingHint() = RecordingHint.STILL_ONLY

    override fun getPictureSize(
        xact: PictureTransaction?,
        parameters: Camera.Parameters
    ): Size {
        logger.logMethod()
        return defaultPictureSize ?: Utils.getLargestPictureSize(parameters)
    }

    override fun getPreviewSize(
        displayOrientation: Int, width: Int, height: Int, parameters: Camera.Parameters
    ): Size {
        logger.logMethod()
        return defaultPreviewSize
                ?: getLargestPreviewSize(displayOrientation, width, height, parameters)
    }

    override fun adjustPreviewParameters(parameters: Camera.Parameters): Camera.Parameters {
        logger.logMethod()
        super.adjustPreviewParameters(parameters)
        // Set after the superclass adjustment, so NV21 is the format that stays in effect.
        parameters.previewFormat = ImageFormat.NV21
        return parameters
    }

    /**
     * Matches the aspect ratio of the largest picture size: for 4000x3000 the ratio passed is
     * 4000/3000 ≈ 1.333. displayOrientation, width and height are not used. Throws
     * CameraParametersException when the list of preview sizes is null or empty.
     */
    private fun getLargestPreviewSize(
        displayOrientation: Int,
        width: Int,
        height: Int,
        parameters: Camera.Parameters
    ): Size {
        logger.logMethod()
        val largestPictureSize: Size = Utils.getLargestPictureSize(parameters)
        val sizes: List<Size>? = parameters.getSupportedPreviewSizes()
        if (sizes == null || sizes.isEmpty()) {
            throw CameraParametersException("Could not get a list of camera preview sizes. Camera parameters are invalid.")
        } else {
            return Utils.getLargestSizeWithAspectRatioMatch(sizes, largestPictureSize.width.toDouble() / largestPictureSize.height)
        }
    }

    override fun onAutoFocus(success: Boolean, camera: Camera) {
        // When disabled, the whole superclass handler is skipped, not only its sound.
        if (autoFocusSound) {
            super.onAutoFocus(success, camera)
        }
    }

    override fun saveImage(xact: PictureTransaction, image: ByteArray, imageOrientation: Int) {
        logger.logMethod()
        // Dispatch holds the lock, so add and remove wait until every callback returns; callbacks
        // must not add or remove callbacks while the set is being iterated.
        synchronized(pictureCallbacks) {
            for (callback in pictureCallbacks) {
                callback.onPictureTakenInternal(
                    image,
                    imageOrientation,
                    currentFinderRectF,
                    isCapturedAutomatically
                )
            }
        }
    }

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        synchronized(pictureCallbacks) { pictureCallbacks.add(pictureCallback) }
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        synchronized(pictureCallbacks) { pictureCallbacks.remove(pictureCallback) }
    }

    fun setDefaultPictureSize(defaultPictureSize: Size?) {
        this.defaultPictureSize = defaultPictureSize
    }

    fun setDefaultPreviewSize(defaultPreviewSize: Size?) {
        this.defaultPreviewSize = defaultPreviewSize
    }

    fun setAutoFocusSound(autoFocusSoundEnabled: Boolean) {
        this.autoFocusSound = autoFocusSoundEnabled
    }

    fun setShutterSound(shutterSoundEnabled: Boolean) {
        this.shutterSound = shutterSoundEnabled
    }

    fun setShutterCallback(shutterCallback: Camera.ShutterCallback) {
        this.shutterCallback = shutterCallback
    }

    override fun getShutterCallback(): Camera.ShutterCallback? {
        // Returning null also drops a custom callback set through setShutterCallback.
        return if (shutterSound) shutterCallback else null
    }

    fun setCurrentFinderRectF(currentFinderRectF: List<PointF>) {
        this.currentFinderRectF = currentFinderRectF
    }

    /**
     * Reported with every later picture until it is changed.
     */
    fun setIsCapturedAutomatically(isCapturedAutomatically: Boolean) {
        this.isCapturedAutomatically = isCapturedAutomatically
    }
}
