package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider

class GalleroCameraXView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var cameraProvider: ProcessCameraProvider? = null
}
