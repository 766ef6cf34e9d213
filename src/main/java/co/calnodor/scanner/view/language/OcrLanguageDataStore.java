package co.calnodor.scanner.view.language;

import android.content.Context;
import android.net.Uri;

import co.calnodor.scanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The OCR languages, kept in res/values/languages.xml. A language's data comes from the OCR
 * server's tessdata folder.
 */
public class OcrLanguageDataStore {

    public static List<OcrLanguage> getAvailableOcrLanguages(Context context) {
        String[] values = context.getResources().getStringArray(R.array.ocr_language_values);
        String[] names = context.getResources().getStringArray(R.array.ocr_language_names);
        File tessdata = getTessdataDir(context);
        List<OcrLanguage> languages = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            String file = values[i] + ".traineddata";
            Uri uri = Uri.parse(context.getString(R.string.ocr_server_url) + "tessdata/" + file);
            languages.add(new OcrLanguage(values[i], names[i], new File(tessdata, file).exists(), Collections.singletonList(uri)));
        }
        return languages;
    }

    /**
     * Where the installed languages' data files are; LanguageDownloadReceiver puts them there.
     */
    public static File getTessdataDir(Context context) {
        return new File(context.getFilesDir(), "tessdata");
    }
}
