package co.calnodor.scanner.view.crop;

/**
 * The outcome of loading a captured image.
 */
public enum PixLoadStatus {
    SUCCESS, IO_ERROR
}
