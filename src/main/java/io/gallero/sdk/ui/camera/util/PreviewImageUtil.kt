package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.Matrix

object PreviewImageUtil {

    /**
     * Decodes an NV21 frame (a Y plane, then interleaved V and U for each 2x2 block) into an
     * ARGB bitmap, rotated clockwise by [rotation] degrees.
     */
    @JvmStatic
    fun convertNV21ToBitmap(nv21: ByteArray, width: Int, height: Int, rotation: Int): Bitmap {
        val pixels = IntArray(width * height)
        val frameSize = width * height
        for (row in 0 until height) {
            val uvRow = frameSize + (row shr 1) * width
            for (column in 0 until width) {
                val y = ((nv21[row * width + column].toInt() and 0xff) - 16).coerceAtLeast(0)
                val uvIndex = uvRow + (column and 1.inv())
                val v = (nv21[uvIndex].toInt() and 0xff) - 128
                val u = (nv21[uvIndex + 1].toInt() and 0xff) - 128
                val y1192 = 1192 * y
                val r = clamp(y1192 + 1634 * v)
                val g = clamp(y1192 - 833 * v - 400 * u)
                val b = clamp(y1192 + 2066 * u)
                pixels[row * width + column] =
                    -0x1000000 or ((r shl 6) and 0xff0000) or ((g shr 2) and 0xff00) or ((b shr 10) and 0xff)
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (rotation % 360 == 0) {
            return bitmap
        }
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        bitmap.recycle()
        return rotated
    }

    private fun clamp(value: Int) = value.coerceIn(0, 262143)
}
