package io.gallero.sdk.util.snap

import android.hardware.Camera
import io.gallero.sdk.exceptions.camera.CameraParametersException
import java.util.Collections
import java.util.Comparator

object Utils {
    private const val ASPECT_TOLERANCE = 0.1

    @JvmStatic
    fun isFlashSupported(parameters: Camera.Parameters?): Boolean {
        val modes = parameters?.supportedFlashModes.orEmpty()
        // Flash counts as supported only if some mode besides off exists; a list holding just
        // "off", or none at all, gives false.
        return modes.isNotEmpty() && (modes.size != 1 || modes[0] != Camera.Parameters.FLASH_MODE_OFF)
    }

    @JvmStatic
    @Throws(CameraParametersException::class)
    fun getLargestPictureSize(parameters: Camera.Parameters): Camera.Size {
        val sizes = parameters.supportedPictureSizes
        var largestSize: Camera.Size? = null
        if (!sizes.isNullOrEmpty()) {
            for (size in sizes) {
                if (largestSize != null) {
                    // Strict greater-than keeps the first of several sizes with equal area.
                    largestSize = if (size.width * size.height > largestSize.width * largestSize.height) {
                        size
                    } else {
                        largestSize
                    }
                } else {
                    largestSize = size
                }
            }
            // Not null here because the list had at least one element.
            return largestSize!!
        }
        throw CameraParametersException("Could not get a list of camera picture sizes. Camera parameters are invalid.")
    }

    /**
     * Get largest preview size that matches aspect ratio of source frame
     *
     * @param sizes        List of size options
     * @param targetAspect Target aspect ratio
     * @return Largest size whose aspect ratio is within the tolerance of the target;
     * throws [NoSuchElementException] if no size matches
     */
    @JvmStatic
    fun getLargestSizeWithAspectRatioMatch(sizes: List<Camera.Size>, targetAspect: Double): Camera.Size {
        val comparator = AreaComparator()
        val withMatchingAspect = sizes.filter { size ->
            val aspect = size.width.toDouble() / size.height
            // Absolute tolerance: a 4:3 target (1.333) accepts ratios between 1.233 and 1.433, so
            // 1.3 passes and 16:9 (1.78) does not.
            Math.abs(targetAspect - aspect) < ASPECT_TOLERANCE
        }
        return Collections.max(withMatchingAspect, comparator)
    }

    /**
     * Looks up a preview size in a list of camera parameters based on width and height
     *
     * @param parameters Camera parameters to look up sizes from
     * @param width      Target width
     * @param height     Target height
     * @return Matching camera size
     */
    @JvmStatic
    fun findByWidthAndHeight(parameters: Camera.Parameters, width: Int, height: Int): Camera.Size? {
        val sizes = parameters.supportedPreviewSizes
        for (size in sizes) {
            if (size.width == width && size.height == height) {
                return size
            }
        }
        return null
    }

    /**
     * Finds the picture size whose aspect ratio best matches the given dimensions,
     * checking larger sizes first and stopping once the difference is below [closeEnough]
     *
     * @param displayOrientation Display orientation in degrees; 90 and 270 swap width and height
     * @param width              Target width
     * @param height             Target height
     * @param parameters         Camera parameters to look up sizes from
     * @param closeEnough        Aspect ratio difference that ends the search
     * @return Best matching picture size, or null if there is none
     */
    @JvmStatic
    fun getBestAspectPictureSize(
        displayOrientation: Int,
        width: Int,
        height: Int,
        parameters: Camera.Parameters,
        closeEnough: Double
    ): Camera.Size? {
        var bestSize: Camera.Size? = null
        var targetRatio = width.toDouble() / height.toDouble()
        // At 90 or 270 degrees the target is inverted so it compares with landscape sizes: a
        // 1080x1920 target gives 1920/1080 ≈ 1.78.
        if (displayOrientation == 90 || displayOrientation == 270) {
            targetRatio = height.toDouble() / width.toDouble()
        }
        var difference = Double.MAX_VALUE

        val sizes = parameters.supportedPictureSizes
        // Sorts the list returned by the parameters in place, largest area first, so larger sizes
        // win ties and the early break keeps the largest size that is close enough.
        Collections.sort(sizes, Collections.reverseOrder(AreaComparator()))
        for (size in sizes) {
            val candidateAspect = size.width.toDouble() / size.height
            val ratioDiff = candidateAspect - targetRatio

            // Strict less-than keeps the earlier, larger size when two sizes have the same
            // difference.
            if (Math.abs(ratioDiff) < difference) {
                bestSize = size
                difference = Math.abs(ratioDiff)
            }
            // Checked after the update, so a size within closeEnough is kept before stopping; a
            // closeEnough of 0 scans every size.
            if (difference < closeEnough) {
                break
            }
        }

        return bestSize
    }

    @JvmStatic
    fun enableContinuousFocus(parameters: Camera.Parameters?) {
        if (parameters == null) return

        val supportedFocusModes = getFocusModes(parameters)

        val hasContinuousPicture = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
        val hasContinuousVideo = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
        val hasAutoFocus = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)

        // Preference order is continuous picture, then continuous video, then auto; if none is
        // supported the focus mode is left as it was.
        if (hasContinuousPicture) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        } else if (hasContinuousVideo) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } else if (hasAutoFocus) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
    }

    @JvmStatic
    fun enableAutoFocus(parameters: Camera.Parameters?) {
        if (parameters == null) return

        val supportedFocusModes = getFocusModes(parameters)

        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) &&
            parameters.focusMode != Camera.Parameters.FOCUS_MODE_AUTO) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
    }

    private fun getFocusModes(parameters: Camera.Parameters?): List<String> {
        if (parameters == null) return emptyList()
        return parameters.supportedFocusModes ?: emptyList()
    }

    class AreaComparator : Comparator<Camera.Size> {
        /**
         * Orders by area ascending: 640x480 (307200) sorts before 1280x720 (921600).
         */
        override fun compare(lhs: Camera.Size, rhs: Camera.Size): Int =
            lhs.width * lhs.height - rhs.width * rhs.height
    }

}
