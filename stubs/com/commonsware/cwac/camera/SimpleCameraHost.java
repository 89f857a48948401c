/*
 * Stand-in for the base camera library's SimpleCameraHost, which no registry here serves: a
 * CameraHost with plain defaults that apps override.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;

public class SimpleCameraHost implements CameraHost {

    private final Context context;
    private MediaActionSound focusSound;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    protected boolean useFrontFacingCamera() {
        return false;
    }

    /** The first camera facing the way useFrontFacingCamera() asks for, else camera 0. */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera()
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return 0;
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return DeviceProfile.getInstance(context);
    }

    /**
     * Returns whatever picture size the parameters already hold and ignores the transaction; the
     * library's host picks the largest supported size.
     */
    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters.getPictureSize();
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return parameters.getPreviewSize();
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public boolean useFullBleedPreview() {
        return false;
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.STILL_ONLY;
    }

    /**
     * The body is empty, so the picture is dropped; the library's host writes it to a file.
     */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image, int imageOrientation) {
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return null;
    }

    /** Plays the focus-complete sound. */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (focusSound == null) {
            focusSound = new MediaActionSound();
        }
        focusSound.play(MediaActionSound.FOCUS_COMPLETE);
    }
}
