package app.camera.bridge

import androidx.camera.lifecycle.ProcessCameraProvider
import io.gallero.sdk.ui.camera.GalleroCameraXView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraProviderPropertyTest {

    @Test
    fun bothReferencesReadAndWriteTheViewsProvider() {
        val view = GalleroCameraXView(RuntimeEnvironment.getApplication())
        for (ref in listOf(CameraProviderProperty(view), CameraProviderPropertyAlt(view))) {
            assertEquals("cameraProvider", ref.name)
            assertNull(ref.get())
            val provider = ProcessCameraProvider()
            ref.set(provider)
            assertSame(provider, view.cameraProvider)
            assertSame(provider, ref.get())
            assertThrows(ClassCastException::class.java) { ref.set("provider") }
            ref.set(null)
            assertNull(view.cameraProvider)
        }
    }
}
