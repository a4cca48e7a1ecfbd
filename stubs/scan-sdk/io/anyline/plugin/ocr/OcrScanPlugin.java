// Stand-in for the scanning SDK's OCR plugin. It does no recognition and checks no licence: it
// only keeps what the app hands it, so that the app's recording runs beside it.
package io.anyline.plugin.ocr;

import android.content.Context;

import at.bravalia.anyline.modules.ocr.AnylineOcrConfig;

public class OcrScanPlugin {

    private final String id;
    private final AnylineOcrConfig ocrConfig;

    public OcrScanPlugin(Context context, String id, String licenseKey, AnylineOcrConfig ocrConfig) {
        this.id = id;
        this.ocrConfig = ocrConfig;
    }
}
