package co.calnodor.scanner.view.language;

/**
 * Held by the screens that download language data; they call nothing on it.
 */
public class DownloadManagerResolver {
}
