/*
 * Tests when RateUsManagement.showRateUs puts up the rate-us dialog on MainActivity. Automatic
 * calls alternate between nothing and a dialog, show at most once a day by a stored timestamp, and
 * the fourth showing can no longer be cancelled. The enabled flag or a plain Activity blocks
 * automatic showing, and sending feedback opens a mail chooser and disables later prompts. Each
 * test gets a fresh MainActivity from startActivity, and auto() dismisses whatever it showed so
 * the next call starts with no dialog in the fragment manager.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import co.calnodor.scanner.common.utils.RateUsManagement;
import co.calnodor.scanner.view.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import tap.lib.rateus.dialog.RateUsDialog;

public class RateUsManagementTest extends ScannerTestSupport {

    private MainActivity activity;

    @Before
    public void startActivity() {
        activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Shows automatically; the dialog it put up, or null. */
    private RateUsDialog auto() {
        boolean shown = RateUsManagement.showRateUs(activity, false, null);
        settle();
        RateUsDialog dialog = shownDialog();
        assertEquals(shown, dialog != null);
        if (dialog != null) {
            // Dismissing with state loss allowed does not throw if the activity already saved its
            // state. Without the dismissal the next auto() would find the old fragment by tag and
            // report a dialog that was not just shown.
            dialog.dismissAllowingStateLoss();
            settle();
        }
        return dialog;
    }

    /** Runs the fragment transactions, which a pending layout pass would otherwise hold back. */
    private void settle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
    }

    private void dayPasses() {
        // Backdates the stored last-shown time by exactly one day (AlarmManager.INTERVAL_DAY,
        // 86,400,000 ms), so the once-a-day limit no longer holds the next showing back. The test
        // only works if this key is the one the limit reads.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("LAST_SHOWED_RATE_US_KEY",
                System.currentTimeMillis() - AlarmManager.INTERVAL_DAY).apply();
    }

    @Test
    public void autoShowsEverySecondCallOnceADayAndForcesRatingFromTheFourth() {
        // Trace: calls 1 to 4 give nothing, a dialog, nothing and nothing; after each backdated
        // day a pair gives nothing then a dialog. The dialogs come on calls 2, 6, 8 and 10, and
        // only the fourth (call 10) is not cancelable.
        assertNull(auto());
        assertTrue(auto().isCancelable());
        assertNull(auto());
        assertNull(auto()); // second call again, but the same day
        dayPasses();
        assertNull(auto());
        assertTrue(auto().isCancelable());
        dayPasses();
        assertNull(auto());
        assertTrue(auto().isCancelable());
        dayPasses();
        assertNull(auto());
        assertFalse(auto().isCancelable());
    }

    @Test
    public void disabledOrPlainActivityShowsNothingUnlessOverridden() {
        // An Activity built by Robolectric rather than MainActivity gets false even when forced
        // with true.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(RateUsManagement.showRateUs(plain, false, null));
        assertFalse(RateUsManagement.showRateUs(plain, true, null));

        // With the flag off, automatic calls show nothing however often they come.
        RateUsDialog.setEnabled(activity, false);
        assertNull(auto());
        assertNull(auto());

        assertTrue(RateUsManagement.showRateUs(activity, true, null));
        settle();
        assertTrue(shownDialog().isCancelable());
        assertFalse(RateUsDialog.getEnabled(activity));
    }

    @Test
    public void feedbackSendsMailAndStopsPrompts() {
        assertTrue(RateUsManagement.showRateUs(activity, true, null));
        settle();
        // The dialog's views belong to its own window, not the activity's layout, so the search
        // starts at the dialog window's decor view.
        View root = shownDialog().getDialog().getWindow().getDecorView();
        ((RatingBar) find(root, RatingBar.class, null)).setRating(4f);
        ((EditText) find(root, EditText.class, null)).setText("Crops too tight");
        // The button is matched by its label. This relies on the English text that the Locale.US
        // default in the shared setup gives.
        find(root, Button.class, "Send feedback").performClick();
        settle();

        // The started intent is a chooser that wraps the mail intent under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length > 0);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the typed text, a blank line, then "Rated: 4", so the 4f rating appears as a
        // whole number. The body is passed as the assertion message so a failure shows it.
        assertTrue(body, body.startsWith("Crops too tight\n\nRated: 4\n"));
        // Sending feedback switches automatic prompts off, so both following auto() calls find no
        // dialog.
        assertFalse(RateUsDialog.getEnabled(activity));
        assertNull(auto());
        assertNull(auto());
    }

    private RateUsDialog shownDialog() {
        // Returns null when no dialog fragment with this tag is attached.
        return (RateUsDialog) activity.getSupportFragmentManager().findFragmentByTag("tap_lib_rateus_dialog");
    }

    /**
     * Depth-first search that returns the first match in child order, or null. A non-null text
     * requires the matched view to be a Button, because the label check casts to Button.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
