/*
 * Checks the size pickers in Utils against parameters of a Robolectric camera, whose picture sizes
 * pictures sets, or removes when given null.
 */
package io.gallero.sdk.util.snap

import android.hardware.Camera
import io.gallero.sdk.exceptions.camera.CameraParametersException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val camera = Camera.open(0)
    private fun pictures(sizes: String?) = camera.parameters.apply { if (sizes == null) remove("picture-size-values") else set("picture-size-values", sizes) }
    private fun Camera.Size?.text() = this?.let { "${it.width}x${it.height}" }

    @Test
    fun largestPictureSize() {
        // 800x600 and 600x800 have the same area; the one listed first is expected.
        assertEquals("800x600", Utils.getLargestPictureSize(pictures("640x480,800x600,600x800")).text())
        assertThrows(CameraParametersException::class.java) { Utils.getLargestPictureSize(pictures(null)) }
    }

    @Test
    fun largestSizeWithinAspectTolerance() {
        val sizes = listOf(camera.Size(1280, 720), camera.Size(900, 600), camera.Size(700, 500), camera.Size(640, 480))
        // 1.4 is within 0.1 of 4:3, 1.5 and 16:9 are not
        assertEquals("700x500", Utils.getLargestSizeWithAspectRatioMatch(sizes, 4.0 / 3).text())
        // With no size near 1:1, the search throws rather than returning null.
        assertThrows(NoSuchElementException::class.java) { Utils.getLargestSizeWithAspectRatioMatch(sizes, 1.0) }
    }

    @Test
    fun findByWidthAndHeight() {
        // preview sizes are looked up, not picture sizes
        val p = pictures("1280x720")
        assertEquals("640x480", Utils.findByWidthAndHeight(p, 640, 480).text())
        assertNull(Utils.findByWidthAndHeight(p, 1280, 720))
    }

    @Test
    fun bestAspectPictureSize() {
        val p = pictures("800x600,1920x1080")
        // at 90 and 270 the 1080x1920 target becomes 16:9
        assertEquals(listOf("1920x1080", "1920x1080", "800x600"),
            listOf(90, 270, 0).map { Utils.getBestAspectPictureSize(it, 1080, 1920, p, 0.0).text() })
        // largest first: 1600x1000 (1.6) is close enough to stop before 320x180
        val two = pictures("320x180,1600x1000")
        // The target is 1.78; 1600x1000 is 0.18 off, inside 0.2, while with no tolerance only the
        // exact 320x180 matches.
        assertEquals(listOf("1600x1000", "320x180"), listOf(0.2, 0.0).map { Utils.getBestAspectPictureSize(0, 320, 180, two, it).text() })
    }
}
