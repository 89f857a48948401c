/*
 * Wraps one GalleroCameraXView's cameraProvider as a mutable Kotlin property reference whose get
 * and set read and write the view's property directly.
 */
package app.camera.bridge

import androidx.camera.lifecycle.ProcessCameraProvider
import io.gallero.sdk.ui.camera.GalleroCameraXView
import kotlin.jvm.internal.MutablePropertyReference0Impl

class CameraProviderProperty(private val view: GalleroCameraXView) :
  MutablePropertyReference0Impl(
    view,
    GalleroCameraXView::class.java,
    "cameraProvider",
    "getCameraProvider()Landroidx/camera/lifecycle/ProcessCameraProvider;",
    0
  ) {
  override fun get(): Any? {
    return view.cameraProvider
  }

  override fun set(value: Any?) {
    // Null clears the provider, and any other type fails the cast.
    view.cameraProvider = value as ProcessCameraProvider?
  }
}
