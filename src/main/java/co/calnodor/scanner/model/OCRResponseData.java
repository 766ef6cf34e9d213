package co.calnodor.scanner.model;

import java.util.List;

/**
 * The OCR server's answer: {"text": [{"text": "..."}]}.
 */
public class OCRResponseData {
    private List<OCRResult> text;

    public List<OCRResult> getText() {
        return text;
    }
}
