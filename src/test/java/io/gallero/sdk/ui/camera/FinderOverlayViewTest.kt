/*
 * Renders FinderOverlayView from a test layout and checks its colours and the padding that places
 * its window. size hands the view a preview size and mode and lets the relayout run; pixels draws
 * the view into a 200x300 bitmap and reads the colours at x, y pairs.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color.BLUE
import android.graphics.Color.GREEN
import android.graphics.Color.RED
import android.graphics.Color.WHITE
import android.view.View
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraPreviewMode.FILL_IN
import io.gallero.sdk.camera.CameraPreviewMode.FIT_IN
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinderOverlayViewTest {

    // the layout's 200x300 px FrameLayout: "finder" has every attribute, "plain" none
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .apply { setContentView(R.layout.finder_overlay_test) }
    private val finder = activity.requireViewById<FinderOverlayView>(R.id.finder)
    private val plain = activity.requireViewById<FinderOverlayView>(R.id.plain)

    private fun FinderOverlayView.size(w: Int = 200, h: Int = 300, mode: CameraPreviewMode = FILL_IN) {
        setCameraParameters(w, h, mode)
        ShadowLooper.idleMainLooper()
    }

    /**
     * xy must hold whole pairs: an odd count leaves a one-element chunk, and destructuring that
     * chunk throws.
     */
    private fun FinderOverlayView.pixels(vararg xy: Int): List<Int> {
        ShadowLooper.idleMainLooper()
        val bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return xy.toList().chunked(2).map { (x, y) -> bitmap.getPixel(x, y) }
    }

    private fun FinderOverlayView.padding() = listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)

    @Test
    fun xmlAttributesOrLibraryDefaultsDrawOverlayWindowAndStroke() {
        finder.size()
        plain.size()
        // fixed 100x60 box at (50,120); the 4 px red stroke, 2 px at android:scaleX 2, centred 2 px
        // inside its edge; square corner
        assertEquals(listOf(WHITE, WHITE, RED, RED, 0), finder.pixels(5, 5, 50, 150, 51, 150, 52, 150, 53, 123))
        // defaults: 24 px (24dp at mdpi) padding, 2 px white stroke, 8 px corner radius
        val dim = 0x99000000.toInt()
        // (25,25) is inside the window's corner square but outside its 8 px rounded corner, so it
        // stays dimmed.
        assertEquals(listOf(dim, dim, WHITE, WHITE, 0, dim), plain.pixels(5, 5, 23, 150, 24, 150, 25, 150, 26, 150, 25, 25))
    }

    @Test
    fun windowFitsRatioWithinMinPaddingPreviewAreaAndOffset() {
        finder.setRequiredAspectRatios(listOf(FinderAspectRatio(1.0, 1.0)))
        ShadowLooper.idleMainLooper()
        // A 1:1 window kept 10 px from the sides is 180 px square: padding is 10 across and (300 -
        // 180) / 2 = 60 down.
        assertEquals(listOf(10, 60, 10, 60), finder.padding())
        // FIT_IN: a 4:3 preview fills 200x150 of the view, a 1:3 one 100x300
        finder.size(400, 300, FIT_IN)
        // The 200x150 area spans rows 75 to 225; a square kept 10 px inside it is 130 px, so
        // padding is (200 - 130) / 2 = 35 across and 75 + 10 = 85 down.
        assertEquals(listOf(35, 85, 35, 85), finder.padding())
        finder.size(100, 300, FIT_IN)
        // The 100x300 area spans columns 50 to 150: an 80 px square gives 50 + 10 = 60 across and
        // (300 - 80) / 2 = 110 down.
        assertEquals(listOf(60, 110, 60, 110), finder.padding())
        finder.setVerticalOffset(20)
        finder.size()
        // The offset moves the 180 px window down by 20: the top becomes 60 + 20 and the bottom 60
        // - 20.
        assertEquals(listOf(10, 80, 10, 40), finder.padding())
        // its bottom margin puts the bottom-aligned description (top margin 5) just below the window
        ShadowLooper.idleMainLooper()
        assertEquals(300 - finder.paddingBottom + 5, activity.requireViewById<View>(R.id.finder_description).top)
    }

    @Test
    fun settersChangeWhatIsDrawnNext() {
        plain.size()
        plain.pixels() // the first draw caches the paints and rects
        plain.setOverlayColor(BLUE)
        plain.setStrokeColor(GREEN)
        plain.setStrokeWidth(6)
        // A 6 px stroke covers columns 24 to 29, starting at the window edge at 24.
        assertEquals(listOf(BLUE, GREEN, GREEN, 0), plain.pixels(5, 5, 24, 150, 29, 150, 30, 150))
        // a fixed size set in code takes effect at the next sizing
        plain.setFixedFinderWidth(100)
        plain.setFixedFinderHeight(60)
        plain.size()
        // A 100x60 box centred in the 200 px width starts at column 50: 49 is overlay, 50 is
        // stroke and 100 is the open window.
        assertEquals(listOf(BLUE, GREEN, 0), plain.pixels(49, 150, 50, 150, 100, 150))
    }
}
