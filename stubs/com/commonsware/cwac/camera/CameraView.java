/*
 * Stand-in for the base camera library's CameraView, which no registry here serves: a view that
 * opens an android.hardware.Camera on resume, shows its preview in a TextureView (child 0) and
 * hands focus, zoom, preview frames and pictures between the camera and its CameraHost.
 */
package com.commonsware.cwac.camera;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.io.IOException;

public class CameraView extends ViewGroup implements Camera.AutoFocusCallback {

    private final TextureView textureView;
    private final PreviewStrategy previewStrategy;
    private CameraHost host;
    private Camera camera;
    private int cameraId = -1;
    private boolean inPreview = false;
    private Camera.Size previewSize;
    private Camera.Size defaultPictureSize;
    private Camera.Size defaultPreviewSize;
    private int displayOrientation = 0;
    // display rotation in degrees that pictures follow, -1 while they follow the display
    private int lockedPictureRotation = -1;

    // Posted from onResume, so it runs after the subclass's onResume has returned.
    private final Runnable startPreviewTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null && !inPreview) {
                startPreview();
            }
        }
    };

    public CameraView(Context context) {
        super(context);
        textureView = new TextureView(context);
        addView(textureView);
        previewStrategy = () -> textureView;
    }

    public PreviewStrategy getPreviewStrategy() {
        return previewStrategy;
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    public CameraHost getCameraHost() {
        return host;
    }

    /**
     * This stub opens the camera on the calling thread with no checks, whereas the library's
     * CameraView reports a negative camera id or a failed open to its host's onCameraFail.
     */
    public void onResume() {
        if (camera != null) {
            return;
        }
        cameraId = host.getCameraId();
        camera = Camera.open(cameraId);
        onCameraOpen(camera);
        post(startPreviewTask);
    }

    public void onPause() {
        removeCallbacks(startPreviewTask);
        if (camera != null) {
            if (inPreview) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        inPreview = false;
    }

    /** Called once the camera is open, before its preview starts. */
    public void onCameraOpen(Camera camera) {
    }

    /** Sizes and orients the preview for the host, then starts it through startPreviewSync(). */
    public void startPreview() {
        if (camera == null || inPreview) {
            return;
        }
        displayOrientation = orientationFor(displayRotation(), true);
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters params = camera.getParameters();
        previewSize = defaultPreviewSize != null ? defaultPreviewSize
                : host.getPreviewSize(displayOrientation, getWidth(), getHeight(), params);
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
        camera.setParameters(host.adjustPreviewParameters(params));
        SurfaceTexture surface = textureView.getSurfaceTexture();
        // Here the preview starts from the posted task even when the TextureView has no surface
        // yet, and then runs with no preview target; the library starts its preview only once its
        // preview widget's surface exists.
        if (surface != null) {
            try {
                camera.setPreviewTexture(surface);
            } catch (IOException e) {
                throw new IllegalStateException("Could not hand the preview surface to the camera", e);
            }
        }
        requestLayout();
        startPreviewSync();
    }

    public void startPreviewSync() {
        camera.startPreview();
        inPreview = true;
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
        inPreview = false;
    }

    public Camera.Parameters getCameraParameters() {
        return camera == null ? null : camera.getParameters();
    }

    public void setCameraParameters(Camera.Parameters params) {
        setCameraParametersSync(params);
    }

    public void setCameraParametersSync(Camera.Parameters params) {
        if (camera != null) {
            camera.setParameters(params);
        }
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        setPreviewCallbackSync(callback);
    }

    /** Frames arrive in the buffers handed over with addPreviewCallbackBuffer. */
    public void setPreviewCallbackSync(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(callback);
        }
    }

    public void addPreviewCallbackBuffer(byte[] buffer) {
        addPreviewCallbackBufferSync(buffer);
    }

    public void addPreviewCallbackBufferSync(byte[] buffer) {
        if (camera != null) {
            camera.addCallbackBuffer(buffer);
        }
    }

    public String getFlashMode() {
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    public void setFlashMode(String flashMode) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashMode);
            camera.setParameters(params);
        }
    }

    public void setDefaultPictureSize(Camera.Size size) {
        defaultPictureSize = size;
    }

    public void setDefaultPreviewSize(Camera.Size size) {
        defaultPreviewSize = size;
    }

    /** With lockPicture, pictures are oriented for portrait too. */
    public void lockToPortrait(boolean lockPicture) {
        lockOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lockPicture ? 0 : -1);
    }

    /** With lockPicture, pictures are oriented for landscape too. */
    public void lockToLandscape(boolean lockPicture) {
        lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lockPicture ? 90 : -1);
    }

    public void unlockOrientation() {
        lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, -1);
    }

    public void autoFocus() {
        if (camera != null && inPreview) {
            camera.autoFocus(this);
        }
    }

    public void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    public boolean isAutoFocusAvailable() {
        return inPreview;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        host.onAutoFocus(success, camera);
    }

    /**
     * Takes a picture during the preview and hands its JPEG bytes to the transaction's host. The
     * preview stops; it starts again afterwards unless the transaction is single-shot.
     */
    public void takePicture(final PictureTransaction xact) {
        if (camera == null || !inPreview) {
            throw new IllegalStateException("Preview is not running");
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = defaultPictureSize != null ? defaultPictureSize : xact.host.getPictureSize(xact, params);
        params.setPictureSize(size.width, size.height);
        if (xact.flashMode != null) {
            params.setFlashMode(xact.flashMode);
        }
        camera.setParameters(params);
        final int imageOrientation = orientationFor(
                lockedPictureRotation >= 0 ? lockedPictureRotation : displayRotation(), false);
        inPreview = false;
        camera.takePicture(xact.host.getShutterCallback(), null, (data, cam) -> {
            if (xact.needByteArray) {
                xact.host.saveImage(xact, data, imageOrientation);
            }
            if (!xact.useSingleShotMode) {
                startPreview();
            }
        });
    }

    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(camera, level);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Fits the preview into this view, or fills it with full bleed, keeping its aspect ratio. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int childWidth = width;
        int childHeight = height;
        if (previewSize != null && width > 0 && height > 0) {
            boolean rotated = displayOrientation % 180 != 0;
            int previewWidth = rotated ? previewSize.height : previewSize.width;
            int previewHeight = rotated ? previewSize.width : previewSize.height;
            float widthScale = (float) width / previewWidth;
            float heightScale = (float) height / previewHeight;
            float scale = host.useFullBleedPreview()
                    ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }
        int left = (width - childWidth) / 2;
        int top = (height - childHeight) / 2;
        textureView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        textureView.layout(left, top, left + childWidth, top + childHeight);
    }

    private void lockOrientation(int requestedOrientation, int pictureRotation) {
        lockedPictureRotation = pictureRotation;
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(requestedOrientation);
        }
    }

    private int displayRotation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }

    /** The clockwise rotation that shows the camera's image upright at this display rotation. */
    private int orientationFor(int displayRotation, boolean forDisplay) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int rotation = (info.orientation + displayRotation) % 360;
            // the display mirrors the front camera, so it turns the other way
            return forDisplay ? (360 - rotation) % 360 : rotation;
        }
        return (info.orientation - displayRotation + 360) % 360;
    }
}
