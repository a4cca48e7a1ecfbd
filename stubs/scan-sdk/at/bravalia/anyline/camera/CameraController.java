// Stand-in for the scanning SDK's camera controller type (the SDK itself is not served by any
// registry). It only carries the camera that the app records with.
package at.bravalia.anyline.camera;

public interface CameraController {
}
