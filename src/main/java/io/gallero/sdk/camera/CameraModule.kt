package io.gallero.sdk.camera

/**
 * The camera to open. FRONT and FRONT_MIRRORED use the front camera, and FRONT_MIRRORED also
 * mirrors the frames handed to frame handlers.
 */
enum class CameraModule {
    BACK,
    FRONT,
    FRONT_MIRRORED
}
