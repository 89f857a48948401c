/*
 * Sets up the shadow cameras and launches the example activity for the camera tests, giving
 * callers a hook between creation and resume.
 */
package io.gallero.sdk.camera

import android.hardware.Camera
import io.gallero.sdk.example.ExampleActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper

/** Registers a back camera (id 0) and a front camera (id 1), both mounted at 90 degrees. */
fun registerCameras() {
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
}

/**
 * Creates the example Activity, lets [configure] act before it resumes, then resumes it and runs
 * the main looper until the preview has started.
 */
fun launchExample(configure: (ExampleActivity) -> Unit = {}): ActivityController<ExampleActivity> {
    registerCameras()
    val controller = Robolectric.buildActivity(ExampleActivity::class.java).create()
    // Runs after onCreate, so handlers added here follow the activity's own, and before resume
    // opens the camera.
    configure(controller.get())
    controller.start().postCreate(null).resume().visible()
    // Runs the task that CameraView posts from onResume, which starts the preview.
    ShadowLooper.idleMainLooper()
    return controller
}

/** The CameraView inside the example's GalleroCameraView. */
val ExampleActivity.innerCameraView: CameraView
    get() = cameraView.getChildAt(0) as CameraView
