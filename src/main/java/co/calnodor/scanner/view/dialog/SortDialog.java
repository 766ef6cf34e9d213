/*
 * Shows a dialog around a given content view with three sort options. A click on one calls the
 * matching callback method and then closes the dialog.
 */
package co.calnodor.scanner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import co.calnodor.scanner.R;

/**
 * Offers the three orders of the document list.
 */
public class SortDialog extends Dialog implements View.OnClickListener {

    public interface SortDialogCallback {
        void onCretedDateUp();
        void onCretedDateDown();
        void onNameA2Z();
    }

    private final SortDialogCallback mCallback;

    public SortDialog(Context context, View contentView, SortDialogCallback callback) {
        super(context);
        // This must come before setContentView, as Android accepts window features only before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCallback = callback;
        // The content view must hold all three ids, since the found views are used without a
        // check.
        contentView.findViewById(R.id.tv_sort_created_up).setOnClickListener(this);
        contentView.findViewById(R.id.tv_sort_created_down).setOnClickListener(this);
        contentView.findViewById(R.id.tv_sort_name).setOnClickListener(this);
        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sort_created_up:
                mCallback.onCretedDateUp();
                break;
            case R.id.tv_sort_created_down:
                mCallback.onCretedDateDown();
                break;
            case R.id.tv_sort_name:
                mCallback.onNameA2Z();
                break;
        }
        dismiss();
    }
}
