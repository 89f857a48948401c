package io.gallero.sdk.camera

import android.content.pm.ActivityInfo
import android.graphics.ImageFormat.JPEG
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.Camera
import android.media.MediaActionSound
import android.view.TextureView
import android.view.View
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sdk.example.ExampleActivity
import io.gallero.sdk.exceptions.camera.CameraParametersException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaActionSound

@RunWith(RobolectricTestRunner::class)
class CameraViewJobsTest {

    private class Shots : BasePictureCallback() {
        val taken = mutableListOf<List<Any>>()
        override fun onPictureTakenInternal(image: ByteArray, orientation: Int, points: List<PointF>, auto: Boolean) {
            taken += listOf(image.size, orientation, points, auto)
        }
    }

    private val ExampleActivity.host get() = innerCameraView.cameraHost as CameraHost
    private val ExampleActivity.cameraParams: Camera.Parameters get() = innerCameraView.camera!!.parameters
    private fun ExampleActivity.shoot(singleShot: Boolean = true) =
        innerCameraView.takePicture(PictureTransaction(host).needByteArray(true).useSingleShotMode(singleShot))
    private val View.bounds get() = Rect(left, top, right, bottom)
    private fun Camera.Size.pair() = width to height
    private fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun resumeStartsPreviewAndPauseReleasesCamera() {
        val events = mutableListOf<String>()
        val controller = launchExample {
            it.cameraView.addCameraStateCallback(object : CameraStateCallback {
                override fun onResume() { events += "resume" }
                override fun onPause() { events += "pause" }
            })
            it.cameraView.setCameraOpenCallback(object : CameraOpenCallback {
                override fun onCameraOpened() { events += "opened" }
            })
        }
        val activity = controller.get()
        val camera = shadowOf(activity.innerCameraView.camera!!)
        assertTrue(ShadowCamera.getLastOpenedCameraId() == 0 && camera.isPreviewing)
        assertEquals(listOf(800 to 600, JPEG, 640 to 480),
            activity.cameraParams.run { listOf(pictureSize.pair(), pictureFormat, previewSize.pair()) })
        // the flash view covers the overflowing preview
        assertEquals(activity.innerCameraView.getChildAt(0).bounds, activity.cameraView.getChildAt(1).bounds)
        controller.pause()
        assertTrue(camera.isReleased && !camera.isPreviewing)
        controller.resume()
        idle()
        assertTrue(shadowOf(activity.innerCameraView.camera!!).isPreviewing)
        assertEquals(listOf("resume", "opened", "pause", "resume", "opened"), events)
    }

    @Test
    fun previewSizeMatchesPictureAspectAndNeedsSizes() {
        val p = Camera.open(0).parameters
        val host = CameraHost(RuntimeEnvironment.getApplication())
        shadowOf(p).addSupportedPreviewSize(1280, 720)
        assertEquals(640 to 480, host.getPreviewSize(90, 320, 414, p).pair())
        shadowOf(p).initSupportedPreviewSizes()
        assertThrows(CameraParametersException::class.java) { host.getPreviewSize(90, 320, 414, p) }
    }

    @Test
    fun refusedTakePictureDoesNothing() {
        val activity = launchExample().get()
        val shots = Shots()
        var cancelled = 0
        activity.cameraView.apply {
            addPictureCallback(shots)
            addTakePictureCallback(object : CameraTakePictureCallback { override fun onTakePictureCancelled() { cancelled++ } })
            takePicture(false)
        }
        assertEquals(0 to 0, shots.taken.size to cancelled)
        activity.shoot() // the preview still runs
        assertEquals(1, shots.taken.size)
    }

    @Test
    fun pictureReachesEveryAddedCallbackOnce() {
        val activity = launchExample().get()
        val (kept, other, removed) = List(3) { Shots() }
        listOf(kept, kept, other, removed).forEach(activity.cameraView::addPictureCallback)
        activity.cameraView.removePictureCallback(removed)
        val points = listOf(PointF(0.1f, 0.2f), PointF(0.9f, 0.8f))
        activity.host.setCurrentFinderRectF(points)
        activity.host.setIsCapturedAutomatically(true)
        var shutters = 0
        activity.host.setShutterCallback { shutters++ }
        activity.shoot()
        val expected = listOf(listOf(0, 90, points, true))
        assertEquals(listOf(expected, expected, listOf()), listOf(kept.taken, other.taken, removed.taken))
        assertEquals(1, shutters)
    }

    @Test
    fun shutterSoundOffAndTakePictureWithoutPreview() {
        val activity = launchExample {
            // only camera 1 may mute its shutter
            ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = 1; orientation = 270; canDisableShutterSound = true })
            it.cameraView.setCameraModule(CameraModule.FRONT)
        }.get()
        var shutters = 0
        activity.host.setShutterCallback { shutters++ }
        activity.cameraView.setShutterSound(false)
        idle()
        assertFalse(shadowOf(activity.innerCameraView.camera!!).isShutterSoundEnabled)
        activity.shoot()
        assertEquals(0, shutters)
        // single shot leaves the preview stopped
        assertThrows(IllegalStateException::class.java) { activity.shoot() }
    }

    @Test
    fun cameraModuleChoosesCameraAtNextResume() {
        val controller = launchExample { it.cameraView.setCameraModule(CameraModule.FRONT) }
        val activity = controller.get()
        val preview = activity.innerCameraView.getChildAt(0) as TextureView
        val m = FloatArray(9).also { preview.getTransform(null).getValues(it) }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals(-1f, m[Matrix.MSCALE_X])
        for ((module, id) in listOf(CameraModule.FRONT_MIRRORED to 1, CameraModule.BACK to 0)) {
            controller.pause()
            activity.cameraView.setCameraModule(module)
            controller.resume()
            assertEquals(id, ShadowCamera.getLastOpenedCameraId())
        }
    }

    @Test
    fun previewModeAndSizesApplyAtNextConfiguration() {
        val controller = launchExample {
            assertEquals(0, it.cameraView.getSupportedPictureSizes().size + it.cameraView.getSupportedPreviewSizes().size)
            it.cameraView.setPreviewMode(CameraPreviewMode.FIT_IN)
        }
        val activity = controller.get()
        val view = activity.cameraView
        assertEquals(activity.cameraParams.run { supportedPictureSizes to supportedPreviewSizes },
            view.getSupportedPictureSizes() to view.getSupportedPreviewSizes())
        val preview = activity.innerCameraView.getChildAt(0)
        val whole = Rect(0, 0, view.width, view.height)
        assertTrue(whole.contains(preview.bounds) && (preview.width == view.width || preview.height == view.height))
        view.setPreviewMode(CameraPreviewMode.FILL_IN)
        view.setPictureSize(view.getSupportedPictureSizes()[0])
        view.setPreviewSize(view.getSupportedPreviewSizes()[0])
        controller.pause().resume()
        idle()
        assertTrue(preview.bounds.contains(whole))
        assertEquals(listOf(320 to 240, 320 to 240), activity.cameraParams.run { listOf(pictureSize.pair(), previewSize.pair()) })
    }

    @Test
    fun orientationLocksSetActivityAndPictureOrientation() {
        val activity = launchExample().get()
        val shots = Shots()
        val view = activity.cameraView.apply { addPictureCallback(shots) }
        view.lockToLandscape(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        activity.shoot(false)
        view.lockToPortrait(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.shoot(false)
        view.unlockOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(listOf(0, 90), shots.taken.map { it[1] })
    }

    @Test
    fun autoFocusSoundCanBeTurnedOff() {
        val activity = launchExample().get()
        val camera = activity.innerCameraView.camera!!
        activity.host.onAutoFocus(true, camera)
        activity.cameraView.setAutoFocusSound(false)
        activity.host.onAutoFocus(true, camera)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE))
    }
}
