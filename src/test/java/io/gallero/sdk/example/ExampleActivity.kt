/*
 * Shows the camera layout, collects every preview frame into frames and forwards resume and pause
 * to its camera view. Frames reach the handler off the test thread, so frames is a blocking queue
 * that tests can read from their own thread.
 */
package io.gallero.sdk.example

import android.app.Activity
import android.os.Bundle
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraView
import java.util.concurrent.LinkedBlockingQueue

/**
 * The example: a camera view with a finder overlay beside it, handing every preview frame to one
 * frame handler.
 */
class ExampleActivity : Activity() {

    lateinit var cameraView: GalleroCameraView
    val frames = LinkedBlockingQueue<FrameHandler.Frame>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity)
        cameraView = requireViewById(R.id.camera)
        cameraView.addFrameHandler(object : FrameHandler {
            override fun handleFrame(frame: FrameHandler.Frame): Boolean {
                frames.add(frame)
                // Returning false leaves the frame to handlers added later.
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        cameraView.onResume()
    }

    override fun onPause() {
        cameraView.onPause()
        super.onPause()
    }
}
