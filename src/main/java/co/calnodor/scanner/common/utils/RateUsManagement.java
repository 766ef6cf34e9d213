/*
 * Decides when to show a rate-us dialog and handles its outcome. showRateUs keeps a call counter
 * and a last-shown time in default shared preferences, and shows the dialog only on every second
 * call and only after at least a day, unless overrideRestrictions bypasses both checks. showDialog
 * builds the dialog, whose listener records the star rating, mails written feedback, or turns the
 * dialog off through the library's enabled flag. Feedback mail has the rating and device details
 * appended.
 */
package co.calnodor.scanner.common.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.Calendar;

import tap.lib.rateus.dialog.RateUsDialog;
import tap.lib.rateus.listeners.DialogListener;

public class RateUsManagement {

    private static final String LAST_SHOWED_RATE_US_KEY = "LAST_SHOWED_RATE_US_KEY";
    private static final String RATE_US_SHOWING_COUNTER = "RATE_US_SHOWING_COUNTER";
    private static final String RATE_US_TIMES_SHOWED_COUNT = "RATE_US_TIMES_SHOWED_COUNT";
    private static final String[] EMAIL_RECIPIENTS = {"developer@mail.example", "app-support@mail.example"};
    /**
     * A dialog is shown only when the stored call count is a multiple of this value.
     */
    private static final int COUNTING_SHOW_RATE = 2;
    /**
     * Once the forced path has shown the dialog more than this many times, it asks the dialog to
     * be cancellable only after rating.
     */
    private static final int COUNTING_FORCE_RATE = 3;

    /**
     * Last rating reported by the dialog plus one; it stays 0 if no rating was clicked, and it is
     * shared by every dialog in the process.
     */
    private static int starsRated;

    /**
     * Returns false for a null or non-FragmentActivity, because showDialog needs the support
     * fragment manager.
     */
    public static boolean showRateUs(Activity activity, boolean overrideRestrictions, final onDialogCancelled onDialogCancelled) {
        if(activity == null || !(activity instanceof FragmentActivity)){
            return false;
        }

        // Forces the library flag on just for this show call, then restores the previous value;
        // counters and the timestamp are left untouched.
        if (overrideRestrictions) {
            boolean lastValue = RateUsDialog.getEnabled(activity);
            RateUsDialog.setEnabled(activity, true);
            showDialog(activity, false, onDialogCancelled);
            RateUsDialog.setEnabled(activity, lastValue);
        } else {
            if (!RateUsDialog.getEnabled(activity)) {
                return false;
            }

            SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(activity);
            // -1 means never shown, which makes the elapsed time huge, so the time check passes on
            // the first eligible call.
            long lastShown = spref.getLong(LAST_SHOWED_RATE_US_KEY, -1);
            int showingCounter = spref.getInt(RATE_US_SHOWING_COUNTER, 0);

            SharedPreferences.Editor editor = spref.edit();
            // The counter is saved before the checks, so every non-overridden call advances it
            // even when no dialog appears.
            showingCounter++;
            editor.putInt(RATE_US_SHOWING_COUNTER, showingCounter);
            editor.apply();

            // Example: calls 1 and 3 stop here (odd counts), calls 2 and 4 go on to the time
            // check.
            if (!shouldShowRateUsByCount(showingCounter)) {
                return false;
            }

            if (!shouldShowRateUsByTime(lastShown)) {
                return false;
            }

            showDialog(activity, true, onDialogCancelled);
            // The timestamp is written only after a real showing, so a blocked call does not
            // restart the one-day wait.
            editor.putLong(LAST_SHOWED_RATE_US_KEY, Calendar.getInstance().getTimeInMillis());
            editor.apply();
        }

        return true;
    }

    private static void showDialog(final Activity activity, boolean shouldRateModelBeForced, final onDialogCancelled onDialogCancelled) {
        RateUsDialog rateUsDialog = new RateUsDialog().setDialogListener(new DialogListener() {

            @Override
            public void onFeedback(String feedback) {
                if (activity != null) {
                    sendMail(activity, feedback);
                    RateUsDialog.setEnabled(activity, false);
                }
            }

            @Override
            public void onCancelled() {
                if (onDialogCancelled != null) {
                    onDialogCancelled.onCancel();
                }
            }

            @Override
            public void onGooglePlayClicked() {
                RateUsDialog.setEnabled(activity, false);
            }

            @Override
            public void onRatingClicked(int rate) {
                starsRated = rate + 1;
            }
        });

        // The showing count is persisted before the flag is chosen: showings 1 to 3 pass false and
        // the fourth onward pass true.
        if (shouldRateModelBeForced) {
            SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(activity);
            int timesShowedRateUs = spref.getInt(RATE_US_TIMES_SHOWED_COUNT, 0);

            SharedPreferences.Editor editor = spref.edit();
            timesShowedRateUs++;
            editor.putInt(RATE_US_TIMES_SHOWED_COUNT, timesShowedRateUs);
            editor.apply();

            rateUsDialog.setCancelOnlyAfterRating(timesShowedRateUs > COUNTING_FORCE_RATE);
        } else {
            rateUsDialog.setCancelOnlyAfterRating(false);
        }

        rateUsDialog.show(activity, ((FragmentActivity) activity).getSupportFragmentManager(), activity.getPackageName());
    }

    private static void sendMail(Activity activity, String feedback) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, EMAIL_RECIPIENTS);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationName(activity) + " Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getAdjustedFeedback(feedback));

        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The ternary covers the whole concatenation, so null feedback gives an empty body with no
     * device details; any exception returns the raw feedback.
     */
    private static String getAdjustedFeedback(String feedback) {
        try {
            return feedback == null ? "" : feedback + "\n\n"
                    + "Rated: " + starsRated + "\n"
                    + getAndroidVersion() + "\n"
                    + getDeviceName() + "\n"
                    + "Application version: 1.0.16\n"
                    + "AB version: 6";
        } catch (Exception e) {
            return feedback;
        }
    }

    private static String getAndroidVersion() {
        try {
            String release = Build.VERSION.RELEASE;
            int sdkVersion = Build.VERSION.SDK_INT;
            return "Android SDK: " + sdkVersion + " (" + release + ")";
        } catch (Exception e) {
            return "";
        }
    }

    private static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids printing the maker twice. Example: manufacturer "maker" with model "maker Z"
            // gives "Device: Maker Z"; model "Z" gives "Device: Maker Z" too.
            if (model.startsWith(manufacturer)) {
                return "Device: " + capitalize(model);
            } else {
                return "Device: " + capitalize(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private static String getApplicationName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A label resource id of 0 means no resource, so the plain label is used; any
            // exception, such as a null plain label, yields "".
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean shouldShowRateUsByCount(int showingCounter) {
        return showingCounter % COUNTING_SHOW_RATE == 0;
    }

    /**
     * Passes when at least one day in milliseconds has elapsed; a clock set back before lastShown
     * makes the difference negative and blocks showing.
     */
    private static boolean shouldShowRateUsByTime(long lastShown) {
        long currentTimeMs = Calendar.getInstance().getTimeInMillis();
        long timePastSinceLastShown = currentTimeMs - lastShown;
        return timePastSinceLastShown >= AlarmManager.INTERVAL_DAY;
    }

    public interface onDialogCancelled {
        public void onCancel();
    }
}
