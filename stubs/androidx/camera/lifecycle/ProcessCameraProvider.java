/*
 * Stand-in for CameraX's ProcessCameraProvider, which no registry here serves. The project only
 * holds a reference to it, so it has no members.
 */
package androidx.camera.lifecycle;

/**
 * Empty here, unlike CameraX's class, which has getInstance and bindToLifecycle.
 */
public final class ProcessCameraProvider {
}
