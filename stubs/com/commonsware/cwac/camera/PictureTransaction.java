/*
 * Stand-in for the base camera library's PictureTransaction, which no registry here serves: what
 * one takePicture call asks for.
 */
package com.commonsware.cwac.camera;

public class PictureTransaction {

    final CameraHost host;
    // no host here takes bitmaps, so only byte arrays are handed on
    boolean needBitmap = false;
    boolean needByteArray = true;
    boolean useSingleShotMode = false;
    String flashMode = null;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }

    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }

    public PictureTransaction useSingleShotMode(boolean useSingleShotMode) {
        this.useSingleShotMode = useSingleShotMode;
        return this;
    }

    public PictureTransaction flashMode(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }
}
