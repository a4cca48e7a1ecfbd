// Stand-in for the scanning SDK's OCR settings. The stand-in has no OCR engine: it only keeps the
// command file name that the app sets.
package at.bravalia.anyline.modules.ocr;

public class AnylineOcrConfig {

    private String customCmdFile;

    public void setCustomCmdFile(String customCmdFile) {
        this.customCmdFile = customCmdFile;
    }
}
