/*
 * Tells whether the running Android version is API level 14 or above.
 */
package co.calnodor.scanner.common.utils;

import android.os.Build;

public class Util {

    /**
     * ViewPropertyAnimator.cancel exists from API 14 on.
     */
    public static boolean canCancelAnimation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
