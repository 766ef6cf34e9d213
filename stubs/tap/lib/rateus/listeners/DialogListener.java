// Stand-in for the rate-us dialog library (tap.lib.rateus), which no registry serves: what the user chose.
package tap.lib.rateus.listeners;

public interface DialogListener {
    /** index is 0..4 (stars - 1). */
    void onRatingClicked(int index);

    void onFeedback(String feedback);

    void onGooglePlayClicked();

    void onCancelled();
}
