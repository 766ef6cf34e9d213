/*
 * Shows and hides the soft keyboard for a given input view through the system InputMethodManager.
 */
package co.calnodor.scanner.common.utils;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

public class DeviceUtil {
    public static void closeKeyboard(Context thisActivity, EditText someEditText) {
        InputMethodManager inputMgr = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(someEditText.getWindowToken(), 0);
    }

    /**
     * Overload for the search view: it hides the keyboard using that view's window token, exactly
     * as the EditText version does.
     */
    public static void closeKeyboard(Context thisActivity, MaterialSearchView someEditText) {
        InputMethodManager inputMgr = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(someEditText.getWindowToken(), 0);
    }

    public static void showKeyboard(final Context context, final EditText editText) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, usually the main thread; showSoftInput then runs 100 ms later rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(editText, 0);
            }
        }, 100);
    }
}
