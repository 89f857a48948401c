/*
 * A camera preview view built on the CWAC camera view. It adds tap-to-focus with a drawn
 * rectangle, a fallback to continuous focus, pinch and preset optical zoom, front-camera mirroring
 * and a preview-frame pipeline. Preview frames arrive in PreviewFrameProcessor.onPreviewFrame and
 * are queued on a single-thread executor. There the finder overlay and the visible crop are mapped
 * into normalized frame coordinates, and the frame is offered to each attached FrameHandler until
 * one reports it handled it; the buffer is then returned to the camera. startPreviewSync only acts
 * while resumed: it resets focus state, writes capture, focus-area and zoom parameters and sizes
 * the frame buffers before the base preview starts. onPause detaches the frame callback, and
 * onDetachedFromWindow shuts the executor down, after which new frame work is dropped.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.commonsware.cwac.camera.DeviceProfile
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sdk.base.R
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * This class represents basic implementation for Camera view class.
 */
class CameraView(context: Context) : com.commonsware.cwac.camera.CameraView(context) {

    // Buffers preview frames and dispatches them to the attached frame handlers
    inner class PreviewFrameProcessor : PreviewBuffer, Camera.PreviewCallback {

        /**
         * Insertion-ordered set, so a handler added twice is kept once and handlers are offered
         * each frame in the order they were added; every access locks on this set.
         */
        private val frameHandlers = LinkedHashSet<FrameHandler>()
        /**
         * Outer view reference, used by the executor tasks for camera host access, geometry and
         * logging.
         */
        val view: CameraView = this@CameraView

        // preview buffer initalization settings
        private var previewWidth: Int = 0
        /**
         * Set only by configurePreview; each processing task copies the size when it starts, but
         * mirrorFrame reads these fields directly.
         */
        private var previewHeight: Int = 0


        // Single thread executor for the frames processing
        private val executor = ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(), /* pending runs should be queued */
            FrameThreadFactory,
            ThreadPoolExecutor.DiscardPolicy()
        )


        /**
         * Indicates what was the buffered images count currently in processing.
         */
        private val framesInProcess = AtomicInteger(0)

        /**
         * This locks the same set that onPreviewFrame holds while dispatching and the executor holds
         * while iterating, so a change never interleaves with a dispatch call or a delivery loop.
         */
        override fun addFrameHandler(frameHandler: FrameHandler) {
            logger.logMethod()
            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        override fun removeFrameHandler(frameHandler: FrameHandler) {
            logger.logMethod()
            synchronized(frameHandlers) {
                frameHandlers.remove(frameHandler)
            }
        }

        /**
         * Matches the exact runtime class, so an instance of a subclass of clazz is not returned;
         * among several handlers of the same class the earliest added wins, and null means none is
         * attached.
         */
        override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
            logger.logMethod()

            synchronized(frameHandlers) {
                for (frameHandler in frameHandlers) {
                    if (clazz == frameHandler.javaClass) {
                        // The class equality check above makes this instance a T, though the
                        // compiler sees the cast as unchecked.
                        return frameHandler as T
                    }
                }
            }

            return null
        }

        /**
         * The callback and buffers are only registered when this is true, so on a device profile
         * reporting a custom ROM no preview frames reach the handlers.
         */
        private fun isPreviewBufferSupported(): Boolean {
            val deviceProfile = DeviceProfile.getInstance(view.context)
            return !deviceProfile.isCustomRom
        }

        /**
         * The method allocates a new frame storage.
         *
         * @param frameWidth - the frame width.
         * @param frameHeight - the frame height.
         * @return the frame storage
         */
        private fun allocateFrameBuffer(frameWidth: Int, frameHeight: Int): ByteArray =
            ByteArray(frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8)

        /**
         * Indicates if there are maximum possible frames already in process.
         *
         * returns true if there are maximum possible frames already in process, oterwise false.
         */
        private fun isProcessingFull(): Boolean =
            framesInProcess.get() >= MAX_FRAMES_IN_FLIGHT

        /**
         * Dispatches frame into executor for processing.
         *
         * @param frame - the frame to dispatch.
         */
        private fun dispatchFrame(frame: ByteArray) {
            // After release() has shut the executor down, the frame is neither processed nor
            // handed back to the camera.
            if (executor.isShutdown) {
                // expected when the activity is destroyed but was paused on handleFrame()
                return
            }

            try {
                // The executor has one thread and an unbounded FIFO queue, so this increment
                // always runs before the processing task below. Rejection only happens after
                // shutdown, and DiscardPolicy then drops the task without throwing.
                executor.execute {
                    logger.logMethod()
                    framesInProcess.incrementAndGet()
                }

                executor.execute {
                    // Shared by every handler task of this frame; once a handler returns true, the
                    // handler tasks still queued for the frame skip it.
                    val handled = AtomicBoolean(false)
                    // Copied now because configurePreview can change the size while this frame is
                    // still waiting in the queue.
                    val frameWidthCopy = previewWidth
                    val frameHeightCopy = previewHeight
                    // A half-turn correction when needsFrameFlip is true: 90 becomes 270 and 270
                    // becomes 90.
                    val fixedDisplayOrientation = if (needsFrameFlip()) (displayOrientation + 180) % 360 else displayOrientation
                    var resultFinderRect: Rect? = null

                    // The visible crop (in normalized 0..1) of the SDK preview/camera frame as screen by user.
                    // Default is the whole frame. If the preview is cropped inside the CameraView
                    // (e.g. FILL_IN policy without custom scaling), this changes accordingly.
                    var resultVisibleRectF = RectF(0f, 0f, 1f, 1f)


                    // Without camera parameters the frame is still delivered, with no finder rect
                    // and the whole frame as the visible area.
                    cameraParameters?.let { params ->
                        val s = params.previewSize
                        val pw = s.width
                        val ph = s.height

                        // account for the display orientation
                        val needsFlip = fixedDisplayOrientation != 0 && fixedDisplayOrientation != 180
                        // At 90 or 270 degrees the frame is treated as portrait: a 1920x1080
                        // preview gives frameW 1080 and frameH 1920.
                        val frameW: Int
                        val frameH: Int
                        if (needsFlip) {
                            frameW = min(pw, ph)
                            frameH = max(pw, ph)
                        } else {
                            frameW = max(pw, ph)
                            frameH = min(pw, ph)
                        }

                        val previewMode = (view.cameraHost as CameraHost).previewMode
                        // Both rects are normalized to this rotated frame size; computeFinderRect
                        // returns null when no visible finder view is found.
                        val finderRectF = view.computeFinderRect(frameW, frameH, previewMode)
                        resultVisibleRectF = view.computePreviewCropRect(frameW, frameH, previewMode)

                        if (finderRectF != null) {
                            // Convert normalized rect -> pixels for Frame
                            val rect = Rect(
                                (frameW * finderRectF.left).toInt(),
                                (frameH * finderRectF.top).toInt(),
                                (frameW * finderRectF.right).toInt(),
                                (frameH * finderRectF.bottom).toInt()
                            )

                            // Example: a finder of (0.1, 0.3, 0.9, 0.6) on a 1080x1920 frame
                            // becomes Rect(108, 576, 972, 1152).
                            resultFinderRect = rect
                            // An empty or out-of-frame rect skips every handler for this frame,
                            // but the buffer is still queued for recycling so it goes back to the
                            // camera.
                            if (rect.left < 0 || rect.left > frameW || rect.top < 0 || rect.top > frameH ||
                                rect.right < 0 || rect.right > frameW || rect.bottom < 0 || rect.bottom > frameH ||
                                rect.width() <= 0 || rect.height() <= 0
                            ) {
                                view.logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                                recycleFrameBuffer(frame, handled)
                                return@execute
                            }

                            // publish the normalized finder polygon to the camera host
                            (view.cameraHost as CameraHost).setCurrentFinderRectF(listOf(
                                PointF(finderRectF.left, finderRectF.top),
                                PointF(finderRectF.right, finderRectF.top),
                                PointF(finderRectF.right, finderRectF.bottom),
                                PointF(finderRectF.left, finderRectF.bottom),
                            ))
                        } else {
                            (view.cameraHost as CameraHost).setCurrentFinderRectF(emptyList())
                        }
                    }

                    // For FRONT_MIRRORED the handlers receive a new mirrored array; the original
                    // buffer is still the one recycled below.
                    val finalFrame = if ((view.cameraHost as CameraHost).cameraModule == CameraModule.FRONT_MIRRORED)
                        this.mirrorFrame(frame) else frame

                    // Handler tasks are only queued here, so they run after this task ends, one
                    // after another on the same thread.
                    synchronized(frameHandlers) {
                        frameHandlers.forEach {
                            deliverFrame(
                                handled,
                                it,
                                finalFrame,
                                frameWidthCopy,
                                frameHeightCopy,
                                fixedDisplayOrientation,
                                resultFinderRect,
                                resultVisibleRectF
                            )
                        }
                    }

                    // Queued after every handler task of this frame, so the buffer returns to the
                    // camera only once all those tasks have run.
                    recycleFrameBuffer(frame, handled)
                }
            }
            catch (e: Exception) {
                view.logger.logException(e)
            }
        }

        /**
         * Delivers the frame for handling to particular [FrameHandler] in its thread.
         *
         * @param handled - the flag that indicates that frame has been handled by someone
         * in case if more than one [FrameHandler] was supposed to handle the frame.
         * @param frameHandler - the frame handler that is supposed to handle this frame.
         * @param frameWidthCopy - the copy of latest/current preview frame storage width.
         * @param frameHeightCopy - the copy of latest/current preview frame storage height.
         * @param fixedDisplayOrientation - the copy of latest/current camera preview orientation.
         */
        private fun deliverFrame(
            handled: AtomicBoolean,
            frameHandler: FrameHandler,
            finalFrame: ByteArray,
            frameWidthCopy: Int,
            frameHeightCopy: Int,
            fixedDisplayOrientation: Int,
            resultFinderRect: Rect?,
            resultVisibleRectF: RectF?
        ) {
            if (executor.isShutdown) {
                // expected when the activity is destroyed but was paused on handleFrame()
                return
            }


            try {
                executor.execute {
                    // Skipped when an earlier handler for the same frame already returned true.
                    if (handled.get()) {
                        return@execute
                    }

                    val frame = FrameHandler.Frame(
                        finalFrame,
                        frameWidthCopy,
                        frameHeightCopy,
                        fixedDisplayOrientation,
                        resultFinderRect,
                        resultVisibleRectF,
                        finderInnerThreshold,
                        finderOuterThreshold
                    )
                    // A handler returning false leaves the frame available to the next handler in
                    // the set.
                    handled.set(frameHandler.handleFrame(frame))
                }
            }
            catch (e: Exception) {
                view.logger.logException(e)
            }

        }

        /**
         * The method recycles a frame buffer after all the frame handlers have been finished their work,
         * so it will be possible to pass that buffer to PreviewBuffer again.
         *
         * @param frame - frame to recycle.
         * @param handled - a flag indicates that frame was handled by some of the handlers.
         */
        private fun recycleFrameBuffer(frame: ByteArray, handled: AtomicBoolean) {
            if (executor.isShutdown) {
                // expected when the activity is destroyed but was paused on handleFrame()
                return
            }

            try {
                executor.execute {
                    logger.logMethod()
                    // Frees the in-flight slot so onPreviewFrame accepts the next frame, and gives
                    // the array back to the camera for reuse.
                    framesInProcess.decrementAndGet()
                    addPreviewCallbackBuffer(frame)
                }

            }
            catch (e: Exception) {
                view.logger.logException(e)
            }

        }

        /**
         * Sets up the preview buffer content sizes, by pre-allocating the memory.
         *
         * @param frameWidth - the frame width.
         * @param frameHeight - the frame height.
         */
        @Synchronized
        fun configurePreview(frameWidth: Int, frameHeight: Int) {
            // Detached first so no frame arrives while the size and buffers change; it is
            // re-attached only on profiles where buffers are supported.
            view.setPreviewCallbackSync(null)

            this.previewWidth = frameWidth
            this.previewHeight = frameHeight

            if (isPreviewBufferSupported()) {
                view.setPreviewCallbackSync(this)
                // NV21 uses 12 bits per pixel, so each buffer is width*height*3/2 bytes, for
                // example 1,382,400 for 1280x720. With two buffers the camera can fill one while
                // the other is processed.
                view.addPreviewCallbackBufferSync(allocateFrameBuffer(frameWidth, frameHeight))
                view.addPreviewCallbackBufferSync(allocateFrameBuffer(frameWidth, frameHeight))
            }
        }

        /**
         * Shares the processor's lock with configurePreview and onPreviewFrame, so it never runs
         * in the middle of either.
         */
        @Synchronized
        fun clearPreviewCallback() = view.setPreviewCallback(null)

        /**
         * Shuts down executor used for the frames processing.
         */
        fun release() {
            // Tasks already queued still run, but later execute calls are discarded, and the
            // isShutdown checks stop new frames earlier.
            executor.shutdown()
        }

        @Synchronized
        override fun onPreviewFrame(frame: ByteArray?, camera: Camera) {
            if (frame == null) {
                return
            }

            // With MAX_FRAMES_IN_FLIGHT of 1, a frame that arrives while another is counted as in
            // process goes straight back to the camera and is dropped.
            if (isProcessingFull()) {
                view.addPreviewCallbackBuffer(frame)
                view.logger.e("Camera", "Frame rejected - too many frames in processing")
                return
            }

            synchronized(frameHandlers) {
                dispatchFrame(frame)
            }
        }

        /**
         * True only for a front-facing camera that is in FRONT_MIRRORED mode or shown at 90 or 270
         * degrees; back cameras never flip.
         */
        private fun needsFrameFlip(): Boolean {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(view.cameraHost.cameraId, info)
            return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                when {
                    (view.cameraHost as CameraHost).cameraModule == CameraModule.FRONT_MIRRORED -> true
                    view.displayOrientation % 180 != 0 -> true
                    else -> false
                }

            } else false
        }

        /**
         * Round-trips through a bitmap: decodes the NV21 buffer, flips it top-to-bottom with a -1
         * y scale and re-encodes it at previewWidth x previewHeight, recycling both bitmaps. This
         * is a full decode and encode per frame on the executor thread.
         */
        private fun mirrorFrame(frame: ByteArray): ByteArray {
            val bitmap = PreviewImageUtil.convertNV21ToBitmap(frame, previewWidth, previewHeight, 0)
            val matrix = Matrix()
            matrix.preScale(1.0f, -1.0f)
            val flippedBitmap = Bitmap.createBitmap(bitmap /* source */, 0, 0, previewWidth, previewHeight, matrix, true)
            val mirroredFrame = CameraImageUtils.bitmapToNv21(flippedBitmap, previewWidth, previewHeight)
            bitmap.recycle()
            flippedBitmap.recycle()
            return mirroredFrame
        }
    }


    companion object {

        /**
         * Continuous auto-focus delay in milliseconds.
         */
        private const val CONTINUOUS_FOCUS_DELAY_MS = 5000
        /**
         * Minimum time after a successful focus before autoFocus starts another; a failed focus
         * resets the timer to 0, so no wait applies.
         */
        private const val AUTOFOCUS_MIN_INTERVAL_MS = 3000

        /**
         * Focus indicator fade delay
         */
        private const val FOCUS_INDICATOR_FADE_MS = 1000

        /**
         * Weight of the single focus and metering area; the Camera API accepts weights from 1 to
         * 1000.
         */
        private const val FOCUS_AREA_WEIGHT = 1000

        /**
         * Half side of the tap rectangle in view pixels, and of the default centered area in focus
         * coordinates.
         */
        private const val TOUCH_FOCUS_HALF_SIZE = 75

        /**
         * Camera.Area coordinates run from -1000 to 1000 across the preview; these bound
         * toFocusCoordinate.
         */
        private const val FOCUS_COORDINATE_MAX = 1000

        private const val FOCUS_COORDINATE_MIN = -1000

        private const val FOCUS_COORDINATE_LIMIT = 1000

        /**
         * Applied only when the camera lists this scene mode as supported.
         */
        private const val SCENE_MODE_TEXT = "text"

        // the frames limit which we can handle simultaneously
        private const val MAX_FRAMES_IN_FLIGHT = 1
    }

    /**
     * Set in onCameraOpen; the zoom runnables, applyOpticalZoom and setShutterSound do nothing
     * while it is null.
     */
    internal var camera: Camera? = null

    /**
     * Handler() binds to the looper of the thread that builds the view; it times the
     * continuous-focus fallback apart from the view's own postDelayed queue.
     */
    private val focusHandler = Handler()


    private val continuousFocusRunnable = Runnable {
        continuousFocus()
    }

    /**
     * Wall-clock time of the last successful focus, or 0 after a failure.
     */
    private var lastAutoFocusTime = 0L

    /**
     * Cleared on each startPreviewSync; when non-empty, areas builds its focus area from these
     * normalized points.
     */
    private var finderPoints: List<PointF> = emptyList()


    private var autoFocusOnTouch = true

    /**
     * True between starting an autofocus and its result or cancel; while set, isAutoFocusAvailable
     * is false, which blocks tap focus and new autoFocus runs.
     */
    private var autoFocusInProgress = false

    /**
     * Gates startPreview, startPreviewSync and stopPreview, so those calls do nothing between
     * onPause and onResume.
     */
    private var resumed = false

    private val focusPaint = Paint()
    /**
     * Tap rectangle in view pixels, drawn by dispatchDraw and used as the focus area; null until a
     * tap and after each startPreviewSync.
     */
    private var focusRect: Rect? = null

    private val previewBuffer = PreviewFrameProcessor()

    internal val logger: Logger = LoggerProvider.getLogger()

    /**
     * -1 means no finder view; computeFinderRect and updateFinderViewSize then return early.
     */
    private var finderViewId: Int = -1
    /**
     * Pixel thresholds passed unchanged into every Frame.
     */
    private val finderInnerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)
    private val finderOuterThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)

    private var autoFocusPending = false

    private val pinchToZoomEnabled: AtomicBoolean = AtomicBoolean(true)

    /**
     * Created lazily in setUpPinchToZoom and set to null when pinch zoom is disabled.
     */
    private var scaleDetector: ScaleGestureDetector? = null

    /**
     * Initialize CameraView
     */
    init {
        // White marks "no focus result shown yet" for showFocusIndicator.
        this.focusPaint.color = resources.getColor(android.R.color.white)
        this.focusPaint.style = Paint.Style.STROKE
        this.focusPaint.strokeWidth = resources.getDimension(R.dimen.touch_focus_polygon_width)
        this.focusPaint.isAntiAlias = true

    }

    /**
     * Called on attach and from usePinchToZoom; an existing detector is kept rather than replaced.
     */
    private fun setUpPinchToZoom() {
        if (!pinchToZoomEnabled.get()) {
            scaleDetector = null
            return
        }

        if (scaleDetector == null) {
            scaleDetector = ScaleGestureDetector(context, PinchZoomListener(this))
        }
    }

    /**
     * Apply focus and metering areas.
     */
    private fun applyFocusAreas(params: Camera.Parameters) {
        // Each kind is set only when the camera supports at least one area of it; both use the
        // same single area.
        if (params.maxNumFocusAreas > 0) {
            params.setFocusAreas(areas)
        }
        if (params.maxNumMeteringAreas > 0) {
            params.setMeteringAreas(areas)
        }
    }

    /**
     * Get areas for focus
     */
    private val areas: List<Camera.Area>
        get() {
            // Priority: the tap rectangle, then finder points, then a 150x150 area at the center
            // of the focus space. Example: a tap at (540, 960) on a 1080x1920 view gives the pixel
            // rect 465..615 by 885..1035 and the focus rect (-139, -78, 139, 78).
            val rect = when {
                focusRect != null -> {
                    val rc = focusRect!!
                    val l = toFocusCoordinate(rc.left.toFloat() / width)
                    val t = toFocusCoordinate(rc.top.toFloat() / height)
                    val r = toFocusCoordinate(rc.right.toFloat() / width)
                    val b = toFocusCoordinate(rc.bottom.toFloat() / height)
                    Rect(l, t, r, b)
                }
                // Takes the bounds of the normalized finder points; the area spans the full finder
                // height and 0.075 either side of centerX, in 0..1 units.
                finderPoints.isNotEmpty() -> {
                    var minX = 1f
                    var maxX = 0f
                    var minY = 1f
                    var maxY = 0f
                    for (p in finderPoints) {
                        minX = min(p.x, minX)
                        maxX = max(p.x, maxX)
                        minY = min(p.y, minY)
                        maxY = max(p.y, maxY)
                    }
                    val centerX = (maxX - minX) / 2


                    val l = toFocusCoordinate(centerX - 0.075f)
                    val t = toFocusCoordinate(minY)
                    val r = toFocusCoordinate(centerX + 0.075f)
                    val b = toFocusCoordinate(maxY)
                    Rect(l, t, r, b)
                }
                else -> {
                    Rect(
                        -TOUCH_FOCUS_HALF_SIZE,
                        -TOUCH_FOCUS_HALF_SIZE,
                        TOUCH_FOCUS_HALF_SIZE,
                        TOUCH_FOCUS_HALF_SIZE
                    )
                }
            }
            val focusArea = Camera.Area(rect, FOCUS_AREA_WEIGHT)
            val areas = ArrayList<Camera.Area>()
            areas.add(focusArea)
            return areas
        }

    /**
     * Maps 0..1 onto -1000..1000 and clamps: 0 gives -1000, 0.25 gives -500, 1 gives 1000, and 1.2
     * is clamped to 1000.
     */
    private fun toFocusCoordinate(coordinate: Float): Int {
        val result = (coordinate * FOCUS_COORDINATE_MAX * 2 + FOCUS_COORDINATE_MIN).roundToInt()
        return when {
            result > FOCUS_COORDINATE_LIMIT -> FOCUS_COORDINATE_LIMIT
            result < FOCUS_COORDINATE_MIN -> FOCUS_COORDINATE_MIN
            else -> result
        }
    }

    /**
     * Show focus indicator
     */
    private fun showFocusIndicator(success: Boolean) {
        // Only acts when a tap rectangle exists. If a result colour is already shown, the
        // rectangle is hidden instead of recoloured; otherwise the colour is set and the rectangle
        // is hidden after FOCUS_INDICATOR_FADE_MS unless the paint is white again by then.
        if (focusRect != null) {
            if (focusPaint.color != Color.WHITE) {
                // Alpha 0 hides the rectangle; the next focusOnTouch sets opaque white, which
                // makes it visible again.
                focusPaint.alpha = 0
                invalidate()
                return
            }
            val color = if (success) android.R.color.holo_green_light else android.R.color.holo_red_light
            focusPaint.color = ContextCompat.getColor(context, color)
            invalidate()
            postDelayed({
                if (focusPaint.color != Color.WHITE) {
                    focusPaint.alpha = 0
                    invalidate()
                }
            }, FOCUS_INDICATOR_FADE_MS.toLong())
        }
    }

    /**
     * Focus on touch
     */
    private fun focusOnTouch(event: MotionEvent) {
        // Resets to white so showFocusIndicator treats the new tap as having no result yet. The
        // rectangle is 150 px per side around the touch point and may extend past the view edges,
        // which toFocusCoordinate clamps later.
        focusPaint.color = resources.getColor(android.R.color.white)
        val x = event.x
        val y = event.y
        val half = TOUCH_FOCUS_HALF_SIZE
        focusRect = Rect(
            (x - half).toInt(),
            (y - half).toInt(),
            (x + half).toInt(),
            (y + half).toInt()
        )
        invalidate()
        autoFocus()
    }

    /* mirrors the TextureView preview of the front camera */
    private fun applyFrontCameraMirror() {
        // Only a TextureView preview can be transformed, so other preview widgets are left
        // unmirrored; the cast requires the parent to be a View.
        val widget = previewStrategy.widget
        if (widget is TextureView) {
            applyMirrorTransform(this.parent as View, widget)
        }
    }

    private fun applyMirrorTransform(containerView: View, textureView: TextureView) {
        val frameWidth: Int
        val frameHeight: Int
        // Here frameWidth holds the long side in portrait, so heightScale compares the container
        // height with it. Example: 1080x2160 container, 1920x1080 preview at 90 degrees, FILL_IN:
        // heightScale 1.125 and widthScale 1.0 give translateX 1215.
        if (displayOrientation != 0 && displayOrientation != 180) {
            frameHeight = min(previewSize.width, previewSize.height)
            frameWidth = max(previewSize.width, previewSize.height)
        } else {
            frameHeight = max(previewSize.width, previewSize.height)
            frameWidth = min(previewSize.width, previewSize.height)
        }
        val measuredWidth = containerView.measuredWidth
        val heightScale = containerView.measuredHeight.toDouble() / frameWidth
        val widthScale = measuredWidth / frameHeight.toDouble()
        val translateX = if (isScaledToHeight(heightScale, widthScale)) {
            (frameHeight * heightScale).toFloat()
        } else {
            measuredWidth.toFloat()
        }
        // mirror horizontally and shift the content back into the view
        val matrix = Matrix()
        // Scaling x by -1 moves the content to negative x; the translation shifts it back by the
        // displayed content width.
        matrix.setScale(-1.0f, 1.0f)
        matrix.postTranslate(translateX, 0.0f)
        textureView.setTransform(matrix)
    }

    /**
     * True when the content is sized by the view height: FILL_IN uses the larger scale and FIT_IN
     * the smaller.
     */
    private fun isScaledToHeight(heightScale: Double, widthScale: Double): Boolean {
        val host = cameraHost as CameraHost
        return host.previewMode == CameraPreviewMode.FILL_IN && heightScale > widthScale ||
            host.previewMode == CameraPreviewMode.FIT_IN && heightScale < widthScale
    }

    /**
     * Call listener after autofocus was completed
     */
    private var autofocusCallback = AutofocusCallback.NULL

    /**
     * Notified after each camera focus result, and at once when autoFocus is skipped by throttling
     * or by a focus in progress; NULL is the no-op default.
     */
    interface AutofocusCallback {
        fun onAutoFocusCompleted()

        companion object {
            val NULL: AutofocusCallback = object : AutofocusCallback {
                override fun onAutoFocusCompleted() {}
            }
        }
    }

    /**
     * A null argument to the setter stores CameraOpenCallback.NULL, so this field is never null.
     */
    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL

    /**
     * Keeps the camera for zoom and shutter-sound use, then notifies the open callback on the UI
     * thread through post.
     */
    override fun onCameraOpen(camera: Camera) {
        logger.logMethod()

        super.onCameraOpen(camera)

        this.camera = camera

        post {
            cameraOpenCallback.onCameraOpened()
        }
    }

    /**
     * Runs on the UI thread. A focus starts only when AUTOFOCUS_MIN_INTERVAL_MS has passed since
     * the last success and no focus is running; otherwise only autofocusCallback is notified. A
     * started focus also schedules continuousFocus after CONTINUOUS_FOCUS_DELAY_MS, which switches
     * to continuous mode if onAutoFocus does not cancel it first.
     */
    override fun autoFocus() {
        logger.logMethod()
        post {
            if ((System.currentTimeMillis() - lastAutoFocusTime) >= AUTOFOCUS_MIN_INTERVAL_MS && isAutoFocusAvailable()) {
                focusHandler.removeCallbacks(continuousFocusRunnable)
                focusHandler.postDelayed(continuousFocusRunnable, CONTINUOUS_FOCUS_DELAY_MS.toLong())
                autoFocusInProgress = true
                try {
                    val params = cameraParameters
                    Utils.enableAutoFocus(params)
                    applyFocusAreas(params)
                    // Parameters are written before super.autoFocus, so the focus mode and areas
                    // are in place when focusing starts.
                    setCameraParameters(params)
                    super.autoFocus()
                } catch (e: RuntimeException) {
                    logger.logException(e)
                }
            } else {
                autofocusCallback.onAutoFocusCompleted()
            }
        }
    }

    /**
     * Clears the in-progress flag and the pending fallback, and shows the failure colour if a
     * white tap rectangle is on screen.
     */
    override fun cancelAutoFocus() {
        logger.logMethod()
        super.cancelAutoFocus()
        autoFocusInProgress = false
        focusHandler.removeCallbacks(continuousFocusRunnable)
        post { showFocusIndicator(false) }
    }

    override fun isAutoFocusAvailable(): Boolean {
        logger.logMethod()
        return super.isAutoFocusAvailable() && !autoFocusInProgress
    }

    fun setFinderViewId(@IdRes finderViewId: Int) {
        this.finderViewId = finderViewId
    }

    fun setAutofocusCallback(autofocusCallback: AutofocusCallback?) {
        logger.logMethod()
        this.autofocusCallback = autofocusCallback ?: AutofocusCallback.NULL
    }

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback?) {
        logger.logMethod()
        this.cameraOpenCallback = cameraOpenCallback ?: CameraOpenCallback.NULL
    }

    /**
     * A result arriving after a cancel finds the flag already false, so it skips the indicator and
     * base handling but still updates the timer and callback.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.logMethod()
        post {
            if (autoFocusInProgress) {
                showFocusIndicator(success)
                focusHandler.removeCallbacks(continuousFocusRunnable)
                autoFocusInProgress = false
                super.onAutoFocus(success, camera)
            }
            // A failure stores 0, so the next autoFocus is not throttled.
            lastAutoFocusTime = when {
                success -> System.currentTimeMillis()
                else -> 0L
            }
            autofocusCallback.onAutoFocusCompleted()
        }
    }

    /**
     * Two or more pointers with pinch enabled go to the scale detector and cancel any focus. A
     * single-finger down starts tap focus only when tap focus is enabled and no focus is running.
     * scaleDetector may still be null before attach.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (pinchToZoomEnabled.get() && event.pointerCount > 1) {
            this.cancelAutoFocus()
            scaleDetector?.onTouchEvent(event)
            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN && isAutoFocusAvailable() && autoFocusOnTouch &&
            event.pointerCount == 1
        ) {
            focusOnTouch(event)
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children, so the rectangle sits on top of the preview.
        if (focusRect != null) {
            canvas.drawRect(focusRect!!, focusPaint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setUpPinchToZoom()
    }

    override fun onResume() {
        logger.logMethod()
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        logger.logMethod()
        // continuousFocusRunnable can be queued both on the view (scheduleContinuousFocus) and on
        // focusHandler (autoFocus), so both queues are cleared.
        removeCallbacks(continuousFocusRunnable)
        focusHandler.removeCallbacks(continuousFocusRunnable)
        super.onPause()
        resumed = false

        // stop delivering preview frames while paused
        previewBuffer.clearPreviewCallback()
    }

    override fun startPreview() {
        logger.logMethod()
        // Skipped until the view is resumed and camera parameters are available.
        if (resumed && cameraParameters != null) {
            super.startPreview()
        }
    }

    override fun startPreviewSync() {
        logger.logMethod()
        if (resumed) {
            // Clears tap and finder focus state left from the previous preview session.
            finderPoints = emptyList()
            focusRect = null
            autoFocusInProgress = false
            cameraParameters?.let { params ->
                try {
                    // All changes go into params before the single setCameraParametersSync call;
                    // smooth zoom is instead started on the camera directly inside
                    // applyOpticalZoom.
                    configureCaptureParameters(params)
                    applyFocusAreas(params)
                    applyOpticalZoom(params)
                    setCameraParametersSync(params)

                    // Only the FRONT module mirrors the on-screen TextureView; FRONT_MIRRORED
                    // mirrors the frame data given to handlers instead.
                    if ((this.cameraHost as CameraHost).cameraModule == CameraModule.FRONT) {
                        applyFrontCameraMirror()
                    }

                    previewSize?.let { previewSize ->
                        previewBuffer.configurePreview(previewSize.width, previewSize.height)
                        // Posted so the finder view is updated on the UI thread.
                        post {
                            updateFinderViewSize(previewSize)
                        }
                    }
                }
                catch (e: CameraParametersException) {
                    logger.logException(e)
                }
                // The base preview still starts after a CameraParametersException; it is skipped
                // only when cameraParameters is null.
                super.startPreviewSync()
            }
            // Runs whenever resumed, switching to continuous focus about 1000 ms later.
            scheduleContinuousFocus()
        }
    }

    override fun takePicture(xact: PictureTransaction) {
        logger.logMethod()
        super.takePicture(xact)
    }

    override fun stopPreview() {
        logger.logMethod()
        if (resumed) {
            super.stopPreview()
        }
    }

    override fun onDetachedFromWindow() {
        logger.logMethod()
        super.onDetachedFromWindow()
        // Shuts the frame executor down; a view detached this way does not process frames again.
        previewBuffer.release()
    }

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * Cancels any running autofocus first, then switches the focus mode; camera errors are logged,
     * not thrown.
     */
    fun continuousFocus() {
        logger.logMethod()
        cancelAutoFocus()
        try {
            val params = cameraParameters
            Utils.enableContinuousFocus(params)
            setCameraParameters(params)
        } catch (e: RuntimeException) {
            logger.logException(e)
        }
    }

    fun getPreviewBuffer(): PreviewBuffer {
        return previewBuffer
    }

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).addPictureCallback(pictureCallback)
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).removePictureCallback(pictureCallback)
    }

    /**
     * Posted on the view's own queue, which onPause clears.
     */
    private fun scheduleContinuousFocus() {
        postDelayed(continuousFocusRunnable, 1000)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setShutterSound(enabled: Boolean) {
        logger.logMethod()
        // View.getHandler is null while detached; in that case nothing is posted and the setting
        // is ignored.
        handler?.post {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraHost.cameraId, info)
            val camera = this.camera
            // enableShutterSound is only attempted when the camera reports that its sound can be
            // disabled.
            if (camera != null && info.canDisableShutterSound) {
                try {
                    camera.enableShutterSound(enabled)
                } catch (e: RuntimeException) {
                    Log.e(javaClass.simpleName, "Could not work with camera?", e)
                }
            }
        }
    }

    fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoomEnabled.set(usePinchToZoom)
        setUpPinchToZoom()
    }

    /**
     * Fraction of the camera's maxZoom index; -1 means unset, and applyOpticalZoom then does
     * nothing. Example: level 0.5 with maxZoom 60 targets zoom index 30.
     */
    internal var initialZoomLevel = -1.0f

    internal var zoomRange = ZoomRange()

    /**
     * Stores the level for later previews and applies it now through OpticalZoomRunnable, if the
     * view has a handler.
     */
    fun setOpticalZoomLevel(zoomLevel: Float) {
        initialZoomLevel = zoomLevel
        handler?.post(OpticalZoomRunnable(this))
    }

    /**
     * Clamps the stored level into the new range; an unset -1 is below any non-negative minimum,
     * so it becomes minZoomFactor.
     */
    fun setOpticalZoomRange(zoomRange: ZoomRange) {
        this.zoomRange = zoomRange

        if (this.initialZoomLevel < zoomRange.minZoomFactor) {
            this.setOpticalZoomLevel(zoomRange.minZoomFactor)
        }

        if (this.initialZoomLevel > zoomRange.maxZoomFactor) {
            this.setOpticalZoomLevel(zoomRange.maxZoomFactor)
        }
    }

    fun setCameraModule(cameraModule: CameraModule) {
        (cameraHost as CameraHost).cameraModule = cameraModule
    }

    /**
     * Changes nothing without zoom support or an open camera. Smooth zoom is started on the
     * camera; otherwise the index goes into params for the following setCameraParametersSync.
     */
    private fun applyOpticalZoom(params: Camera.Parameters) {
        if (initialZoomLevel != -1.0f) {
            camera?.let { camera ->
                val currentValue = params.zoom
                // Truncates: level 0.33 with maxZoom 60 gives 19.8, so index 19.
                val updatedValue = (params.maxZoom * initialZoomLevel).toInt()

                if (updatedValue != currentValue && params.isZoomSupported) {
                    if (params.isSmoothZoomSupported) {
                        camera.startSmoothZoom(updatedValue)
                    } else {
                        params.zoom = updatedValue
                    }
                }
            }
        }
    }

    /**
     * Applies Camera parameters according to SDK needs
     */
    private fun configureCaptureParameters(parameters: Camera.Parameters) {
        // Configure picture
        val pictureSize = cameraHost.getPictureSize(null, parameters)
        parameters.setPictureSize(pictureSize.width, pictureSize.height)

        parameters.setPictureFormat(ImageFormat.JPEG)

        // maximum JPEG quality is only set on devices without a custom ROM
        val deviceProfile = cameraHost.deviceProfile
        // 100 is the JPEG maximum; custom-ROM profiles keep the camera's default quality.
        if (!deviceProfile.isCustomRom) {
            parameters.setJpegQuality(100)
        }

        // Configure sceneMode
        val supportedSceneModes = parameters.supportedSceneModes
        // Comparing with true treats a null mode list as unsupported.
        if (supportedSceneModes?.contains(SCENE_MODE_TEXT) == true) {
            parameters.sceneMode = SCENE_MODE_TEXT
        }
    }

    /**
     * Gives the finder view's padded content box in normalized coordinates of the scaled preview
     * frame. Returns null when there is no grandparent ViewGroup, no finder id, no such view, or
     * the view is not VISIBLE.
     */
    private fun computeFinderRect(
        frameWidth: Int,
        frameHeight: Int,
        previewMode: CameraPreviewMode
    ): RectF? {
        val host = parent?.parent as? ViewGroup ?: return null
        if (finderViewId == -1) return null
        val finderView = host.findViewById<View>(finderViewId) ?: return null
        if (finderView.visibility != View.VISIBLE) return null

        val vw = host.measuredWidth
        val vh = host.measuredHeight
        // getDrawingRect is in the finder's own coordinates; offsetDescendantRectToMyCoords moves
        // it into the host's coordinates.
        val rect = Rect().also { finderView.getDrawingRect(it) }
        host.offsetDescendantRectToMyCoords(finderView, rect)
        val r = Rect(
            rect.left + finderView.paddingLeft, rect.top + finderView.paddingTop,
            rect.right - finderView.paddingRight, rect.bottom - finderView.paddingBottom
        )

        // base content size BEFORE scaling
        var contentW = frameWidth
        var contentH = frameHeight

        // fit/fill logic like in applyMirrorTransform
        val verticalFactor = vh.toDouble() / contentH
        val horizontalFactor = vw.toDouble() / contentW
        // True means the content is scaled to the view width: for FILL_IN when the width factor is
        // the larger one, for FIT_IN when it is the smaller one.
        val isFillIn = (previewMode == CameraPreviewMode.FILL_IN) xor (verticalFactor > horizontalFactor)

        // scale the content either to the view width or to the view height
        if (isFillIn) {
            contentH = (contentH * horizontalFactor).toInt()
            contentW = vw
        } else {
            contentW = (contentW * verticalFactor).toInt()
            contentH = vh
        }

        // dx and dy are half the overflow: positive when FILL_IN crops, zero or negative when
        // FIT_IN letterboxes. Example: 1080x2160 host, 1080x1920 frame, FILL_IN gives content
        // 1215x2160 and dx 67, so a finder left edge at 108 px maps to (67+108)/1215 = 0.144.
        val dx = (contentW - vw) / 2
        val dy = (contentH - vh) / 2

        // Clamping keeps a finder that reaches past the content within 0..1.
        val l = ((dx + r.left).toFloat() / contentW).coerceIn(0f, 1f)
        val t = ((dy + r.top).toFloat() / contentH).coerceIn(0f, 1f)
        val rr = ((dx + r.right).toFloat() / contentW).coerceIn(0f, 1f)
        val bb = ((dy + r.bottom).toFloat() / contentH).coerceIn(0f, 1f)

        return RectF(l, t, rr, bb)
    }

    // passes the current preview size to the finder view
    private fun updateFinderViewSize(previewSize: Camera.Size) {
        // get the finder view
        val finderView = (parent?.parent as? ViewGroup)?.let { vHost ->
            if (finderViewId == -1) return
            // These returns exit updateFinderViewSize itself, because let is inline.
            vHost.findViewById<View>(finderViewId) ?: return
        } ?: return

        // only if we find our custom interface for setting the preview size on our overlayview, set the current preview size
        if (finderView !is IFinderView) return

        // adjust preview size depending on the display orientation
        val pw = previewSize.width
        val ph = previewSize.height
        // Same portrait/landscape swap as the frame pipeline, so the finder view gets the frame
        // size as it is displayed.
        val (frameWidth, frameHeight) = if (displayOrientation != 0 && displayOrientation != 180) {
            Pair(min(pw,ph), max(pw,ph))
        } else {
            Pair(max(pw,ph), min(pw,ph))
        }
        val previewMode =  (cameraHost as CameraHost).previewMode

        finderView.setCameraParameters(frameWidth, frameHeight, previewMode)
    }

    /**
     * FIT_IN shows the whole frame. FILL_IN scales by the larger factor and crops the overflow
     * equally on both sides. This uses this view's measured size, while computeFinderRect uses the
     * grandparent's.
     */
    private fun computePreviewCropRect(
        frameWidth: Int,
        frameHeight: Int,
        previewMode: CameraPreviewMode
    ): RectF {
        // If we don't scale, the SDK frame is fully visible
        if (previewMode == CameraPreviewMode.FIT_IN) {
            return RectF(0f, 0f, 1f, 1f)
        }

        val vh = measuredHeight
        val vw = measuredWidth

        // base content size BEFORE scaling
        var contentW = frameWidth
        var contentH = frameHeight

        val verticalFactor = vh.toDouble() / contentH
        val horizontalFactor = vw.toDouble() / contentW

        // scale up by the larger factor so the content fills the view
        if (verticalFactor > horizontalFactor) {
            contentW = (contentW * verticalFactor).toInt()
            contentH = vh
        } else {
            contentH = (contentH * horizontalFactor).toInt()
            contentW = vw
        }

        // Integer halving drops one pixel when the overflow is odd.
        val dx = (contentW - vw) / 2
        val dy = (contentH - vh) / 2

        val top = (dy.toFloat() / contentH).coerceIn(0f, 1f)
        val left = (dx.toFloat() / contentW).coerceIn(0f, 1f)
        val bottom = ((contentH - dy).toFloat() / contentH).coerceIn(0f, 1f)
        val right = ((contentW - dx).toFloat() / contentW).coerceIn(0f, 1f)

        // For a 1080x2160 view and a 1080x1920 frame this gives 0.055, 0, 0.945, 1.
        return RectF(left, top, right, bottom)
    }
}
