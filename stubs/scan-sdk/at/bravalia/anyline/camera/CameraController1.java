// Stand-in for the scanning SDK's controller of the android.hardware.Camera API. It opens the
// back camera, shows its preview and keeps a preview callback on it; it does no recognition.
package at.bravalia.anyline.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraController1 implements CameraController {

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames would go to the recognition engine, which the stand-in does not have.
        }
    };
    private Camera camera;

    void open() {
        camera = Camera.open();
        resetPreviewCallback();
    }

    void startPreview(SurfaceHolder holder) {
        if (camera == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Sets the preview callback on the camera again, as recording with MediaRecorder drops it.
     */
    public void resetPreviewCallback() {
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }
}
