/*
 * Drives the example activity's camera view through the Robolectric shadow camera and checks what
 * frame handlers receive: call order and thread, frame and finder geometry, consumption, frames
 * dropped while busy, mirroring and handler lookup. start's configure hook runs after the activity
 * has added its own collecting handler, so handlers added there come after that one. A frame
 * counts as done once its buffer is handed back to the camera, which frame() waits for.
 */
package io.gallero.sdk.camera

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera.CameraInfo
import android.view.View
import android.view.ViewGroup
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode.FILL_IN
import io.gallero.sdk.camera.CameraPreviewMode.FIT_IN
import io.gallero.sdk.example.ExampleActivity
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.max
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

/**
 * Records each frame in got, runs body, then returns takes; true consumes the frame, so handlers
 * added later never see it.
 */
open class H(val takes: Boolean = false, val body: (FrameHandler.Frame) -> Unit = {}) : FrameHandler {
    val got = LinkedBlockingQueue<FrameHandler.Frame>()
    override fun handleFrame(frame: FrameHandler.Frame) = got.add(frame).also { body(frame) } && takes
}

class Sub : H()

/** Preview is 640x480 NV21; the camera is mounted at 90 unless a test says otherwise. */
@RunWith(RobolectricTestRunner::class)
class FrameProcessingTest {
    private lateinit var a: ExampleActivity
    private val cam get() = a.innerCameraView.camera!!
    /**
     * Buffers handed back to the camera; the list grows by one when a frame is finished or is
     * returned unprocessed.
     */
    private val bufs get() = shadowOf(cam).addedCallbackBuffers

    private fun start(configure: (ExampleActivity) -> Unit = {}) {
        a = launchExample(configure).get()
    }

    /**
     * Called from start's configure, which runs after registerCameras, so it registers this id
     * again with the given facing and mount angle before the camera opens.
     */
    private fun mount(id: Int, facing: Int, degrees: Int) =
        ShadowCamera.addCameraInfo(id, CameraInfo().apply { this.facing = facing; orientation = degrees })

    /** Hands the camera a frame and waits until its buffer is back with the camera. */
    private fun frame(bytes: ByteArray = ByteArray(460800)): ByteArray {
        // Counting first lets the wait end on this frame's buffer, as long as nothing else hands
        // buffers back meanwhile.
        val n = bufs.size
        shadowOf(cam).invokePreviewCallback(bytes)
        awaitBufs(n + 1)
        return bytes
    }

    private fun awaitBufs(n: Int) {
        // Polls every 2 ms and fails after 5 seconds, so a buffer that never comes back fails the
        // test instead of hanging it.
        val end = System.currentTimeMillis() + 5000
        while (bufs.size < n) {
            assertTrue("buffer not back", System.currentTimeMillis() < end)
            Thread.sleep(2)
        }
    }

    @Test
    fun framesReachHandlersInOrderOnOneWorkerWithFrameGeometry() {
        val log = LinkedBlockingQueue<Pair<String, Thread>>()
        start {
            it.cameraView.addFrameHandler(H { log += "b" to Thread.currentThread() })
            it.cameraView.addFrameHandler(H { log += "a" to Thread.currentThread() })
        }
        frame(); frame()
        // Two frames give b, a, b, a: each frame visits the handlers in the order they were added.
        assertEquals(listOf("b", "a", "b", "a"), log.map { it.first })
        assertEquals(1, log.map { it.second }.toSet().size)
        assertNotSame(Thread.currentThread(), log.first().second)

        val got = a.frames.poll()!!
        assertEquals(listOf(640, 480, 90), listOf(got.width, got.height, got.frameOrientation))
        // FILL_IN: the upright 480x640 frame is scaled by s to cover the view, centred
        val f = a.requireViewById<View>(R.id.finder)
        val w = f.width
        val h = f.height
        // This is the FILL_IN cover scale: for a 960x1000 view, s = max(2, 1.5625) = 2, so the
        // upright frame shows as 960x1280 with rows cut off top and bottom.
        val s = max(w / 480f, h / 640f)
        // Maps a view coordinate into the upright frame: the offset from the view centre, divided
        // by s, plus the frame centre, truncated; in the example the view's top edge lands on row
        // 320 + (0 - 500) / 2 = 70.
        fun px(v: Int, size: Int, frame: Int) = (frame / 2 + (v - size / 2f) / s).toInt()
        val finder = Rect(px(f.paddingLeft, w, 480), px(f.paddingTop, h, 640),
            px(w - f.paddingRight, w, 480), px(h - f.paddingBottom, h, 640))
        assertEquals(finder, got.finderRect)
        val vis = got.visibleRect!!
        assertEquals(listOf(.5f, .5f), listOf(vis.centerX(), vis.centerY()))
        // This is the visible share of the upright frame: in the example, 960 / 2 / 480 = 1 wide
        // and 1000 / 2 / 640 = 0.78125 high.
        assertEquals(w / s / 480, vis.width(), .005f)
        assertEquals(h / s / 640, vis.height(), .005f)
        assertEquals(a.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold), got.finderInnerThreshold)
        assertEquals(a.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold), got.finderOuterThreshold)
    }

    @Test
    fun frontFramesTurnOnlyWhenFlippedAndFitInShowsWholeFrame() {
        // a front camera at 270 shows at 90, which needs a flip; at 0 it shows at 0
        for ((degrees, turned) in listOf(270 to 270, 0 to 0)) {
            start {
                mount(1, CameraInfo.CAMERA_FACING_FRONT, degrees)
                it.cameraView.setCameraModule(CameraModule.FRONT)
                it.cameraView.setPreviewMode(FIT_IN)
            }
            frame()
            val got = a.frames.poll()!!
            assertEquals(turned, got.frameOrientation)
            // FIT_IN letterboxes the preview, so the whole frame, 0 to 1 both ways, is visible.
            assertEquals(RectF(0f, 0f, 1f, 1f), got.visibleRect)
        }
    }

    @Test
    fun handledFrameSkipsLaterHandlersButNotLaterFrames() {
        val taker = H(true)
        val later = H()
        start { it.cameraView.addFrameHandler(taker); it.cameraView.addFrameHandler(later) }
        val frames = listOf(frame(), frame())
        // ByteArray equality is identity, so taker got the very arrays that were sent, including
        // the second, after it had consumed the first.
        assertEquals(frames, taker.got.map { it.bytes })
        assertTrue(later.got.isEmpty())
    }

    @Test
    fun frameArrivingDuringProcessingGoesStraightBack() {
        val busy = CountDownLatch(1)
        val release = CountDownLatch(1)
        start { it.cameraView.addFrameHandler(H { busy.countDown(); release.await() }) }
        val n = bufs.size
        val first = ByteArray(460800)
        // The frame is sent directly because frame() would wait for a buffer that cannot come back
        // yet.
        shadowOf(cam).invokePreviewCallback(first)
        assertTrue(busy.await(5, SECONDS))
        // A frame sent while the worker is busy comes back unprocessed: frame() returns once its
        // buffer is back, and that buffer is the last one handed back.
        assertSame(frame(), bufs.last())
        release.countDown()
        awaitBufs(n + 2)
        // Only the first frame reached the activity's handler; the second was never processed.
        assertEquals(listOf(first), a.frames.map { it.bytes })
    }

    @Test
    fun finderOutsideFrameDropsFrameAndMissingFinderGivesNoRect() {
        start()
        val f = a.requireViewById<View>(R.id.finder)
        // This moves the finder 1000 px right without a layout, so its rect falls outside the
        // frame and the whole frame is dropped before any handler runs.
        f.offsetLeftAndRight(1000)
        frame()
        assertNull(a.frames.poll())
        f.offsetLeftAndRight(-1000)
        f.visibility = View.INVISIBLE
        frame()
        assertNull(a.frames.poll()!!.finderRect)
        f.visibility = View.VISIBLE
        (f.parent as ViewGroup).removeView(f)
        frame()
        assertNull(a.frames.poll()!!.finderRect)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun frontMirroredHandlersGetMirroredCopy() {
        start {
            mount(1, CameraInfo.CAMERA_FACING_FRONT, 0)
            it.cameraView.setCameraModule(CameraModule.FRONT_MIRRORED)
        }
        // upper rows red, lower rows blue: Y plane, then V,U pairs
        fun nv21(redOnTop: Boolean) = ByteArray(460800) { i ->
            val luma = i < 307200
            // The Y plane is 640 * 480 = 307200 bytes, of which the first 153600 are the upper 240
            // rows; the interleaved chroma follows, with its upper half ending at 384000.
            val red = (if (luma) i < 153600 else i < 384000) == redOnTop
            (if (luma) if (red) 82 else 41 else if (i % 2 == 0) if (red) 240 else 110 else if (red) 90 else 240).toByte()
        }
        val sent = frame(nv21(true))
        val got = a.frames.poll()!!
        assertArrayEquals(nv21(false), got.bytes)
        assertEquals(180, got.frameOrientation)
        // Handlers got blue over red, while the sent buffer still shows red at its top-left, so
        // the mirrored frame is a copy and the camera's buffer is left as it was.
        assertEquals(Color.RED, PreviewImageUtil.convertNV21ToBitmap(sent, 640, 480, 0).getPixel(0, 0))
    }

    @Test
    fun removedHandlerGetsNoFramesAndLookupMatchesExactClass() {
        val sub = Sub()
        val one = H()
        val two = H()
        start { listOf(sub, one, two).forEach(it.cameraView::addFrameHandler) }
        val v = a.cameraView
        // one is returned although sub was added first, because lookup matches the exact class.
        assertSame(one, v.getAttachedFrameHandler(H::class.java))
        v.removeFrameHandler(one)
        v.removeFrameHandler(sub)
        assertSame(two, v.getAttachedFrameHandler(H::class.java))
        assertNull(v.getAttachedFrameHandler(Sub::class.java))
        frame()
        assertEquals(listOf(0, 0, 1), listOf(sub, one, two).map { it.got.size })
    }

    @Test
    fun previewStartTellsFinderViewFrameSizeAndMode() {
        // At 90 degrees the 640x480 preview is reported upright as 480x640; at 0 it stays as it
        // is.
        for ((degrees, mode, size) in listOf(Triple(90, FILL_IN, "480x640"), Triple(0, FIT_IN, "640x480"))) {
            val told = mutableListOf<String>()
            start {
                mount(0, CameraInfo.CAMERA_FACING_BACK, degrees)
                it.cameraView.setPreviewMode(mode)
                val old = it.requireViewById<View>(R.id.finder)
                val root = old.parent as ViewGroup
                root.removeView(old)
                // This replaces the finder before the camera opens with a view that records every
                // setCameraParameters call.
                root.addView(object : View(it), IFinderView {
                    override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode) {
                        told += "${previewWidth}x$previewHeight $cameraPreviewMode"
                    }
                }.apply { id = R.id.finder })
            }
            assertEquals(listOf("$size $mode"), told)
        }
    }
}
