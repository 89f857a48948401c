package io.gallero.sdk.camera

import android.graphics.PointF

/**
 * Receives each picture taken, with the finder polygon (normalized 0..1) last published for it.
 */
abstract class BasePictureCallback {

    abstract fun onPictureTakenInternal(
        image: ByteArray,
        imageOrientation: Int,
        finderPoints: List<PointF>,
        isCapturedAutomatically: Boolean
    )
}
