package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.util.AttributeSet
import io.gallero.sdk.base.R

/**
 * Reads the finder view id from the camera view's layout attribute finder_view.
 */
class FinderViewAttributeHandlerImpl(context: Context, attrs: AttributeSet?) : FinderViewAttributeHandler {

    private val finderViewId: Int

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.GalleroCameraView, 0, 0)
        try {
            finderViewId = attributes.getResourceId(R.styleable.GalleroCameraView_finder_view, -1)
        } finally {
            attributes.recycle()
        }
    }

    override fun getFinderViewId(): Int = finderViewId
}
