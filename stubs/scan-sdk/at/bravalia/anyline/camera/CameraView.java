// Stand-in for the scanning SDK's camera view: a SurfaceView that shows the preview of the camera
// that its CameraController1 opens, and keeps the focus config that the app gives it.
package at.bravalia.anyline.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private CameraController1 cameraController;
    private FocusConfig focusConfig;

    public CameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Opens the camera and starts its preview where the surface is there already.
     */
    public CameraController1 openCamera() {
        if (cameraController == null) {
            CameraController1 controller = new CameraController1();
            controller.open();
            cameraController = controller;
        }
        cameraController.startPreview(getHolder());
        return cameraController;
    }

    public void stopPreview() {
        if (cameraController != null) {
            cameraController.stopPreview();
        }
    }

    public void releaseCamera() {
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public void setFocusConfig(FocusConfig focusConfig) {
        this.focusConfig = focusConfig;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraController != null) {
            cameraController.startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }
}
