package co.calnodor.scanner.model;

/**
 * One choice of the share dialog.
 */
public class ShareType {
    public String src;
    public String size;

    public ShareType(String src, String size) {
        this.src = src;
        this.size = size;
    }
}
