/*
 * Front-camera capture. takePicture opens the first front-facing camera, starts its preview on the
 * SurfaceView's holder and asks for one JPEG. The picture callback passes the bytes to the
 * registered PictureCallback and then releases the camera. takePicture and closeCamera are
 * synchronized on the helper, and camera is null whenever none is held.
 */
package com.talnotia.xcsafe.butil;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Takes a JPEG picture with the front camera and hands its bytes to the callback.
 */
public class CameraHelper {

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final SurfaceView surfaceView;
    private Camera camera;
    private PictureCallback callback;

    public CameraHelper(SurfaceView surfaceView, Context context) {
        this.surfaceView = surfaceView;
    }

    public void setPictureCallback(PictureCallback callback) {
        this.callback = callback;
    }

    public synchronized void takePicture() {
        try {
            openFrontCamera();
            // Without a front camera the field stays null, so the call ends without ever invoking
            // the callback.
            if (camera == null) {
                return;
            }
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    if (callback != null) {
                        callback.onPictureTaken(data);
                    }
                    // The camera is released after the callback, so the next takePicture opens it
                    // again.
                    closeCamera();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
        }
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openFrontCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(i);
                // The preview must be running before takePicture. If either of these calls throws,
                // the catch in takePicture releases the camera that was just opened.
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
                return;
            }
        }
    }
}
