package io.gallero.sdk.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Camera
import android.media.MediaActionSound
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.util.snap.Utils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaActionSound

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FocusFlashZoomTest {

    private fun idle(ms: Long = 0) = if (ms == 0L) ShadowLooper.idleMainLooper()
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A finger put down on the GalleroCameraView holding [cv]. */
    private fun touch(cv: CameraView, x: Float, y: Float) = (cv.parent as View)
        .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)).also { idle() }

    /** Colour drawn at (x, y) of the view. */
    private fun pixel(cv: CameraView, x: Int, y: Int): Int {
        val b = Bitmap.createBitmap(cv.width, cv.height, Bitmap.Config.ARGB_8888)
        cv.draw(Canvas(b))
        return b.getPixel(x, y)
    }

    private fun zoomDevice(p: Camera.Parameters) {
        p.set("zoom-supported", "true")
        p.set("max-zoom", "10")
        p.set("zoom-ratios", "100,110,120,135,150,170,200,230,260,300,400")
    }

    /** Two fingers on a horizontal line, spread from 400 px to 440 px, then to [span] px. */
    private fun pinch(cv: CameraView, span: Float) {
        val props = Array(2) { PointerProperties().apply { id = it } }
        for ((i, d) in listOf(400f, 440f, span).withIndex()) {
            val coords = Array(2) { PointerCoords().apply { x = 100f + it * d; y = 200f } }
            val action = if (i == 0) MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                else MotionEvent.ACTION_MOVE
            cv.onTouchEvent(MotionEvent.obtain(0, i * 10L, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        idle()
    }

    @Test
    fun touchFocusesOnTheTouchSquareAndShowsTheResult() {
        val activity = launchExample().get()
        val cv = activity.innerCameraView
        val camera = cv.camera!!
        shadowOf(camera.parameters).setSupportedFocusModes("auto", "continuous-picture")
        var cancelled = 0
        activity.cameraView.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureCancelled() { cancelled++ }
        })
        activity.cameraView.delayAfterFocusCompleteMs = 300
        // the preview starts on the centre square and turns to continuous focus after 1000 ms
        assertEquals(listOf(Camera.Area(Rect(-75, -75, 75, 75), 1000)), camera.parameters.focusAreas)
        idle(1000)
        assertEquals("continuous-picture", camera.parameters.focusMode)

        assertTrue(touch(cv, 10f, 100f))
        assertEquals(Color.WHITE, pixel(cv, 85, 100))
        assertEquals("auto", camera.parameters.focusMode)
        // the 150 px square (-65, 25, 85, 175) in focus coordinates, its left edge clamped
        assertEquals(listOf(Camera.Area(Rect(-1000, -879, -469, -155), 1000)), camera.parameters.focusAreas)
        assertEquals(camera.parameters.focusAreas, camera.parameters.meteringAreas)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())

        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        idle()
        assertEquals(0xff99cc00.toInt(), pixel(cv, 85, 100))
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE))
        idle(299)
        assertEquals(0, cancelled)
        idle(1)
        assertEquals(1, cancelled)
        idle(700)
        assertEquals(0, Color.alpha(pixel(cv, 85, 100)))
    }

    @Test
    fun aSuccessfulFocusHoldsOffTheNextOneAFailedOneDoesNot() {
        val activity = launchExample().get()
        val cv = activity.innerCameraView
        val camera = cv.camera!!
        var completed = 0
        cv.setAutofocusCallback(object : CameraView.AutofocusCallback {
            override fun onAutoFocusCompleted() { completed++ }
        })
        touch(cv, 310f, 400f)
        // the square (235, 325, 385, 475) in focus coordinates, its right and bottom edges clamped
        assertEquals(Rect(469, 570, 1000, 1000), camera.parameters.focusAreas[0].rect)
        shadowOf(camera).invokeAutoFocusCallback(false, camera)
        idle()
        assertEquals(0xffff4444.toInt(), pixel(cv, 235, 400))
        // a failure allows an immediate retry; a success holds off the next focus, still completed
        touch(cv, 100f, 100f)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        idle()
        cv.autoFocus()
        idle()
        assertFalse(shadowOf(camera).hasRequestedAutoFocus())
        assertEquals(3, completed)

        activity.cameraView.setAutoFocusOnTouch(false)
        assertFalse(touch(cv, 100f, 100f))
        assertEquals(3, completed)
    }

    @Test
    fun aPauseDropsTheFallbackToContinuousFocus() {
        val controller = launchExample()
        val cv = controller.get().innerCameraView
        touch(cv, 100f, 100f)
        controller.pause()
        idle(5000)
        // no continuous-focus cycle ran on the released camera to show a failed focus
        assertEquals(Color.WHITE, pixel(cv, 25, 100))
    }

    @Test
    fun continuousFocusPrefersPictureThenVideoThenAuto() {
        val cv = launchExample().get().innerCameraView
        val p = cv.camera!!.parameters
        for ((modes, expected) in listOf(
            arrayOf("auto", "continuous-video", "continuous-picture") to "continuous-picture",
            arrayOf("auto", "continuous-video") to "continuous-video",
            arrayOf("fixed", "auto") to "auto",
        )) {
            p.focusMode = "fixed"
            shadowOf(p).setSupportedFocusModes(*modes)
            cv.continuousFocus()
            assertEquals(expected, cv.camera!!.parameters.focusMode)
        }
    }

    @Test
    fun flashModeReachesTheCameraAndTorchCountsAsEnabled() {
        val activity = launchExample().get()
        val cv = activity.innerCameraView
        activity.cameraView.useFlash(true) // refused by the licence check
        assertEquals("auto", cv.camera!!.parameters.flashMode)
        cv.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        assertEquals("torch", cv.camera!!.parameters.flashMode)
        assertTrue(activity.cameraView.isFlashEnabled())
        cv.flashMode = Camera.Parameters.FLASH_MODE_OFF
        assertEquals("off", cv.camera!!.parameters.flashMode)
        assertFalse(activity.cameraView.isFlashEnabled())

        val p = cv.camera!!.parameters
        assertTrue(Utils.isFlashSupported(p))
        shadowOf(p).setSupportedFlashModes("off")
        assertFalse(Utils.isFlashSupported(p))
        shadowOf(p).setSupportedFlashModes()
        assertFalse(Utils.isFlashSupported(p))
        assertFalse(Utils.isFlashSupported(null))
    }

    @Test
    fun opticalZoomFollowsTheLevelWithinTheRange() {
        val activity = launchExample {
            zoomDevice(Camera.open(0).parameters)
            it.cameraView.setOpticalZoomLevel(0.3f)
        }.get()
        val view = activity.cameraView
        val camera = activity.innerCameraView.camera!!
        assertEquals(3, camera.parameters.zoom)
        view.setOpticalZoomRange(ZoomRange(0.6f, 1f))
        idle()
        assertEquals(6, camera.parameters.zoom)
        view.setOpticalZoomLevel(1f)
        idle()
        assertEquals(10, camera.parameters.zoom)
        view.setOpticalZoomRange(ZoomRange(0f, 0.5f))
        idle()
        assertEquals(5, camera.parameters.zoom)
        view.setOpticalZoomLevel(0f)
        idle()
        assertEquals(0, camera.parameters.zoom)

        for (level in listOf(-0.1f, 1.1f, Float.NaN)) {
            assertThrows(CameraConfigurationException::class.java) { view.setOpticalZoomLevel(level) }
        }
        for (range in listOf(ZoomRange(-0.1f, 0.5f), ZoomRange(0.5f, 1.1f), ZoomRange(0.6f, 0.4f))) {
            assertThrows(CameraConfigurationException::class.java) { view.setOpticalZoomRange(range) }
        }
        view.setUiZoomLevel(2f)
        assertEquals(2f, view.scaleX)
        assertEquals(2f, view.scaleY)
    }

    @Test
    fun pinchMovesToTheNearestZoomRatioWithinTheRange() {
        val activity = launchExample().get()
        val cv = activity.innerCameraView
        val camera = cv.camera!!
        zoomDevice(camera.parameters)
        pinch(cv, 792f) // 100 x 1.8 = 180, nearest 170
        assertEquals(5, camera.parameters.zoom)

        activity.cameraView.setOpticalZoomRange(ZoomRange(0.2f, 0.4f))
        idle()
        pinch(cv, 792f) // 120 x 1.8 = 216, nearest 200, bounded to 150
        assertEquals(4, camera.parameters.zoom)
        pinch(cv, 220f) // 150 x 0.5 = 75, nearest 100, bounded to 120
        assertEquals(2, camera.parameters.zoom)

        activity.cameraView.usePinchToZoom(false)
        pinch(cv, 792f)
        assertEquals(2, camera.parameters.zoom)
    }
}
