/*
 * Reads and writes the app's default shared preferences. They hold whether a first scan is still
 * ahead, and the chosen OCR language under two keys: its code and its display text.
 */
package co.calnodor.scanner.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import co.calnodor.scanner.view.language.OcrLanguage;

public class PreferencesUtils {

    private static final String FIRST_SCAN = "FIRST_SCAN";
    private static final String OCR_LANGUAGE = "OCR_LANGUAGE";
    private static final String OCR_LANGUAGE_DISPLAY = "OCR_LANGUAGE_DISPLAY";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isFirstScan(Context context) {
        // True until setFirstScan writes false.
        return prefs(context).getBoolean(FIRST_SCAN, true);
    }

    public static void setFirstScan(Context context, boolean firstScan) {
        prefs(context).edit().putBoolean(FIRST_SCAN, firstScan).apply();
    }

    /**
     * The saved language as its code and display name, or null when none is saved.
     */
    public static Pair<String, String> getOCRLanguage(Context context) {
        String value = prefs(context).getString(OCR_LANGUAGE, null);
        if (value == null) {
            return null;
        }
        // When only the code is stored, the code also serves as its display name.
        return new Pair<>(value, prefs(context).getString(OCR_LANGUAGE_DISPLAY, value));
    }

    public static void saveOCRLanguage(Context context, OcrLanguage language) {
        // Both keys go in one edit, so they are written together; apply writes in the background.
        prefs(context).edit()
                .putString(OCR_LANGUAGE, language.getValue())
                .putString(OCR_LANGUAGE_DISPLAY, language.getDisplayText())
                .apply();
    }
}
