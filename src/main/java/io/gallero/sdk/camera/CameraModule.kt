package io.gallero.sdk.camera

/**
 * The camera to open. CameraHost relies on this order: every entry after BACK uses the front
 * camera, and FRONT_MIRRORED also mirrors the frames handed to frame handlers.
 */
enum class CameraModule {
    BACK,
    FRONT,
    FRONT_MIRRORED
}
