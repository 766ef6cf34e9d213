package co.calnodor.scanner.model;

/**
 * One recognized block of the OCR server's answer.
 */
public class OCRResult {
    private String text;

    public String getText() {
        return text;
    }
}
