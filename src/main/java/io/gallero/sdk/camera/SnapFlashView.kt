package io.gallero.sdk.camera

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.View

/**
 * A short white flash over the preview that fades out when a picture is taken.
 */
class SnapFlashView(context: Context) : View(context) {

    private val fadeOut = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).setDuration(FLASH_DURATION_MS)

    init {
        setBackgroundColor(Color.WHITE)
        alpha = 0f
    }

    fun playSelf() {
        fadeOut.cancel()
        fadeOut.start()
    }

    fun cancel() {
        fadeOut.cancel()
        alpha = 0f
    }

    companion object {
        private const val FLASH_DURATION_MS = 300L
    }
}
