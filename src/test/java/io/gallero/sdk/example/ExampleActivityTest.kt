/*
 * Launches the example activity, sends one preview frame through the shadow camera and checks what
 * its handler receives.
 */
package io.gallero.sdk.example

import android.graphics.Rect
import io.gallero.sdk.camera.innerCameraView
import io.gallero.sdk.camera.launchExample
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {

    @Test
    fun resumedActivityHandsPreviewFramesToItsHandler() {
        val activity = launchExample().get()

        val camera = activity.innerCameraView.camera!!
        val preview = camera.parameters.previewSize
        // One NV21 frame is width * height * 3 / 2 bytes; each byte holds its index's low byte, so
        // contentEquals checks the actual contents.
        val frame = ByteArray(preview.width * preview.height * 3 / 2) { it.toByte() }
        shadowOf(camera).invokePreviewCallback(frame)

        // Frames arrive on another thread, so this waits up to 5 seconds.
        val received = activity.frames.poll(5, TimeUnit.SECONDS)
        assertNotNull(received)
        assertTrue(received!!.bytes.contentEquals(frame))
        assertEquals(preview.width, received.width)
        assertEquals(preview.height, received.height)
        // the finder rect lies in the frame as displayed: turned upright by the frame orientation
        assertEquals(90, received.frameOrientation)
        val finder = received.finderRect!!
        assertTrue(finder.width() > 0 && finder.height() > 0)
        // With the frame turned 90 degrees, width and height swap, so the finder must fit in a
        // height x width rect.
        assertTrue("$finder", Rect(0, 0, preview.height, preview.width).contains(finder))
    }
}
