// Stand-in for the scanning SDK's view plugin: joins an OCR plugin with the scan view config that
// the ScanView read from the app's assets.
package io.anyline.plugin.ocr;

import android.content.Context;

import org.json.JSONObject;

public class OcrScanViewPlugin {

    private final OcrScanPlugin scanPlugin;
    private final JSONObject scanViewPluginConfig;

    public OcrScanViewPlugin(Context context, OcrScanPlugin scanPlugin, JSONObject scanViewPluginConfig) {
        this.scanPlugin = scanPlugin;
        this.scanViewPluginConfig = scanViewPluginConfig;
    }
}
