// Stand-in for the scanning SDK's scan view: a FrameLayout holding a CameraView. It opens the
// camera through a CameraController1, reads scan view configs (JSON) from the app's assets and
// keeps the view plugin; it does no recognition and draws no cutout of its own.
package io.anyline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import at.bravalia.anyline.camera.CameraController1;
import at.bravalia.anyline.camera.CameraOpenListener;
import at.bravalia.anyline.camera.CameraView;

import io.anyline.plugin.ocr.OcrScanViewPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanView extends FrameLayout {

    private final CameraView cameraView;
    private CameraOpenListener cameraOpenListener;
    private JSONObject scanViewPluginConfig;
    private OcrScanViewPlugin scanViewPlugin;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraView = new CameraView(context);
        addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCameraOpenListener(CameraOpenListener cameraOpenListener) {
        this.cameraOpenListener = cameraOpenListener;
    }

    /**
     * Opens the camera and tells the listener the preview size, or the error.
     */
    public void start() {
        try {
            CameraController1 controller = cameraView.openCamera();
            android.hardware.Camera.Size size = controller.getCamera().getParameters().getPreviewSize();
            if (cameraOpenListener != null) {
                cameraOpenListener.onCameraOpened(controller, size.width, size.height);
            }
        } catch (RuntimeException e) {
            if (cameraOpenListener != null) {
                cameraOpenListener.onCameraError(e);
            }
        }
    }

    public void stop() {
        cameraView.stopPreview();
    }

    /**
     * Releases the camera so that another user may open it.
     */
    public void releaseCameraInBackground() {
        cameraView.releaseCamera();
    }

    /**
     * Reads the scan view config from the given asset path.
     *
     * @throws IllegalArgumentException where the asset is missing or holds no JSON object
     */
    public void setScanConfig(String assetPath) {
        try (InputStream in = getContext().getAssets().open(assetPath)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            scanViewPluginConfig = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("No scan config at " + assetPath, e);
        }
    }

    public JSONObject getScanViewPluginConfig() {
        return scanViewPluginConfig;
    }

    public void setScanViewPlugin(OcrScanViewPlugin scanViewPlugin) {
        this.scanViewPlugin = scanViewPlugin;
    }

    public void updateCutoutView() {
        invalidate();
    }

    public CameraView getCameraView() {
        return cameraView;
    }
}
