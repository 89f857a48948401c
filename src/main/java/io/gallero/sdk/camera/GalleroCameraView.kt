/*
 * Hosts a camera preview child and a flash-animation overlay in one FrameLayout, and passes most
 * configuration, focus, zoom, flash and frame-handler calls on to the preview. A resumed flag and
 * a three-value State decide what a capture request does. takePicture either shoots at once or
 * starts autofocus, and the autofocus callback then shoots after a short delay. onResume and
 * onPause must run on the main thread, and most preview, focus and flash calls do nothing until
 * onResume has passed the silent license check. Registered state and take-picture listeners are
 * told about resume, pause and cancelled shots.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.hardware.Camera
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sap.SdkFeature
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.camera.IGalleroCameraView
import io.gallero.sdk.ui.camera.UiZoomDelegate
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils
import io.gallero.sdk.util.thread.ExecutionUtils

class GalleroCameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    IGalleroCameraView, UiZoomDelegate, FinderViewAttributeHandler {

    /**
     * takePicture with focus sets PENDING_SHOOT, and capturePicture sets SHOOTING. Resume, pause,
     * start/stop preview, a failed capture and a cancelled shot all reset the state to IDLE.
     */
    enum class State {
        IDLE,
        PENDING_SHOOT,
        SHOOTING
    }

    private lateinit var cameraView: CameraView
    private lateinit var cameraHost: CameraHost
    private lateinit var snapAnimationView: SnapFlashView
    /**
     * Becomes true only in onResume, when the silent license check passes. Most public calls
     * return early while it is false.
     */
    private var resumed: Boolean = false
    private var state: State = State.IDLE
    /**
     * Both listener collections are sets, so a listener added twice is held and notified once.
     */
    private val cameraStateCallbacks: MutableSet<CameraStateCallback> = mutableSetOf()
    private val takePictureCallbacks: MutableSet<CameraTakePictureCallback> = mutableSetOf()
    private val logger: Logger = LoggerProvider.getLogger()

    // delay between autofocus completion and the follow-up action
    override var delayAfterFocusCompleteMs: Long = 20L

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This handler must
     * stay above the init block, because initViews calls getFinderViewId on it.
     */
    private val finderViewAttributeHandler: FinderViewAttributeHandlerImpl = FinderViewAttributeHandlerImpl(context, attrs)

    constructor(context: Context) : this(context, null)

    init {
        initViews(context)
    }

    /**
     * The license check runs at construction. The preview is added at index 0 and the flash
     * overlay at index 1, so the overlay draws on top, and onLayout relies on these indexes.
     */
    private fun initViews(context: Context) {
        SapSingleton.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)
        snapAnimationView = SnapFlashView(context)
        cameraView = CameraView(context).also {
            cameraHost = CameraHost(context).also { host ->
                it.setCameraHost(host)
            }
            it.setAutofocusCallback(AutofocusCallbackHandler())
            it.setFinderViewId(getFinderViewId())
        }
        addView(cameraView, 0,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).also {
                    it.gravity = Gravity.CENTER
                })
        addView(snapAnimationView, 1,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun notifyCameraResumed() {
        cameraStateCallbacks.forEach {
            it.onResume()
        }
    }

    private fun notifyCameraPaused() {
        cameraStateCallbacks.forEach {
            it.onPause()
        }
    }

    private fun notifyTakePictureCancelled() {
        takePictureCallbacks.forEach {
            it.onTakePictureCancelled()
        }
    }

    /**
     * Asks for a single-shot JPEG byte array with no bitmap. When camera parameters are available,
     * the current flash mode is passed along, so a torch set by useFlash also applies to the shot.
     */
    private fun capturePicture() {
        this.state = State.SHOOTING
        try {
            cameraView.cameraParameters?.let {
                cameraView.takePicture(PictureTransaction(cameraHost)
                        .needBitmap(false)
                        .needByteArray(true)
                        .useSingleShotMode(true)
                        .flashMode(it.flashMode))
            } ?: run {
                cameraView.takePicture(PictureTransaction(cameraHost)
                        .needBitmap(false)
                        .needByteArray(true)
                        .useSingleShotMode(true))
            }
            // The flash animation plays only when takePicture returned without throwing.
            snapAnimationView.playSelf()
        } catch (e: IllegalStateException) {
            this.state = State.IDLE
            notifyTakePictureCancelled()
        }
    }

    /*
    after layout, every other child is measured and laid out to the bounds of the camera preview;
    CameraView instances are skipped
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        logger.logMethod()
        super.onLayout(changed, left, top, right, bottom)
        // Children other than the CameraView are capped with AT_MOST specs and placed over the
        // preview surface. For example, a 1080x1440 surface at top 120 gives the overlay bounds
        // (0,120,1080,1560). If the CameraView has no child yet, the overlays keep the default
        // layout.
        cameraView.getChildAt(0)?.let {
            val additionalViewCount = this.childCount
            val viewWidthSpec = MeasureSpec.makeMeasureSpec(it.width, MeasureSpec.AT_MOST)
            val viewHeightSpec = MeasureSpec.makeMeasureSpec(it.height, MeasureSpec.AT_MOST)
            (1 until additionalViewCount).forEach { index ->
                val additionalView = getChildAt(index)
                if (additionalView !is CameraView) {
                    additionalView.measure(viewWidthSpec, viewHeightSpec)
                    additionalView.layout(it.left, it.top, it.right, it.bottom)
                }
            }
        }
    }

    fun getPreviewBuffer(): PreviewBuffer {
        return cameraView.getPreviewBuffer()
    }

    /**
     * Calling this again while resumed does nothing. If the license check fails, resumed stays
     * false, but the camera still resumes and listeners are notified, so later gated calls remain
     * no-ops.
     */
    fun onResume() {
        ExecutionUtils.ensureMainThread()
        logger.logMethod()
        if (resumed) {
            return
        }
        resumed = SapSingleton.getInstance().checkLicenseStatusSilently(SdkFeature.NoSdkFeature)
        state = State.IDLE
        cameraView.onResume()
        notifyCameraResumed()
    }

    /**
     * Runs even when not resumed. It resets the state without telling take-picture listeners; the
     * pending autofocus callback reports the cancellation later.
     */
    fun onPause() {
        ExecutionUtils.ensureMainThread()
        logger.logMethod()
        resumed = false
        state = State.IDLE
        cameraView.onPause()
        notifyCameraPaused()
    }

    /**
     * Resetting to IDLE here means an autofocus completion after this call reports a cancellation
     * instead of shooting.
     */
    override fun startPreview() {
        logger.logMethod()
        if (!resumed) {
            return
        }
        state = State.IDLE
        cameraView.startPreview()
    }

    override fun stopPreview() {
        logger.logMethod()
        if (!resumed) {
            return
        }
        state = State.IDLE
        cameraView.stopPreview()
    }

    override fun takePicture(acquireFocus: Boolean) {
        takePicture(acquireFocus, false)
    }

    /**
     * The automatic-capture flag is stored on the host before any early return, so it stays set
     * even when the call returns early.
     */
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        logger.logMethod()
        cameraHost.setIsCapturedAutomatically(isCapturedAutomatically)
        if (!SapSingleton.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)) {
            return
        }
        // A call while a shot is pending or in progress cancels that shot and notifies listeners
        // before starting a new one. While paused, the call is only reported as cancelled.
        if (state != State.IDLE || !resumed) {
            state = State.IDLE
            notifyTakePictureCancelled()
            if (!resumed) {
                return
            }
        }
        // With focus, the shot is postponed: PENDING_SHOOT, then autoFocus, then
        // AutofocusCallbackHandler calls capturePicture after delayAfterFocusCompleteMs.
        if (acquireFocus) {
            state = State.PENDING_SHOOT
            autoFocus()
        } else {
            capturePicture()
        }
    }

    /**
     * Uses torch mode, so the light stays on continuously. On cameras without flash support the
     * call is ignored silently.
     */
    override fun useFlash(useFlash: Boolean) {
        logger.logMethod()
        if (!resumed) {
            return
        }
        if (Utils.isFlashSupported(cameraView.cameraParameters)) {
            cameraView.flashMode = if (useFlash) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        }
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        cameraView.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    /**
     * Because takePicture returns while not resumed, the early return here does not strand a
     * PENDING_SHOOT state from that path.
     */
    override fun autoFocus() {
        logger.logMethod()
        if (!resumed) {
            return
        }
        cameraView.autoFocus()
    }

    override fun continuousFocus() {
        logger.logMethod()
        if (!resumed) {
            return
        }
        cameraView.continuousFocus()
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        cameraView.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        cameraView.removePictureCallback(pictureCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        cameraStateCallbacks.add(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        cameraStateCallbacks.remove(cameraStateCallback)
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        logger.logMethod()
        cameraView.setCameraOpenCallback(cameraOpenCallback)
    }

    fun getSupportedPictureSizes(): List<Camera.Size> {
        logger.logMethod()
        // Before the camera has parameters, both size queries return an empty list rather than
        // null.
        return cameraView.cameraParameters?.supportedPictureSizes ?: listOf()
    }

    fun getSupportedPreviewSizes(): List<Camera.Size> {
        logger.logMethod()
        return cameraView.cameraParameters?.supportedPreviewSizes ?: listOf()
    }

    /**
     * The size is given to both the host and the view; setPreviewSize below does the same for
     * preview size.
     */
    fun setPictureSize(pictureSize: Camera.Size) {
        logger.logMethod()
        cameraHost.setDefaultPictureSize(pictureSize)
        cameraView.setDefaultPictureSize(pictureSize)
    }

    fun setPreviewSize(previewSize: Camera.Size) {
        logger.logMethod()
        cameraHost.setDefaultPreviewSize(previewSize)
        cameraView.setDefaultPreviewSize(previewSize)
    }

    fun setAutoFocusSound(enabled: Boolean) {
        logger.logMethod()
        cameraHost.setAutoFocusSound(enabled)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setShutterSound(enabled: Boolean) {
        logger.logMethod()
        cameraHost.setShutterSound(enabled)
        cameraView.setShutterSound(enabled)
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        logger.logMethod()
        cameraHost.previewMode = mode
    }

    override fun lockToPortrait(lockPicture: Boolean) {
        logger.logMethod()
        cameraView.lockToPortrait(lockPicture)
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        logger.logMethod()
        cameraView.lockToLandscape(lockPicture)
    }

    override fun unlockOrientation() {
        logger.logMethod()
        cameraView.unlockOrientation()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        logger.logMethod()
        cameraView.usePinchToZoom(usePinchToZoom)
    }

    /**
     * Both bounds are inclusive: 0 and 1 pass, and 1.01 throws. NaN fails both comparisons, so it
     * is rejected too.
     */
    override fun setOpticalZoomLevel(zoomLevel: Float) {
        logger.logMethod()
        if (!(zoomLevel >= 0 && zoomLevel <= 1)) {
            throw CameraConfigurationException("Invalid zoom level value!")
        }
        cameraView.setOpticalZoomLevel(zoomLevel)
    }

    override fun setOpticalZoomRange(zoomRange: ZoomRange) {
        logger.logMethod()
        // Both factors must lie in [0,1] and min must not exceed max. For example, 0.2..0.8 and
        // 0.5..0.5 pass, and 0.8..0.2 throws.
        if (!(zoomRange.minZoomFactor >= 0 &&
                zoomRange.minZoomFactor <= 1 &&
                zoomRange.maxZoomFactor >= 0 &&
                zoomRange.maxZoomFactor <= 1 &&
                !(zoomRange.minZoomFactor > zoomRange.maxZoomFactor))
        ) {
            throw CameraConfigurationException("Invalid zoom range value!")
        }
        cameraView.setOpticalZoomRange(zoomRange)
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        logger.logMethod()
        cameraView.setCameraModule(cameraModule)
    }

    override fun isFlashEnabled(): Boolean {
        // Reports true only for torch mode, which matches what useFlash sets.
        return (cameraView.flashMode == Camera.Parameters.FLASH_MODE_TORCH)
    }

    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        // The three frame-handler methods all act on the preview buffer that CameraView returns.
        return cameraView.getPreviewBuffer().getAttachedFrameHandler(clazz)
    }

    override fun addFrameHandler(frameHandler: FrameHandler) {
        cameraView.getPreviewBuffer().addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        cameraView.getPreviewBuffer().removeFrameHandler(frameHandler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the flash animation so it does not keep running after the view leaves the window.
        snapAnimationView.cancel()
    }

    /**
     * Scales this whole layout, overlay included, with no range check, unlike the optical zoom
     * setters.
     */
    override fun setUiZoomLevel(zoomLevel: Float) {
        scaleX = zoomLevel
        scaleY = zoomLevel
    }

    inner class AutofocusCallbackHandler : CameraView.AutofocusCallback {
        override fun onAutoFocusCompleted() {
            logger.logMethod()
            // Runs on the UI thread after the delay. Any completion while the state is not
            // PENDING_SHOOT, for example after pause or a preview restart, reports a cancellation
            // to take-picture listeners.
            postDelayed({
                if (state == State.PENDING_SHOOT) {
                    capturePicture()
                } else {
                    state = State.IDLE
                    notifyTakePictureCancelled()
                }
            }, delayAfterFocusCompleteMs)
        }
    }

    /**
     * Read from the XML attributes through the handler; initViews passes it to CameraView during
     * construction.
     */
    override fun getFinderViewId(): Int {
        return finderViewAttributeHandler.getFinderViewId()
    }
}
