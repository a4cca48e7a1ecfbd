// Stand-in for the scanning SDK's camera listener: told when the camera is open or failed.
package at.bravalia.anyline.camera;

public interface CameraOpenListener {

    void onCameraOpened(CameraController cameraController, int width, int height);

    void onCameraError(Exception e);
}
