package co.calnodor.scanner.view.activity;

import android.app.ProgressDialog;

/**
 * A screen with a name and a hint dialog of its own, that shows a progress dialog while it works.
 */
public abstract class MonitoredActivity extends BaseActivity {

    private ProgressDialog mProgressDialog;

    public abstract String getScreenName();

    protected abstract int getHintDialogId();

    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
