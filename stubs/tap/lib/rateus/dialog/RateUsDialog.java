// Stand-in for the rate-us dialog library (tap.lib.rateus), which no registry serves: a small rating
// dialog built in code (stars, feedback field, store button, "Not now"), on/off flag in preferences.
package tap.lib.rateus.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import tap.lib.rateus.listeners.DialogListener;

public class RateUsDialog extends DialogFragment {
    private static final String KEY_ENABLED = "tap_lib_rateus_enabled";
    private static final String TAG = "tap_lib_rateus_dialog";

    private DialogListener listener;
    private boolean cancelOnlyAfterRating;
    private boolean rated;
    private boolean finished;
    private String packageName;
    private Activity hostActivity;
    private Button notNowButton;

    public RateUsDialog() {
    }

    public static boolean getEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public RateUsDialog setDialogListener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    /** When true, the dialog can't be dismissed ("Not now", back, outside) until a rating is chosen. */
    public void setCancelOnlyAfterRating(boolean cancelOnlyAfterRating) {
        this.cancelOnlyAfterRating = cancelOnlyAfterRating;
        updateCancelable();
    }

    /** Shows the dialog, unless it is disabled (see setEnabled). */
    public void show(Activity activity, FragmentManager fm, String packageName) {
        if (activity == null || fm == null || !getEnabled(activity)) {
            return;
        }
        this.hostActivity = activity;
        this.packageName = packageName;
        show(fm, TAG);
    }

    private void updateCancelable() {
        boolean canCancel = !cancelOnlyAfterRating || rated;
        setCancelable(canCancel);
        if (notNowButton != null) {
            notNowButton.setVisibility(canCancel ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity() != null ? getActivity() : hostActivity;
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        ViewGroup.LayoutParams wrap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView message = new TextView(ctx);
        message.setText("How would you rate this app?");
        content.addView(message);

        RatingBar ratingBar = new RatingBar(ctx);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                int stars = Math.round(rating);
                if (stars < 1) {
                    return;
                }
                rated = true;
                updateCancelable();
                if (listener != null) {
                    listener.onRatingClicked(Math.min(stars, 5) - 1);
                }
            }
        });
        content.addView(ratingBar, wrap);

        final EditText feedback = new EditText(ctx);
        feedback.setHint("Tell us what we can improve");
        content.addView(feedback);

        Button send = new Button(ctx);
        send.setText("Send feedback");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = feedback.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    feedback.setError("Please write your feedback");
                    return;
                }
                finished = true;
                if (listener != null) {
                    listener.onFeedback(text);
                }
                dismissAllowingStateLoss();
            }
        });
        content.addView(send);

        Button store = new Button(ctx);
        store.setText("Rate on Google Play");
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finished = true;
                if (listener != null) {
                    listener.onGooglePlayClicked();
                }
                openStore();
                dismissAllowingStateLoss();
            }
        });
        content.addView(store);

        notNowButton = new Button(ctx);
        notNowButton.setText("Not now");
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog d = getDialog();
                if (d != null) {
                    d.cancel();   // reports through onCancel
                }
            }
        });
        content.addView(notNowButton);
        updateCancelable();

        return new AlertDialog.Builder(ctx).setTitle("Rate this app").setView(content).create();
    }

    private void openStore() {
        Context ctx = getActivity() != null ? getActivity() : hostActivity;
        if (ctx == null) {
            return;
        }
        String id = packageName != null ? packageName : ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException ignored) {
                // No store and no browser: nothing more to do.
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!finished) {
            finished = true;
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }
}
