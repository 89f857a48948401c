/*
 * Stand-in for the base camera library's ZoomTransaction, which no registry here serves: moves
 * the camera to one zoom index, smoothly where the camera supports it.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class ZoomTransaction implements Camera.OnZoomChangeListener {

    private final Camera camera;
    private final int level;
    private Runnable onComplete;

    ZoomTransaction(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public ZoomTransaction onComplete(Runnable onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    public void go() {
        Camera.Parameters params = camera.getParameters();
        if (params.isSmoothZoomSupported()) {
            camera.setZoomChangeListener(this);
            camera.startSmoothZoom(level);
        } else {
            params.setZoom(level);
            camera.setParameters(params);
            complete();
        }
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        if (stopped) {
            camera.setZoomChangeListener(null);
            complete();
        }
    }

    private void complete() {
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
