package io.gallero.sdk.ui.camera

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.IFinderView

/**
 * Draws a dimmed overlay over the whole view with a transparent rounded window and an outline on
 * top. The window is the content area inside this view's padding, so positioning the finder means
 * calling setPadding.
 */
open class FinderOverlayView(context: Context, attr: AttributeSet?) : FrameLayout(context, attr), IFinderView {

    private var overlayColor: Int = -1
    private var strokeColor: Int = -1
    private var strokeWidth: Float = -1f

    private var cornerRadius: Float = 0f

    /**
     * min padding of camera overlay from device screen border
     */
    var minFinderPadding: Int = 0

    private val overlayPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clearPaint: Paint
    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var finderRect: RectF? = null
    private var viewRect: RectF? = null

    /**
     * Defines fixed size in px for the finder view.
     * If finder view size defined no need for Aspect Ratios
     */
    var fixedFinderWidthInPx: Int = -1
    var fixedFinderHeightInPx: Int = -1

    /**
     * Underlying preview parameters (set via setCameraParameters)
     */
    var initialPreviewWidth: Int = 0
    var initialPreviewHeight: Int = 0
    var initialPreviewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN

    /**
     * Defines the desired aspect ratios for the finder view.
     * If this is set, the initial size of the rectangle inside the finder view will
     * try to fit these aspect ratios.
     */
    var requiredAspectRatiosInternal: List<FinderAspectRatio>? = null

    private var verticalOffset: Int = 0

    init {
        // The TypedArray must be recycled, so reads happen inside try and recycle in finally.
        val attributes = context.theme.obtainStyledAttributes(attr, R.styleable.FinderOverlayView, 0, 0)
        try {
            // -1 marks an attribute as absent; each value then falls back to the library default
            // from resources.
            // -1 is also opaque white, so the colours take their defaults directly.
            overlayColor = attributes.getColor(R.styleable.FinderOverlayView_overlay_color, ContextCompat.getColor(context, R.color.default_finder_overlay_color))

            strokeColor = attributes.getColor(R.styleable.FinderOverlayView_overlay_stroke_color, ContextCompat.getColor(context, R.color.default_finder_overlay_stroke_color))

            strokeWidth = attributes.getDimensionPixelSize(R.styleable.FinderOverlayView_stroke_width, -1).toFloat()
            strokeWidth = if (strokeWidth == -1f) resources.getDimensionPixelSize(R.dimen.default_finder_stroke_width).toFloat() else strokeWidth

            cornerRadius = attributes.getDimensionPixelSize(R.styleable.FinderOverlayView_sbsdk_corner_radius, -1).toFloat()
            cornerRadius = if (cornerRadius == -1f) resources.getDimensionPixelSize(R.dimen.default_finder_corner_radius).toFloat() else cornerRadius

            minFinderPadding = attributes.getDimensionPixelSize(R.styleable.FinderOverlayView_min_padding, -1)
            if (minFinderPadding == -1) minFinderPadding = resources.getDimensionPixelSize(R.dimen.default_min_finder_padding)

            val fixedWidth = attributes.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_width, -1)
            if (fixedWidth != -1) fixedFinderWidthInPx = fixedWidth
            val fixedHeight = attributes.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_height, -1)
            if (fixedHeight != -1) fixedFinderHeightInPx = fixedHeight

        } finally {
            attributes.recycle()
        }

        // Animates child layout changes, which setPadding causes when the finder is resized.
        layoutTransition = LayoutTransition().apply { enableTransitionType(LayoutTransition.CHANGING) }
        // Drawing a transparent source with SRC_OUT over the overlay leaves alpha 0 under the
        // shape, which punches the finder hole.
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.TRANSPARENT
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        }
    }

    /**
     * The rect is inset by half the stroke width so the stroke, centred on the edge, stays inside
     * the padding box. Example: stroke 4, paddingLeft 20 gives left 22.
     */
    private fun updateDrawingRects() {
        strokePaint.apply {
            color = strokeColor
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            // the stroke width is compensated for the view's horizontal scale
            strokeWidth = this@FinderOverlayView.strokeWidth / this@FinderOverlayView.scaleX
        }

        overlayPaint.color = overlayColor
        val extraStroke: Float = strokeWidth / 2

        val left: Float = extraStroke + paddingLeft
        val right: Float = extraStroke + paddingRight
        val top: Float = extraStroke + paddingTop
        val bottom: Float = extraStroke + paddingBottom

        finderRect = RectF(left, top, width - right, height - bottom)
        viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    }

    /**
     * The overlay is drawn after super, so it covers the children.
     */
    public override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // The rects are cached and rebuilt only after onLayout, a scale change or a paint setter
        // clears them.
        if (viewRect == null || finderRect == null) updateDrawingRects()

        val finderRect = this.finderRect
        val viewRect = this.viewRect
        if (finderRect != null && viewRect != null) {
            // An offscreen layer confines the SRC_OUT clear to the overlay; without it the hole
            // would also erase the children drawn below.
            canvas.saveLayer(viewRect, null)
            canvas.drawRect(viewRect, overlayPaint)
            // The radius is divided by scaleX so that after scaling it appears at cornerRadius on
            // screen. Example: radius 16 at scaleX 2 is drawn as 8.
            canvas.drawRoundRect(finderRect, cornerRadius / scaleX, cornerRadius / scaleX, clearPaint)
            canvas.restore()
            // The outline is drawn after restore, outside the layer, so the clear paint cannot
            // erase it.
            canvas.drawRoundRect(finderRect, cornerRadius / scaleX, cornerRadius / scaleX, strokePaint)
        }
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Size or padding may have changed, so the next draw rebuilds both rects.
        viewRect = null
        finderRect = null
    }

    override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode) {
        this.initialPreviewWidth = previewWidth
        this.initialPreviewHeight = previewHeight
        this.initialPreviewMode = cameraPreviewMode

        // Posted so that measuredWidth and measuredHeight are set when the size is computed.
        post {
            setInitialFinderViewSize()
        }
    }

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        viewRect = null
        invalidate()
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        viewRect = null
        invalidate()
    }

    fun setStrokeWidth(strokeWidth: Int) {
        this.strokeWidth = strokeWidth.toFloat()
        viewRect = null
        invalidate()
    }

    /**
     * Takes effect on the next setInitialFinderViewSize call.
     */
    fun setFixedFinderWidth(fixedFinderWidth: Int) {
        fixedFinderWidthInPx = fixedFinderWidth
        invalidate()
    }

    fun setFixedFinderHeight(fixedFinderHeight: Int) {
        fixedFinderHeightInPx = fixedFinderHeight
        invalidate()
    }

    fun setVerticalOffset(offset: Int) {
        verticalOffset = offset
        invalidate()
    }

    fun setRequiredAspectRatios(requiredAspectRatios: List<FinderAspectRatio>) {
        requiredAspectRatiosInternal = requiredAspectRatios
        post {
            setInitialFinderViewSize()
        }
    }

    fun getRequiredAspectRatios(): List<FinderAspectRatio>? = requiredAspectRatiosInternal

    /**
     * Calculate the initial size of the rectangle inside the finder view.
     * The calculation takes the preview parameters passed in the previous call of {@link #setCameraParameters()}.
     * -> {@link #initialPreviewMode}
     * -> {@link #initialPreviewWidth}
     * -> {@link #initialPreviewHeight}
     *
     * In case the {@link #requiredAspectRatios} property is set, then it will try to calculate
     * the rectangle with the fixed aspect-ratio.
     * Otherwise it will calculate the rectangle with the aspect-ratio of the available area.
     *
     * In any case, only the first aspect ratio of {@link #requiredAspectRatios} will be considered.
     */
    open fun setInitialFinderViewSize() {
        // If there is need to use fix size framing
        if (fixedFinderWidthInPx > 0 && fixedFinderHeightInPx > 0 &&
            requiredAspectRatiosInternal.isNullOrEmpty()) {
            // Centres the fixed box. Example: a 1080x1920 view with an 800x400 box gives padding
            // 140 horizontally and 760 vertically. This path runs only when both sizes are
            // positive and no aspect ratio is set.
            val paddingVertical = (measuredHeight - fixedFinderHeightInPx) / 2
            val paddingHorizontal = (measuredWidth - fixedFinderWidthInPx) / 2
            setPadding(paddingHorizontal, paddingVertical + verticalOffset,
                paddingHorizontal, paddingVertical - verticalOffset)
            adjustDescriptionPosition(paddingVertical)
            invalidate()
            return
        }
        // determine the real preview frame size
        var realPreviewWidth = measuredWidth
        var realPreviewHeight = measuredHeight

        // In FIT_IN the preview is letterboxed. Example: a 1080x1920 view with a 1440x1080 preview
        // gives a 1080x810 area.
        if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
            // Use camera preview aspect ratio (if available) instead of the view's aspect ratio
            val previewAspectRatio = if (initialPreviewWidth != 0 && initialPreviewHeight != 0) {
                initialPreviewWidth.toDouble() / initialPreviewHeight
            } else {
                measuredWidth.toDouble() / measuredHeight
            }
            val containerAspectRatio = measuredWidth.toDouble() / measuredHeight

            if (containerAspectRatio < previewAspectRatio) {
                realPreviewWidth = measuredWidth
                realPreviewHeight = (measuredWidth / previewAspectRatio).toInt()
            } else {
                realPreviewWidth = (previewAspectRatio * measuredHeight).toInt()
                realPreviewHeight = measuredHeight
            }
        }

        // Available area is the preview area minus minFinderPadding on each side.
        var outerRectWidth = realPreviewWidth - minFinderPadding * 2.0
        var outerRectHeight = realPreviewHeight - minFinderPadding * 2.0
        var outerRectAspectRatio = outerRectWidth / outerRectHeight

        if (!requiredAspectRatiosInternal.isNullOrEmpty()) {
            val aspectRatio = requiredAspectRatiosInternal?.get(0)
            if (aspectRatio != null) {
                outerRectAspectRatio = aspectRatio.width.toDouble() / aspectRatio.height.toDouble()
            }
        }

        val offsetTop: Int
        val offsetLeft: Int

        // A target ratio narrower than the area keeps full height; otherwise it keeps full width.
        // Example: 1080x1920 FILL_IN, padding 40 and ratio 1:1 gives a 1000x1000 rect with top 460
        // and left 40.
        if (outerRectAspectRatio < (outerRectWidth / outerRectHeight)) {
            // the width of the rect is smaller
            outerRectWidth = outerRectHeight * outerRectAspectRatio
            // Adds half of any letterbox margin so the rect is centred within the view.
            offsetTop = minFinderPadding + (measuredHeight - realPreviewHeight) / 2
            offsetLeft = ((realPreviewWidth - outerRectWidth) / 2).toInt() + (measuredWidth - realPreviewWidth) / 2
        } else {
            // the height of the rect is smaller
            outerRectHeight = outerRectWidth / outerRectAspectRatio
            offsetTop = ((realPreviewHeight - outerRectHeight) / 2).toInt() + (measuredHeight - realPreviewHeight) / 2
            offsetLeft = minFinderPadding + (measuredWidth - realPreviewWidth) / 2
        }

        // verticalOffset shifts the window down by moving padding from the bottom to the top, so
        // its height is unchanged.
        setPadding(offsetLeft, offsetTop + verticalOffset, offsetLeft, offsetTop - verticalOffset)
        adjustDescriptionPosition(offsetTop)
        invalidate()
    }

    /**
     * Puts the sibling finder_description above the window through its bottom margin. Does nothing
     * if there is no parent or no such view. Its layoutParams must be MarginLayoutParams, because
     * the cast below throws otherwise.
     */
    fun adjustDescriptionPosition(paddingTopBottom: Int) {
        val view = (parent as ViewGroup?)?.findViewById<View>(R.id.finder_description) ?: return
        val bottom = paddingTopBottom - view.measuredHeight - ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) - verticalOffset
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(leftMargin, topMargin, rightMargin, bottom)
        }
        // Reassigning the params requests a layout, so the new margin is applied.
        view.layoutParams = view.layoutParams
        view.invalidate()
    }

    override fun setScaleX(value: Float) {
        super.setScaleX(value)

        // Stroke width and radius depend on scaleX, so the next draw rebuilds paints and rects. This
        // also runs from the View constructor, before the paints exist.
        viewRect = null
        invalidate()
    }

    override fun setScaleY(value: Float) {
        super.setScaleY(value)

        viewRect = null
        invalidate()
    }
}
