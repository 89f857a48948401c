/*
 * Stand-in for the base camera library's CameraHost, which no registry here serves: what a
 * CameraView asks of its host while it opens the camera, starts the preview and takes pictures.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost extends Camera.AutoFocusCallback {

    enum RecordingHint {
        /**
         * Only STILL_ONLY exists here; the library's RecordingHint also has ANY, VIDEO_ONLY and
         * NONE.
         */
        STILL_ONLY
    }

    int getCameraId();

    DeviceProfile getDeviceProfile();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    boolean useFullBleedPreview();

    RecordingHint getRecordingHint();

    void saveImage(PictureTransaction xact, byte[] image, int imageOrientation);

    Camera.ShutterCallback getShutterCallback();
}
